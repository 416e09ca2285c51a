package com.norvilia.yungo.view.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.norvilia.yungo.R;

/**
 * Tells the user a call needs the microphone. "Open settings" opens this app's settings page,
 * where the permission can be granted. Either button closes the call screen that showed it.
 */
public class MicrophonePermissionDialog {

    public MicrophonePermissionDialog() {
    }

    public void showDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.microphone_permission_title))
                .setMessage(context.getResources().getString(R.string.microphone_permission_message))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.microphone_permission_open_settings), (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.getPackageName(), null));
                    context.startActivity(intent);
                    close(context);
                })
                .setNegativeButton(context.getResources().getString(R.string.cancel), (dialog, which) -> close(context));
        builder.create().show();
    }

    private void close(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
