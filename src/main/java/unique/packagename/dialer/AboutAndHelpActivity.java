/*
 * Shows an about-and-help screen with the app version and three buttons that share one click
 * listener. The listener picks the action by view id: it opens the licence page or the FAQ page in
 * SimpleWebView, or it composes a support email through a chooser. Both web pages are opened with
 * the registered-user scope flag set to false. The feedback subject is built from a format string
 * filled with the registration number from the application settings.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.util.VersionManager;

public class AboutAndHelpActivity extends VippieActionBarActivity {

	private Button licence;
	private Button faq;
	private Button contactUs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_and_help);

		licence = (Button) findViewById(R.id.licence);
		faq = (Button) findViewById(R.id.faq);
		contactUs = (Button) findViewById(R.id.contact_us);

		// One listener instance serves all three buttons, so onClick tells them apart by the
		// clicked view's id; a new button needs both a listener registration here and its own case
		// in the switch.
		View.OnClickListener onClickListener = getOnClickListener();
		faq.setOnClickListener(onClickListener);
		licence.setOnClickListener(onClickListener);
		contactUs.setOnClickListener(onClickListener);

		// The version row is made visible explicitly before its text is filled in.
		findViewById(R.id.row_app_version).setVisibility(View.VISIBLE);
		TextView appVersion = (TextView) findViewById(R.id.app_version);
		appVersion.setText(VersionManager.getAppVersion());
	}

	@Override
	public String getName() {
		return getString(R.string.about_and_help);
	}

	private void openLegalWebView() {
		String uri = getString(R.string.dialer_eula);
		Intent simpleWebView = new Intent(this, SimpleWebView.class);
		SimpleWebView.setIsScopeOfRegisteredUser(simpleWebView, false);
		SimpleWebView.setWebViewUri(simpleWebView, uri);
		this.startActivity(simpleWebView);
	}

	private void sendFeedback() {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, and the
		// recipient is supplied through EXTRA_EMAIL instead of the URI.
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { getString(R.string.support_email) });
		intent.putExtra(Intent.EXTRA_SUBJECT, String.format(
				getString(R.string.help_feedback_details),
				VippieApplication.getSettings().getRegistrationNumber()));
		startActivity(Intent.createChooser(intent,
				getString(R.string.help_feedback_email)));
	}

	private void openFaqPage() {
		String uri = this.getString(R.string.help_link_faq);
		Intent simpleWebView = new Intent(this, SimpleWebView.class);
		SimpleWebView.setIsScopeOfRegisteredUser(simpleWebView, false);
		SimpleWebView.setWebViewUri(simpleWebView, uri);
		this.startActivity(simpleWebView);
	}

	private View.OnClickListener getOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A view id with no matching case is ignored.
				switch (view.getId()) {
				case R.id.licence:
					openLegalWebView();
					break;
				case R.id.faq:
					openFaqPage();
					break;
				case R.id.contact_us:
					sendFeedback();
					break;
				}
			}
		};
	}
}
