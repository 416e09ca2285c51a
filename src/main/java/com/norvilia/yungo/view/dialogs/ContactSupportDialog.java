package com.norvilia.yungo.view.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.norvilia.yungo.R;

/**
 * Tells the user something failed that only support can sort out: "Contact now" opens an email to
 * the help desk with the title as subject, Cancel only closes the dialog.
 */
public class ContactSupportDialog {

    public ContactSupportDialog() {
    }

    public void showDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.contact_now), (dialog, which) -> {
                    emailHelpDesk(context, title);
                })
                .setNegativeButton(context.getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /** Opens an empty email to the help desk with the given subject, in the app the user picks. */
    static void emailHelpDesk(Context context, String subject) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "helpdesk@support.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.choose_app)));
    }
}
