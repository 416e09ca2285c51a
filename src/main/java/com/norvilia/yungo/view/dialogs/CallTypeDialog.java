/*
 * Each showDialog builds a new dialog and keeps it in a field; both call buttons go through call,
 * which dismisses it, starts a registration refresh when needed, then opens CallActivity with the
 * number and contact id as extras.
 */
package com.norvilia.yungo.view.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilia.yungo.R;
import com.norvilia.yungo.custom_classes.RefreshRegistration;
import com.norvilia.yungo.utils.sip.CallManager;
import com.norvilia.yungo.view.call.CallActivity;

/**
 * Asks how to call a number: free (Yungo to Yungo, dialled as "00" + digits) or paid (dialled as
 * "+" + digits). The free call is offered only for a Yungo number. The destination comes as
 * digits without "+" or "00".
 */
public class CallTypeDialog {

    /**
     * Overwritten by every showDialog, so call always dismisses the latest dialog.
     */
    private AlertDialog dialog;

    public CallTypeDialog() {
    }

    public void showDialog(Context context, boolean isYungo, String destinationNumber, String contactName, int contactId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View view = inflater.inflate(R.layout.dialog_call_type, null);
        builder.setView(view);
        dialog = builder.create();

        TextView destination = view.findViewById(R.id.dialog_destination_number);
        // The label shows the contact name, not the number being dialled.
        destination.setText(contactName);

        Button freeCall = view.findViewById(R.id.dialog_free_call_button);
        freeCall.setVisibility(isYungo ? View.VISIBLE : View.GONE);
        // For example destination "441234" dials "00441234".
        freeCall.setOnClickListener(v -> call(context, "00" + destinationNumber, contactId));

        Button paidCall = view.findViewById(R.id.dialog_paid_call_button);
        // The same digits dial as "+441234"; this button shows in every case, so a non-Yungo
        // number only gets the paid option.
        paidCall.setOnClickListener(v -> call(context, "+" + destinationNumber, contactId));

        ImageView close = view.findViewById(R.id.dialog_close_button);
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void call(Context context, String number, int contactId) {
        dialog.dismiss();
        if (!CallManager.Instance().regist) {
            // The call screen opens right after, without waiting for this to finish.
            new RefreshRegistration().init(context);
        }
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra(CallActivity.EXTRA_DESTINATION_NUMBER, number);
        // contactId goes along unchanged, as given to showDialog.
        intent.putExtra(CallActivity.EXTRA_DESTINATION_ID, contactId);
        context.startActivity(intent);
    }
}
