package com.norvilia.yungo.view.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norvilia.yungo.R;
import com.norvilia.yungo.view.payments.InAppPaymentEventBus;
import com.norvilia.yungo.view.payments.PayPalPayment;
import com.norvilia.yungo.view.payments.PayPalPaymentEventBus;
import com.norvilia.yungo.view.payments.StripePaymentEventBus;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks how to pay a top-up of the card chosen by index (0..3 for $5, $10, $15, $20): in-app
 * purchase, PayPal or quick checkout with a card. In-app and card payments are posted for the
 * screen that shows the top-up cards; PayPal opens its payment page from here.
 */
public class ConfirmationDialog {

    private AlertDialog dialog;

    public ConfirmationDialog() {
    }

    public void showDialog(Context context, int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View view = inflater.inflate(R.layout.dialog_confirmation, null);
        builder.setView(view);
        dialog = builder.create();

        TextView title = view.findViewById(R.id.tv_confirmation_title);
        title.setText(context.getResources().getString(R.string.top_up_balance) + " "
                + context.getResources().getString(R.string.dollar) + (5 + index * 5));

        view.findViewById(R.id.iv_close_confirmation_dialog).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btn_confirmation_in_apps).setOnClickListener(v -> {
            dialog.dismiss();
            EventBus.getDefault().post(new InAppPaymentEventBus(index));
        });
        view.findViewById(R.id.btn_confirmation_pay_pal).setOnClickListener(v -> {
            dialog.dismiss();
            new PayPalPayment().init(index, context);
            EventBus.getDefault().post(new PayPalPaymentEventBus(index));
        });
        view.findViewById(R.id.btn_confirmation_quick_checkout).setOnClickListener(v -> {
            dialog.dismiss();
            EventBus.getDefault().post(new StripePaymentEventBus());
        });
        dialog.show();
    }
}
