/*
 * Shows a dialog for editing an email address, prefilled from a TextView the caller passes in, and
 * keeps the OK button enabled only while the text passes EmailValidator. A CustomTextWatcher
 * subclass supplies the field, the validity test and the reactions that set the error text and the
 * button state. The caller attaches its own OK action through setOkBtnListener and reads the
 * result through getUserInputEmail. Nothing in this class writes the address back to the TextView.
 */
package unique.packagename.features.profile.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.ui.CustomAlertDialog;
import unique.packagename.util.CustomTextWatcher;
import unique.packagename.util.EmailValidator;

public class SetEmailDialog extends CustomAlertDialog {

    private EditText emailEditText;
    private TextInputLayout emailInputLayout;
    private ProgressBar setVippieIdProgress;
    private TextView mEmail;
    private TextView subTitle;
    private Activity mContext;

    /**
     * The TextView is read once, in initView, to prefill the field, so later changes to it do not
     * reach the dialog.
     */
    public SetEmailDialog(Activity app, TextView email) {
        super(app);
        mContext = app;
        mEmail = email;
        initView();
    }

    private void initView() {
        setCustomTitle(R.string.my_profile_set_email_address);
        View dialogLayout = setView(R.layout.set_email_dialog);
        emailEditText = (EditText) dialogLayout.findViewById(R.id.value_et);
        emailInputLayout = (TextInputLayout) dialogLayout.findViewById(R.id.value_til);
        setVippieIdProgress = (ProgressBar) dialogLayout.findViewById(R.id.set_vippie_id_progress_bar);
        subTitle = (TextView) dialogLayout.findViewById(R.id.dialog_subtitle);
        emailEditText.setText(mEmail.getText().toString());

        emailEditText.addTextChangedListener(new CustomTextWatcher(mContext) {

            @Override
            public EditText getEditText() {
                return emailEditText;
            }

            @Override
            public boolean isTextValid(String inputText) {
                return EmailValidator.isValidEmail(inputText);
            }

            @Override
            public void onValidText() {
                // Clearing the message and then turning error mode off removes both the text and
                // the error area under the field.
                emailInputLayout.setError(null);
                emailInputLayout.setErrorEnabled(false);
                buttonOK.setEnabled(true);

            }

            @Override
            public void onInValidText() {
                // Error mode is switched on before the message is set, so the layout has an error
                // view to show the message in.
                emailInputLayout.setErrorEnabled(true);
                emailInputLayout.setError(mContext.getString(R.string.my_profile_set_email_error));
                buttonOK.setEnabled(false);
            }

            @Override
            protected int getValidTextColor() {
                return Color.BLACK;
            }

        });
        // The watcher sees only later edits, so OK starts as the initial text allows.
        buttonOK.setEnabled(EmailValidator.isValidEmail(emailEditText.getText().toString()));

        setDialogActionsVisibility(true);
    }

    /**
     * The caller owns what OK does, including closing the dialog, because nothing in this class
     * dismisses it.
     */
    public void setOkBtnListener(View.OnClickListener l) {
        buttonOK.setOnClickListener(l);
    }

    public String getUserInputEmail() {
        return emailEditText.getText().toString().trim();
    }
}
