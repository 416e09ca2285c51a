/*
 * Collects free-text feedback and hands it to an email app addressed to the support address, then
 * closes the screen. Tapping send first checks for a profile email stored in settings. If none is
 * stored, a dialog asks for one, and a worker thread sends it to the server and stores it before
 * the feedback goes out. Worker threads show their results as toasts posted through mHandler onto
 * the UI thread. doFeedback is a separate path that posts the feedback, with account and device
 * details, to the server's feedback endpoint.
 */
package unique.packagename.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileManager;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.http.FastPostHttp;
import unique.packagename.util.StringUtils;
import unique.packagename.util.UserEmailFetcher;

public class FeedbackActivity extends VippieActionBarActivity {
	/**
	 * Relative path that createUri in doFeedback resolves against the server base.
	 */
	private static final String WS_FEEDBACK_LINK = "/feedback.ashx";
	private EditText mFeedback;
	private TextView mCaractersLeft;
	private LinearLayout mSendButton;
	private Context mContext;

	/**
	 * Hint image that stays visible only while the feedback field is empty.
	 */
	private ImageView mBg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_feedback);

		mContext = this;

		mFeedback = (EditText) findViewById(R.id.feedback_text);
		mCaractersLeft = (TextView) findViewById(R.id.feedback_caracters_left);
		mSendButton = (LinearLayout) findViewById(R.id.feedback_send);
		mBg = (ImageView) findViewById(R.id.feedback_bg);

		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleFeedback();
			}
		});

		mFeedback.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) 
			{
				// Typing any character hides the image, and deleting back to length 0 shows it
				// again; INVISIBLE keeps its layout space, so nothing shifts.
				if(text.length() > 0 ){
					mBg.setVisibility(View.INVISIBLE);
				}
				else{
					mBg.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * Only a stored value equal to "" opens the prompt; a null from settings fails that check and
	 * goes straight to sendFeedback.
	 */
	private void handleFeedback(){
		MyProfileManager pMgr = new MyProfileManager();
		String email = pMgr.getEmailFromSettings(this);
		if( "".equals(email)){
			showSendFeedbackAlert();
		}
		else{
			sendFeedback();
		}
	}

	// This handler will be used for marshalling calls back to the UI thread
	// from the worker thread that executes the server requests.
	Handler mHandler = new Handler();


	/**
	 * Cancel only dismisses the dialog, so the activity stays open with the typed feedback intact.
	 */
	private void showSendFeedbackAlert(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.feedback_email_alert_title);
		alert.setMessage(R.string.feedback_email_alert_text);

		// Set an EditText view to get user input 
		final EditText input = getEditTextWithEmail(mContext);
		alert.setView(input);

		alert.setPositiveButton(R.string.feedback_email_alert_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The text is passed on exactly as typed, without any format check.
				String email = input.getText().toString();
				handleFeedbackSend(email);
			}
		});

		alert.setNegativeButton(R.string.feedback_email_alert_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//Do nothing
			}
		});

		alert.show();
	}

	private void handleFeedbackSend(final String email){

		// Runs on a new thread because sendEmailToWA makes a server call; feedback is still sent
		// after a failed email update, just preceded by an error toast.
		Thread thr = new Thread(){
			@Override
			public void run(){
				boolean status = sendEmailToWA(email);
				if(!status){
					showEmailSetErrorMsg();
				}
				sendFeedback();
			}
		};
		thr.start();
	}


	/**
	 * The field is prefilled with UserEmailFetcher's result, and the input type brings up the
	 * email keyboard.
	 */
	public static EditText getEditTextWithEmail(Context context){
		String email = UserEmailFetcher.getEmail(context);
		EditText input = new EditText(context);
		input.setText(email);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		return input;
	}

	/**
	 * Each show method posts to mHandler because it is called from worker threads, where a toast
	 * can't be shown directly.
	 */
	protected void showOkMsg(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(mContext, getString(R.string.feedback_sent_ok), Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	protected void showEmailSetErrorMsg(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(mContext, getString(R.string.feedback_email_sent_error), Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	protected void showFeedbackErrorMsg(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(mContext, getString(R.string.feedback_sent_error), Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	/**
	 * Returns true only when setEmail's result, turned into a string, equals "200"; only then is
	 * the email saved locally, so later taps skip the prompt. Any exception leaves the result
	 * false.
	 */
	protected boolean sendEmailToWA(String email){
		MyProfileManager mgr = new MyProfileManager();
		boolean value = false;
		try {
			//first send email to server
			String response = String.valueOf(mgr.setEmail(email));
			if("200".equals(response)){
				mgr.saveEmailIntoSettings(this, email);
				value = true;
			}
		} catch (Exception e) {
		}
		return value;
	}


	private void sendFeedback(){
		String text = mFeedback.getText().toString();

		if(!StringUtils.isNullOrEmpty(text)){
			doMailFeedback(text);
		}
		// Runs even when the text is empty, so sending blank feedback just closes the screen.
		finish();
	}

	private void doMailFeedback(String feedback){

		MyProfileManager manager = new MyProfileManager();
		manager.getEmailFromSettings(this);
		String message = feedback;

		// Uri.encode percent-encodes the subject and body, so characters in the feedback can't
		// split the query; for example "a&b c" becomes "a%26b%20c".
		String uri = "mailto:"+getString(R.string.support_email) +
				"?subject=" + Uri.encode("Feedback") +
				"&body=" + Uri.encode(message); 

		TellFriendUtils.sendEmail(this, uri);
	}

	/**
	 * A "200" reply shows the success toast and any other reply shows the error toast. An
	 * exception is only logged, so the user then sees no toast.
	 */
	public void doFeedback(final String feedback){
		Thread thr = new Thread(){
			@Override
			public void run(){
				Settings settings = VippieApplication.getSettings();

				// The list grows past its initial capacity of 2 to hold all seven form fields.
				List<NameValuePair> nameValuePairs= new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("l", settings.getUserName()));
				nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("p", settings.getPassword()));
				nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("os", "and"));
				nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("osvn", android.os.Build.VERSION.RELEASE));
				nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("d", android.os.Build.DEVICE));
				nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("vvn", VippieApplication.getAppVersion()));
				nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("msg", feedback));

				FastPostHttp httpPoster = new FastPostHttp();
				try {
					String response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(WS_FEEDBACK_LINK));
					if("200".equals(response)){
						showOkMsg();
					}
					else{
						showFeedbackErrorMsg();
					}

					Log.d("FeedbackActivity: feedback send response" + response);
				} catch (Exception e) {
					Log.e("Error setting voicemail attachmend send email ", e);
				}			
			}
		};
		thr.start();
	}

	/**
	 * Returns the same string resource that HelpActivity logs as an event when its feedback row is
	 * tapped.
	 */
	@Override
	public String getName() {
		return getString(R.string.firebase_help_feedback);
	}
}
