package com.norvilia.yungo.view.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.norvilia.yungo.R;
import com.norvilia.yungo.view.localNumbers.OwnedNumberEventBus;

import org.greenrobot.eventbus.EventBus;

/**
 * Confirms turning auto-renew off for an owned number. Confirming posts the number's id with type
 * 0 (cancel renewal); cancelling posts id -1 with type 0, which reloads the owned numbers and so
 * turns the switch back on.
 */
public class DidAutoRenewDialog {

    public DidAutoRenewDialog() {
    }

    public void showDialog(Context context, String title, String message, int ownedNumberId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok), (dialog, which) ->
                        EventBus.getDefault().post(new OwnedNumberEventBus(ownedNumberId, 0, null)))
                .setNegativeButton(context.getResources().getString(R.string.cancel), (dialog, which) ->
                        EventBus.getDefault().post(new OwnedNumberEventBus(-1, 0, null)));
        builder.create().show();
    }
}
