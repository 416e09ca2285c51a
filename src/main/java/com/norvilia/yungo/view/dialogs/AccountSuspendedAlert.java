/*
 * Builds and shows a non-cancelable dialog from a custom layout; it closes only through OK or the
 * contact link.
 */
package com.norvilia.yungo.view.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.norvilia.yungo.R;

/**
 * Tells the user the account is suspended (the server answers 423). The contact link opens an
 * email to the help desk.
 */
public class AccountSuspendedAlert {

    public AccountSuspendedAlert() {
    }

    public void showDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        // Inflated with no parent, since the dialog supplies its own container through setView.
        View view = inflater.inflate(R.layout.alert_account_suspended, null);
        builder.setView(view)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        // Created before the link's listener is set so that the listener can dismiss this very
        // dialog.
        AlertDialog dialog = builder.create();

        view.findViewById(R.id.tv_alert_contact_support).setOnClickListener(v -> {
            dialog.dismiss();
            // The dialog is dismissed first, then the mail chooser opens with the
            // account_suspended string as subject.
            ContactSupportDialog.emailHelpDesk(context, context.getResources().getString(R.string.account_suspended));
        });
        dialog.show();
    }
}
