package com.norvilia.yungo.view.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;

/**
 * The result of a payment. OK closes the payment screen, with RESULT_OK after a success so the
 * cart that started it closes too; a successful top-up then shows the profile with the new balance.
 */
public class PaymentDialog {

    public PaymentDialog() {
    }

    public void showDialog(Context context, String title, String message, boolean isTopUp, boolean success) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                    if (isTopUp && success) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("notificationType", "profile");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                    }
                    if (context instanceof Activity) {
                        ((Activity) context).setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                        ((Activity) context).finish();
                    }
                });
        builder.create().show();
    }
}
