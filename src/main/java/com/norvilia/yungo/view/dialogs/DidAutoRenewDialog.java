package com.norvilia.yungo.view.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.norvilia.yungo.R;
import com.norvilia.yungo.view.localNumbers.LocalSearchAdapter;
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
                        EventBus.getDefault().post(new OwnedNumberEventBus(ownedNumberId, LocalSearchAdapter.TYPE_CANCEL_RENEW, null)))
                .setNegativeButton(context.getResources().getString(R.string.cancel), (dialog, which) ->
                        EventBus.getDefault().post(new OwnedNumberEventBus(LocalSearchAdapter.TYPE_DID_NOT_CANCEL, LocalSearchAdapter.TYPE_CANCEL_RENEW, null)));
        builder.create().show();
    }
}
