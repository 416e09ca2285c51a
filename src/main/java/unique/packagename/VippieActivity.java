package unique.packagename;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

/**
 * Base of the plain screens (no action bar): keeps the foreground flag, closes when the app exits
 * and tells listeners when it finishes.
 */
public class VippieActivity extends Activity implements IActivity {

	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();
	private final ActivityListeners mListeners = new ActivityListeners();

	/**
	 * Hides the soft keyboard from the activity's focused view; does nothing when no view has
	 * focus.
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		if (imm != null && focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		} else {
			Log.d("hideKeyboard: no focused view");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishRequestHandler.init(this);
	}

	@Override
	protected void onResume() {
		VippieApplication.setApplicationForeground(true);
		super.onResume();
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
		hideKeyboard(this);
	}
}
