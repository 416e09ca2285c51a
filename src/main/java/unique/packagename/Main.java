package unique.packagename;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unique.packagename.registration.signup.WelcomeActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * Start of the older app: runs the first-run setup, then opens the main screen (with the extras
 * Main was started with, e.g. a notification) or, without an account yet, the welcome screen.
 */
public class Main extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FirstRunStrategy.initialize(this);
		Intent next;
		if (VippieApplication.isRegisterPossible()) {
			next = new Intent(this, TabsFragmentActivity.class);
			if (getIntent().getExtras() != null) {
				next.putExtras(getIntent().getExtras());
			}
		} else {
			next = new Intent(this, WelcomeActivity.class);
		}
		startActivity(next);
		finish();
	}
}
