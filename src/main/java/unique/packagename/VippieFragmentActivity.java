/*
 * Base activity that hides the soft keyboard on entry, tracks whether the app is in the
 * foreground, and reports screen views to analytics. A single static listener shared by all
 * instances hears about every created activity. A finish-request handler is set up in onCreate and
 * torn down in onDestroy, and registered activity listeners are told when the activity pauses
 * while finishing.
 */
package unique.packagename;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

public class VippieFragmentActivity extends FragmentActivity implements IActivity {

	/**
	 * Static, so one listener serves every instance of this class; setting a new one replaces the
	 * old.
	 */
	private static IActivityStartListener sActivityStartListener;
	
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();
	private ActivityListeners mListeners = new ActivityListeners();
	
	public static void setActivityStartListener(IActivityStartListener listener) {
		sActivityStartListener = listener;
	}
	
	public static void notifyActivityStarted() {
		// Reads the field into a local once, so a concurrent reset to null between the check and
		// the call cannot cause a null call.
		IActivityStartListener listener = sActivityStartListener;
		if (listener != null) {
			listener.onActivityStarted();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard closed when the screen opens and pans the window rather than resizing
		// it once the keyboard shows.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    	getWindow().setFormat(PixelFormat.RGBA_8888);
    	
    	notifyActivityStarted();
    	
    	// Paired with destroy() in onDestroy; the handler lives exactly as long as the activity.
    	finishRequestHandler.init(this);
	}
	
	@Override
	protected void onResume() {
		// The foreground flag is set before super.onResume, so code that runs during the resume
		// already sees the app in front.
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
			Log.e("VippieFragmentActivity", tr);
		}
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
	protected void onPause() {
		super.onPause();
		// Finish listeners fire only when the pause is part of finishing, not on every pause.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
		//mark the application as background when leaving it, forced (alarm or call)
		//or unforced (user goes to home screen or opens another app)
		VippieApplication.setApplicationForeground(false);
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
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    if (imm != null) {
		    	// getCurrentFocus() returns null when no view has focus; the resulting exception
		    	// is caught below and the keyboard stays as it is.
		    	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		    }
		} catch (Exception ex) {
			Log.e("Problem hiding keyboard, will not hide", ex);
		}
	}
}
