/*
 * Shows a dialog that either sets a first password or changes an existing one, and hands the
 * result to a UserPasswordManager. The isPasswordSet flag given at construction decides three
 * things: whether the old-password field is shown, which title is used and which OK listener is
 * installed. Three text watchers give live length feedback under each field. The OK listener runs
 * the full checks, reports any failure under the confirm field and dismisses the dialog only after
 * calling the manager.
 */
package unique.packagename.features.profile.dialog;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import unique.packagename.R;
import unique.packagename.features.profile.UserPasswordManager;
import unique.packagename.ui.CustomAlertDialog;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VippieUserUtil;

public class SetPasswordDialog extends CustomAlertDialog {

    private EditText password;
    private EditText confirmPassword;
    private EditText oldPassword;
    private TextInputLayout oldPasswordInputLayout;
    private TextInputLayout passwordInputLayout;
    private TextInputLayout confirmPasswordInputLayout;
    private String minPassLengthMsg;
    private Activity mContext;
    private UserPasswordManager passManager;

    /**
     * isPasswordSet is fixed at construction, and nothing here switches the mode later.
     */
    public SetPasswordDialog(Activity app, boolean isPasswordSet, UserPasswordManager passManager) {
        super(app);
        mContext = app;
        this.passManager = passManager;
        initView(isPasswordSet);
    }

    private void initView(boolean isPasswordSet) {
        View dialogLayout = setView(R.layout.password_dialog);

        passwordInputLayout = (TextInputLayout) dialogLayout.findViewById(R.id.tilPassword);
        password = (EditText)dialogLayout.findViewById(R.id.password);
        confirmPasswordInputLayout = (TextInputLayout) dialogLayout.findViewById(R.id.tilConfirmPassword);
        confirmPassword = (EditText)dialogLayout.findViewById(R.id.confirm_password);
        oldPasswordInputLayout = (TextInputLayout) dialogLayout.findViewById(R.id.tilOldPassword);
        oldPassword = (EditText)dialogLayout.findViewById(R.id.old_password);

        if(isPasswordSet){
            // Only this branch makes the old-password field visible; in set mode the field keeps
            // whatever visibility the layout gives it.
            oldPasswordInputLayout.setVisibility(View.VISIBLE);
            buttonOK.setOnClickListener(changePasswordListener());
            setCustomTitle(R.string.change_password);
        }else{
            buttonOK.setOnClickListener(setPasswordListener());
            setCustomTitle(R.string.set_password);
        }

        setDialogActionsVisibility(true);
        passwordInputLayout.getEditText().addTextChangedListener(passwordTextWatcher());
        confirmPasswordInputLayout.getEditText().addTextChangedListener(confirmPasswordTextWatcher());
        // The old-password watcher is attached in both modes, even when that field is not shown.
        oldPasswordInputLayout.getEditText().addTextChangedListener(oldPasswordTextWatcher());
    }

    /**
     * Gives live feedback only, by showing the current length against PASSWORD_MIN_LENGTH; it
     * never enables or disables OK. Example, if the minimum were 6: typing "abc" shows the
     * min-length message with "3", and typing a sixth character clears it.
     */
    private TextWatcher passwordTextWatcher(){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text.length() >= 0 && text.length() < VippieUserUtil.PASSWORD_MIN_LENGTH) {
                    // The current length is passed as a string argument, so the message's count
                    // changes on every keystroke.
                    passwordInputLayout.setError(mContext.getString(R.string.dialog_pass_min_length, String.valueOf(text.length())));
                    passwordInputLayout.setErrorEnabled(true);
                } else {
                    passwordInputLayout.setError(null);
                    passwordInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
    }

    /**
     * Applies the same rule as the password watcher to the confirm field; it checks length only,
     * not whether the two entries match.
     */
    private TextWatcher confirmPasswordTextWatcher(){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text.length() >= 0 && text.length() < VippieUserUtil.PASSWORD_MIN_LENGTH) {
                    confirmPasswordInputLayout.setError(mContext.getString(R.string.dialog_pass_min_length, String.valueOf(text.length())));
                    confirmPasswordInputLayout.setErrorEnabled(true);
                } else {
                    confirmPasswordInputLayout.setError(null);
                    confirmPasswordInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
    }

    /**
     * Applies the same length rule to the old password, while the change-password click handler
     * itself only requires that field to be non-empty.
     */
    private TextWatcher oldPasswordTextWatcher(){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text.length() >= 0 && text.length() < VippieUserUtil.PASSWORD_MIN_LENGTH) {
                    oldPasswordInputLayout.setError(mContext.getString(R.string.dialog_pass_min_length, String.valueOf(text.length())));
                    oldPasswordInputLayout.setErrorEnabled(true);
                } else {
                    oldPasswordInputLayout.setError(null);
                    oldPasswordInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
    }

    /**
     * Checks the length first and equality second, so a short password never reaches the match
     * test. A long enough password with an empty confirm field fails passwordEquals and is
     * reported as a mismatch. Every error goes to the confirm field's layout, and the dialog stays
     * open.
     */
    private View.OnClickListener setPasswordListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pass = password.getText().toString();
                String cPass = confirmPassword.getText().toString();

                if (!VippieUserUtil.isPasswordLongEnough(pass)) {
                    confirmPasswordInputLayout.setError(getPassMinLengthString());
                }else if (passwordEquals(pass, cPass)) {
                    // The manager receives the untrimmed text, so leading and trailing spaces are
                    // part of the password.
                    passManager.setPassword(pass);
                    dismiss();
                } else {
                    confirmPasswordInputLayout.setError(mContext.getString(R.string.passwords_mismatch));
                }
            }
        };
    }

    /**
     * Checks run in a fixed order and stop at the first failure: old password present, new
     * password present, new password long enough, confirmation present, then match. For example,
     * old "x" and new "abc" under a longer minimum stop at the length check before the confirm
     * field is looked at.
     */
    private View.OnClickListener changePasswordListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oPass = oldPassword.getText().toString();
                String nPass = password.getText().toString();
                String cPass = confirmPassword.getText().toString();

                if (StringUtils.isNullOrEmpty(oPass)) {
                    confirmPasswordInputLayout.setError(mContext.getString(R.string.please_enter_your_old_password));
                }else if (StringUtils.isNullOrEmpty(nPass)) {
                    confirmPasswordInputLayout.setError(mContext.getString(R.string.new_password_field_cannot_be_blank_));
                } else if (!VippieUserUtil.isPasswordLongEnough(nPass)) {
                    confirmPasswordInputLayout.setError(getPassMinLengthString());
                }else if (StringUtils.isNullOrEmpty(cPass)) {
                    confirmPasswordInputLayout.setError(mContext.getString(R.string.new_password_field_cannot_be_blank_));
                } else if (passwordEquals(nPass, cPass)) {
                    // Only the old and new values go to the manager; the confirmation is used only
                    // for the match test.
                    passManager.changePassword(oPass, nPass);
                    dismiss();
                } else {
                    confirmPasswordInputLayout.setError(mContext.getString(R.string.new_passwords_mismatch));
                }
            }
        };
    }

    /**
     * Returns true only when pass is non-empty and equal to cPass, so two empty fields do not
     * count as matching, and a null cPass just compares unequal.
     */
    private boolean passwordEquals(String pass, String cPass){
        if (StringUtils.isNullOrEmpty(pass) || !pass.equals(cPass)) {
            return false;
        }else{
            return true;
        }
    }

    /**
     * Built once and cached in minPassLengthMsg.
     */
    private String getPassMinLengthString(){
        if (StringUtils.isNullOrEmpty(minPassLengthMsg)) {
            minPassLengthMsg = String.format(mContext.getString(R.string.dialog_hint_pass_requirement2),
                    VippieUserUtil.PASSWORD_MIN_LENGTH);
        }
        return minPassLengthMsg;
    }

}
