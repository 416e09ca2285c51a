/*
 * Shows a one-button alert whose title is the given message; the OK button just dismisses it, and
 * nothing is returned to the caller.
 */
package com.norvilia.yungo.view.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.norvilia.yungo.R;

public class SimpleDialog {

    public SimpleDialog() {
    }

    public void showDialog(Context context, String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(message)
                .setPositiveButton(context.getResources().getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
