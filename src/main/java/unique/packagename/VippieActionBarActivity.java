package unique.packagename;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

/**
 * Base of the screens with an action bar: keeps the foreground flag, reports the screen view,
 * tells listeners when it finishes, and titles the action bar with getName(). Screens of the
 * registered user close when the app exits (ActivityFinishRequestHandler).
 */
public abstract class VippieActionBarActivity extends AppCompatActivity implements IActivity {

	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler() {
		@Override
		protected boolean needFinishOnExit() {
			return isActivityInScopeOfRegisteredUser();
		}
	};
	private final ActivityListeners mListeners = new ActivityListeners();

	/**
	 * @return the screen's title, or null to leave the title as it is
	 */
	public abstract String getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishRequestHandler.init(this);
		setupActionBar();
	}

	/**
	 * Screens shown before sign-in return false: they stay open when the app exits.
	 */
	protected boolean isActivityInScopeOfRegisteredUser() {
		return true;
	}

	protected void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			setActionBarTitle(getName());
		}
	}

	public void setActionBarTitle(String title) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && title != null) {
			actionBar.setTitle(title);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		VippieApplication.setApplicationForeground(true);
		super.onResume();
		storeAnaliticsData();
	}

	public void storeAnaliticsData() {
		try {
			Tracker t = VippieApplication.getTracker();
			t.setScreenName(getClass().getName());
			t.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Throwable tr) {
			Log.e("VippieActionBarActivity", tr);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
		VippieApplication.setApplicationForeground(false);
	}

	@Override
	protected void onDestroy() {
		finishRequestHandler.destroy();
		super.onDestroy();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}

	protected void hideKeyboard() {
		VippieActivity.hideKeyboard(this);
	}
}
