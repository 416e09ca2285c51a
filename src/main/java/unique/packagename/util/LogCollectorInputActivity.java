/*
 * Dialog-style activity that asks for a sender email and a problem description and hands both to
 * LogCollector. The email field is prefilled from the application settings. On send, a valid email
 * is saved back there for next time; if either field is empty, an error toast appears and the
 * dialog stays open.
 */
package unique.packagename.util;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.service.xmpp.Util;

public class LogCollectorInputActivity extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupWindow calls requestWindowFeature, which Android accepts only before content is
		// added, so it must run before setContentView.
		setupWindow();

		setContentView(R.layout.log_input_dialog);
		
		final EditText emailInput = (EditText) findViewById(R.id.email);
		String savedEmail = getLogSenderEmail();
		Log.v("Saved sender: " + savedEmail);
		emailInput.setText(savedEmail);
		
		final EditText descriptionInput = (EditText) findViewById(R.id.description);
		Button sendButton = (Button) findViewById(R.id.send_btn);
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String email = emailInput.getText().toString();
				String message = descriptionInput.getText().toString();
				// Both fields are required; otherwise only the toast shows and nothing is saved or
				// sent.
				if(Util.isNullOrEmpty(email) || Util.isNullOrEmpty(message)) {
					Toast.makeText(LogCollectorInputActivity.this, R.string.log_input_error_msg, Toast.LENGTH_LONG).show();
				} else {
					finish();
					saveLogSenderEmail(email);
					LogCollector logCollector = new LogCollector();
					logCollector.collectAndSendLog(email, message);
				}
			}
		});
	}

	private void setupWindow() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Low-density screens also pan the window so the focused field stays visible when the
		// keyboard opens; on every screen the keyboard starts hidden.
		if(metrics.densityDpi == DisplayMetrics.DENSITY_LOW){
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	private static String getLogSenderEmail() {
		return VippieApplication.getSettings().getLogSenderEmail();		
	}
	
	private static void saveLogSenderEmail(String email) {
		VippieApplication.getSettings().saveLogSenderEmail(email);		
	}
}
