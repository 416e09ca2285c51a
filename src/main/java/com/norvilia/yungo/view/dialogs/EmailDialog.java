/*
 * The add button checks the typed email, sends it in a profile PATCH off the main thread and, on
 * success, stores the server's copy, dismisses the dialog and finishes an activity context; on
 * failure it shows an error and lets the user try again.
 */
package com.norvilia.yungo.view.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_requests.CustomerProfileRequest;
import com.norvilia.yungo.utils.EAuth;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Shown after a payment when no email is stored: asks for the email the receipts go to, saves it
 * in the profile and on the device, then closes the payment screen with RESULT_OK.
 */
public class EmailDialog {

    private AlertDialog dialog;

    public EmailDialog() {
    }

    public void showDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View view = inflater.inflate(R.layout.dialog_email, null);
        // Not cancelable, so back and outside taps don't leave the screen without an email.
        builder.setView(view).setCancelable(false);
        dialog = builder.create();

        TextInputLayout emailLayout = view.findViewById(R.id.text_layout_email);
        EditText emailText = view.findViewById(R.id.edit_text_email);
        view.findViewById(R.id.dialog_email_add).setOnClickListener(v -> {
            String email = emailText.getText().toString().trim();
            // Patterns.EMAIL_ADDRESS needs a dot in the domain, so "name@host" is refused here and
            // nothing is sent.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailLayout.setError(context.getResources().getString(R.string.email_not_valid));
                return;
            }
            emailLayout.setError(null);
            // Disabled while the request runs so repeated taps don't send more than one PATCH.
            v.setEnabled(false);
            CustomerProfileRequest request = new CustomerProfileRequest();
            request.setEmail(email);
            // Results come back on the main thread because both branches touch views.
            YungoApi.Provider.getApi().patchCustomerProfile(EAuth.AUTHORIZE.get(), request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // Saves the email from the response rather than the typed text.
                        SharedPreferencesHelper.setUserEmail(response.getEmail());
                        dialog.dismiss();
                        if (context instanceof Activity) {
                            ((Activity) context).setResult(Activity.RESULT_OK);
                            ((Activity) context).finish();
                        }
                    }, throwable -> {
                        // Re-enabled so the user can retry; the dialog stays open.
                        v.setEnabled(true);
                        emailLayout.setError(context.getResources().getString(R.string.something_went_wrong));
                        throwable.printStackTrace();
                    });
        });
        dialog.show();
    }
}
