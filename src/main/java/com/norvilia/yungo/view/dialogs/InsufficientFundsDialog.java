/*
 * Builds a dialog from a layout, fills in the price line and wires each of its three buttons to
 * one EventBus post. The dialog is kept in a field so that the shared click handler can dismiss
 * it, then post the chosen button with the same price it showed.
 */
package com.norvilia.yungo.view.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norvilia.yungo.R;
import com.norvilia.yungo.view.payments.InsufficientFundsEventBus;

import org.greenrobot.eventbus.EventBus;

/**
 * Shown when a call can't start for lack of funds, with the price per minute of the number. The
 * choice is posted as InsufficientFundsEventBus: close, subscription plans or top-up.
 */
public class InsufficientFundsDialog {

    /**
     * Assigned in showDialog before any button can be tapped, so select always finds it set.
     */
    private AlertDialog dialog;

    public InsufficientFundsDialog() {
    }

    public void showDialog(Context context, String price) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View view = inflater.inflate(R.layout.dialog_insufficient_funds, null);
        // Not cancelable: Back and taps outside do nothing, so the dialog closes only through a
        // button, and each button posts an event.
        builder.setView(view).setCancelable(false);
        dialog = builder.create();

        TextView description = view.findViewById(R.id.dialog_insufficient_funds_description);
        // The currency string is joined in front of the price, and the result fills the message's
        // placeholder.
        description.setText(context.getResources().getString(R.string.you_need_at_least_message,
                context.getResources().getString(R.string.dollar) + price));

        view.findViewById(R.id.dialog_close_button).setOnClickListener(v ->
                select(InsufficientFundsEventBus.BUTTON_DISMISS, price));
        view.findViewById(R.id.dialog_subscription_plans).setOnClickListener(v ->
                select(InsufficientFundsEventBus.BUTTON_SUBSCRIPTION, price));
        view.findViewById(R.id.dialog_top_up_balance).setOnClickListener(v ->
                select(InsufficientFundsEventBus.BUTTON_TOP_UP, price));
        dialog.show();
    }

    private void select(int button, String price) {
        // Dismissed before posting, so the dialog is already closed whatever the subscribers then
        // do.
        dialog.dismiss();
        EventBus.getDefault().post(new InsufficientFundsEventBus(button, price));
    }
}
