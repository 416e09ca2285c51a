/*
 * Adds AppCompat's action bar and view inflation to a framework PreferenceActivity. It does this
 * by forwarding lifecycle and content-view calls to an AppCompatDelegate that is created on first
 * use. In onCreate the delegate runs before the framework, so its view factory is in place when
 * views inflate. Most other callbacks call the framework first and then the delegate. Foreground,
 * exit-finish and listener handling follow the other base screens.
 */
package unique.packagename;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import unique.packagename.ui.IActivity;

/**
 * Base of the settings screens: a PreferenceActivity with the support action bar (through
 * AppCompatDelegate), titled with getStringTitle(). Keeps the foreground flag like the other
 * screens, closes when the app exits and tells listeners when it finishes.
 */
public class VippiePreferenceActivity extends PreferenceActivity implements IActivity {

	private AppCompatDelegate mDelegate;
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();
	private final ActivityListeners mListeners = new ActivityListeners();

	/**
	 * @return the screen's title, or null to keep the activity's label
	 */
	protected String getStringTitle() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// installViewFactory must come before super.onCreate, which can inflate views; once
		// inflation has started, the delegate cannot install its factory.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		finishRequestHandler.init(this);
		// Subclasses supply the title by overriding getStringTitle; setTitle reaches the action
		// bar through onTitleChanged.
		String title = getStringTitle();
		if (title != null) {
			setTitle(title);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	public void setSupportActionBar(Toolbar toolbar) {
		getDelegate().setSupportActionBar(toolbar);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void setContentView(@LayoutRes int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onResume() {
		VippieApplication.setApplicationForeground(true);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing tells a real finish apart from a pause caused by another screen, so
		// listeners hear only about the finish.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
		VippieApplication.setApplicationForeground(false);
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

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		// The finish receiver is released before super.onDestroy, and the delegate is torn down
		// last.
		finishRequestHandler.destroy();
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	/**
	 * Created on first use, which can be in onCreate or in an earlier forwarded call; null means
	 * no AppCompatCallback is passed to the delegate.
	 */
	private AppCompatDelegate getDelegate() {
		if (mDelegate == null) {
			mDelegate = AppCompatDelegate.create(this, null);
		}
		return mDelegate;
	}
}
