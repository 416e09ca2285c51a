/*
 * Builds the alert dialogs of the registration flow and the GPS prompt. Most builders send button
 * presses to a DialogListener through the shared positive and negative helpers, so onPositive gets
 * no data there. The feedback dialog is the exception: it returns a created AlertDialog and passes
 * the typed e-mail to onPositive. Closing a dialog by back or outside touch does not reach
 * onNegative, since no cancel listener is set here.
 */
package unique.packagename.registration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import unique.packagename.R;

/**
 * Dialogs of the registration screens (and the GPS prompt of the map). The builders are returned
 * unshown, so callers can show them and then size the window.
 */
public class RegistrationDialogProvider {

    /**
     * onPositive gets the values the dialog collected (the feedback dialog passes the e-mail as
     * data[0]); onNegative is told when the user declines.
     */
    public interface DialogListener {
        /**
         * Receives an empty array from the shared positive helper and one String from the feedback
         * dialog.
         */
        void onPositive(DialogInterface dialog, Object... data);

        void onNegative(DialogInterface dialog);
    }

    /**
     * Not cancelable, so the OK button is the only way out and onPositive is always reached.
     */
    public static AlertDialog.Builder getAccountActivatedDialog(Activity activity, String text,
                                                                final DialogListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, positive(listener));
    }

    /**
     * Cancel reaches onNegative, so the caller can tell it apart from logging in.
     */
    public static AlertDialog.Builder getAccountActivationInProgressDialog(Activity activity,
                                                                           final DialogListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.registration_activation_in_progress_title)
                .setMessage(R.string.registration_activation_in_progress_message)
                .setPositiveButton(R.string.registration_log_in, positive(listener))
                .setNegativeButton(R.string.button_cancel, negative(listener));
    }

    /**
     * The negative button is labelled edit but still reports onNegative; the caller decides that
     * it means changing the number.
     */
    public static AlertDialog.Builder getSmsSendAlertDialog(Activity activity, String number,
                                                            final DialogListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.registration_sms_send_title)
                .setMessage(activity.getString(R.string.registration_sms_send_message, number))
                .setPositiveButton(R.string.button_ok, positive(listener))
                .setNegativeButton(R.string.dialog_edit, negative(listener));
    }

    /**
     * The number fills the placeholder of the callback message.
     */
    public static AlertDialog.Builder getCallbackStartDialog(Activity activity, String number,
                                                             final DialogListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.registration_callback_title)
                .setMessage(activity.getString(R.string.registration_callback_message, number))
                .setPositiveButton(R.string.button_ok, positive(listener))
                .setNegativeButton(R.string.button_cancel, negative(listener));
    }

    /**
     * The positive button leads to creating an account for the unregistered number.
     */
    public static AlertDialog.Builder getNotRegisteredNumberDialog(Activity activity, String number,
                                                                   final DialogListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.registration_not_registered_number_title)
                .setMessage(activity.getString(R.string.registration_not_registered_number_message, number))
                .setPositiveButton(R.string.registration_create_account_title, positive(listener))
                .setNegativeButton(R.string.button_cancel, negative(listener));
    }

    /**
     * Asks for an e-mail address to be contacted at when no code came; it is passed as data[0].
     */
    public static AlertDialog getFeedbackDialog(Activity activity, final DialogListener listener) {
        // A new field for each call; the click listener keeps it to read the text later.
        final EditText email = new EditText(activity);
        // Combining the flags gives a text field with the e-mail keyboard layout.
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint(R.string.registration_feedback_email_hint);
        // Unlike the others, it returns the dialog already created, so callers show it directly.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.registration_feedback_title)
                .setMessage(R.string.registration_feedback_message)
                .setView(email)
                .setPositiveButton(R.string.log_input_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the text as typed, possibly empty, without checking it.
                        listener.onPositive(dialog, email.getText().toString());
                    }
                })
                .setNegativeButton(R.string.button_cancel, negative(listener))
                .create();
    }

    /**
     * The positive button opens the system location settings.
     */
    public static AlertDialog.Builder getEnableGPSDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.enable_gps_title)
                .setMessage(R.string.enable_gps_message)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings, then closes this prompt.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel rather than dismiss, so any cancel listener the caller adds also
                        // runs.
                        dialog.cancel();
                    }
                });
    }

    /**
     * A null listener means OK only closes the dialog.
     */
    public static AlertDialog.Builder getOperationCodeHint(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.operator_code_hint_title)
                .setMessage(R.string.operator_code_hint_message)
                .setPositiveButton(R.string.button_ok, null);
    }

    /**
     * Ignores which button and sends no data, so onPositive gets an empty data array.
     */
    private static DialogInterface.OnClickListener positive(final DialogListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onPositive(dialog);
            }
        };
    }

    /**
     * Forwards only the dialog; any caller-side cleanup runs in onNegative.
     */
    private static DialogInterface.OnClickListener negative(final DialogListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegative(dialog);
            }
        };
    }
}
