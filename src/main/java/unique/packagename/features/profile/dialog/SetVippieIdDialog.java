/*
 * Shows a dialog for choosing a user ID, with the title, subtitle and hint filled in with the app
 * name. A CustomTextWatcher subclass asks VippieUserUtil to validate the input. The string
 * resource it returns serves as both the verdict and the error text, and OK is enabled only for
 * the resource meaning a correct ID. The caller supplies the OK action, can show its own message
 * through setHintMsg, and swaps the OK button for a progress bar with
 * switchVisibilityOfBtnAndProgress.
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
import unique.packagename.util.StringUtils;
import unique.packagename.util.VippieUserUtil;

public class SetVippieIdDialog extends CustomAlertDialog {

    private EditText vippieIdEditText;
    private TextInputLayout vippieIdInputLayout;
    private ProgressBar setVippieIdProgress;
    private TextView subTitle;
    private Activity mContext;

    public SetVippieIdDialog(Activity app) {
        super(app);
        mContext = app;
        initView();
    }

    private void initView() {
        setCustomTitle(mContext.getString(R.string.set_vippie_id_dialog_title, mContext.getText(R.string.app_name)));
        View dialogLayout = setView(R.layout.set_vippie_id_dialog);
        vippieIdEditText = (EditText) dialogLayout.findViewById(R.id.value_et);
        vippieIdInputLayout = (TextInputLayout) dialogLayout.findViewById(R.id.value_til);
        setVippieIdProgress = (ProgressBar) dialogLayout.findViewById(R.id.set_vippie_id_progress_bar);
        subTitle = (TextView) dialogLayout.findViewById(R.id.dialog_subtitle);
        subTitle.setText(String.format(mContext.getString(R.string.profile_username_alert), mContext.getString(R.string.app_name)));
        vippieIdInputLayout.setHint(mContext.getString(R.string.set_vippie_id_dialog_hint, mContext.getText(R.string.app_name)));

        vippieIdEditText.addTextChangedListener(new CustomTextWatcher(mContext) {

            @Override
            public EditText getEditText() {
                return vippieIdEditText;
            }

            @Override
            public boolean isTextValid(String inputText) {
                // Null or empty input is invalid without a call to the validator, and
                // invalidHintText is not updated in that case.
                boolean isTextValid = false;
                if (!StringUtils.isNullOrEmpty(inputText)) {
                    // Returns a string resource ID rather than a boolean, and
                    // set_username_msg_username_correct is the only ID that counts as valid.
                    int isVippieIdValidRes = VippieUserUtil.isVippieIdValidWithExplain(inputText);
                    isTextValid = (R.string.set_username_msg_username_correct == isVippieIdValidRes);
                    String name = SetVippieIdDialog.this.mContext.getString(R.string.app_name);
                    // The app name is passed twice to fill up to two placeholders in whichever
                    // message came back. The text is built even for a valid ID, but in this class
                    // only onInValidText shows it.
                    invalidHintText = SetVippieIdDialog.this.mContext.getString(isVippieIdValidRes, name, name);
                }
                return isTextValid;
            }

            @Override
            public void onValidText() {
                vippieIdInputLayout.setError(null);
                vippieIdInputLayout.setErrorEnabled(false);
                buttonOK.setEnabled(true);

            }

            @Override
            public void onInValidText() {
                vippieIdInputLayout.setErrorEnabled(true);
                vippieIdInputLayout.setError(invalidHintText);
                buttonOK.setEnabled(false);
            }

            @Override
            protected int getValidTextColor() {
                return Color.BLACK;
            }

        });

        setDialogActionsVisibility(true);
    }

    /**
     * Lets callers that hold a resource ID show a message in the field's error area; it leaves
     * OK's enabled state as it is.
     */
    public void setHintMsg (int stringRes) {
        setHintMsg(mContext.getString(stringRes));
    }

    private void setHintMsg (String msg) {
        vippieIdInputLayout.setErrorEnabled(true);
        vippieIdInputLayout.setError(msg);
    }

    public void setOkBtnListener(View.OnClickListener l) {
        buttonOK.setOnClickListener(l);
    }

    /**
     * Toggles based on OK's current visibility, so each call flips the pair. If OK is visible, it
     * is hidden and the progress bar is shown; if OK is gone, it is shown again and the progress
     * bar is hidden. Calls must come in pairs, because the progress bar's own state is never read.
     */
    public void switchVisibilityOfBtnAndProgress() {
        boolean buttonOKisVisible = buttonOK.getVisibility() == View.VISIBLE;
        buttonOK.setVisibility(buttonOKisVisible ? View.GONE : View.VISIBLE);
        setVippieIdProgress.setVisibility(buttonOKisVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the ID with surrounding whitespace trimmed.
     */
    public String getUserInputName() {
        return vippieIdEditText.getText().toString().trim();
    }
}
