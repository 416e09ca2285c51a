/*
 * Shows a non-cancelable alert whose only button, OK, dismisses it and, for an activity context,
 * also finishes that activity.
 */
package com.norvilia.yungo.view.dialogs;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.norvilia.yungo.R;

/**
 * Tells the user the contact no longer exists. OK closes the screen that showed the contact.
 */
public class DeleteContactDialog {

    public DeleteContactDialog() {
    }

    public void showDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                    // Any other context, such as the application, can't be finished, so then the
                    // dialog only closes.
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                });
        builder.create().show();
    }
}
