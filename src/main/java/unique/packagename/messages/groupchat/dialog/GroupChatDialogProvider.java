package unique.packagename.messages.groupchat.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import unique.packagename.R;

/**
 * Dialogs of the group chat screens. The builder is returned so the caller shows it and sizes the
 * window of the dialog it gets.
 */
public class GroupChatDialogProvider {

    /**
     * Asks before leaving a group chat: the positive button leaves, the negative one cancels.
     */
    public static AlertDialog.Builder getLeaveDialog(Activity activity, final DialogListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.gc_leave_title)
                .setMessage(R.string.gc_leave_message)
                .setPositiveButton(R.string.gc_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositive(dialog, which);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onNegative();
                    }
                });
    }

    public interface DialogListener {
        void onPositive(DialogInterface dialog, int which);

        void onNegative();
    }
}
