/*
 * Screen where the user types an operator code. The keyboard Done, Go or Send action hides the
 * keyboard and passes the text to activate, and a help view opens a hint dialog. The inner
 * OPActivationAsyncTask handles the server reply. On OK it saves the first result and an activated
 * flag, then moves on to the contact synchronization options and closes this screen. On any other
 * status except an authentication failure it shows a connection-problem toast.
 */
package unique.packagename.activation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.settings.SettingsEditor;

public class ActivationViaOperatorCodeActivity extends VippieActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation);

        final TextView mOperatorCodeText = (TextView)findViewById(R.id.activation_code);
        mOperatorCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes these three actions. Any other action returns false, so
                // the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND) {
                    hideKeyboard();
                    activate(mOperatorCodeText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        View mHelpBtn = findViewById(R.id.activation_help_code);
        mHelpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The layout is applied to the window of the dialog that show() returned, making
                // the dialog full width and only as tall as its content.
                RegistrationDialogProvider.getOperationCodeHint(ActivationViaOperatorCodeActivity.this).show()
                        .getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
    }

    private void activate(String opCode) {

        if (!opCode.isEmpty()) {
        }
    }

    /**
     * The operator code is held in mOpCode alongside the request. The result is handled in
     * onResponseResult.
     */
    private class OPActivationAsyncTask extends HttpRequestAsyncTask {
        private String mOpCode;

        public OPActivationAsyncTask(Context context, String opCode) {
            super(context);
            mOpCode = opCode;
        }

        @Override
        public void onResponseResult(HttpActionResponse response) {
            if (HttpActionResponse.Status.OK.equals(response.getStatus())) {

                // On OK the results array must have at least one element, or indexing [0] throws
                // ArrayIndexOutOfBoundsException.
                String[] results = response.getResults();

                SettingsEditor settings = VippieApplication.getSettings().getEditor();
                // The first result is stored under the "YunGO" key and the activated flag is set.
                // Both are written in a single commit.
                settings.setSetting("YunGO", results[0]);
                settings.setSetting("activated", true);
                settings.commit();

                Log.d("ActivationViaOperatorCodeActivity " + "Resseler name (Identifier):" + results[0]);

                Intent intent = new Intent(ActivationViaOperatorCodeActivity.this,  SynchronizationOptionsActivity.class);
                // CLEAR_TOP removes the activities that sit above the synchronization screen if it
                // is already in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // Finishing here means Back from the next screen does not return to code entry.
                finish();
            } else if (!HttpActionResponse.Status.AUTH_FAIL.equals(response.getStatus())) {
                VippieApplication.showToast(R.string.registration_problem_with_internet_connection);
            }
        }

    }
}
