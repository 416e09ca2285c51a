/*
 * TabActivity-based counterpart of the base fragment activity: it hides the keyboard on entry,
 * tracks foreground state, and tells registered listeners when it finishes. It keeps its own
 * static start listener and finish-request handler in the same pattern, but sends no analytics.
 */
package unique.packagename;

import android.app.TabActivity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import unique.packagename.ui.IActivity;

public class VippieTabsActivity extends TabActivity implements IActivity {

	/**
	 * Separate from the listener in VippieFragmentActivity; each class has to be given its
	 * listener on its own.
	 */
	private static IActivityStartListener sActivityStartListener;
	
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();
	private ActivityListeners mListeners = new ActivityListeners();
	
	public static void setActivityStartListener(IActivityStartListener listener) {
		sActivityStartListener = listener;
	}
	
	public static void notifyActivityStarted() {
		// The field is read into a local once, so a concurrent reset to null cannot cause a null
		// call.
		IActivityStartListener listener = sActivityStartListener;
		if (listener != null) {
			listener.onActivityStarted();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    	getWindow().setFormat(PixelFormat.RGBA_8888);
    	
    	notifyActivityStarted();
    	
		// Set up here and torn down in onDestroy, tying the handler to the activity's lifetime.
		finishRequestHandler.init(this);
	}
	
	@Override
	 protected void onStart() {
		 super.onStart();
	 }

	 @Override
	 protected void onStop() {
		 super.onStop();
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
		// Listeners hear only about pauses that end in finishing.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
		//mark the application as background when leaving it, forced (alarm or call)
		//or unforced (user goes to home screen or opens another app)
		VippieApplication.setApplicationForeground(false);
	}
	
	@Override
	protected void onResume() {
		// The flag is set before super.onResume so the resume already sees the app in the
		// foreground.
		VippieApplication.setApplicationForeground(true);
		super.onResume();
	}

	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}
	
	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}
}
