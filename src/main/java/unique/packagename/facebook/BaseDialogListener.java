/*
 * Gives Facebook dialog listeners shared failure handling: an error, a Facebook error or a cancel
 * each shows a short toast on the stored activity. Subclasses supply onComplete.
 */
package unique.packagename.facebook;

import android.app.Activity;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import unique.packagename.R;

public abstract class BaseDialogListener implements Facebook.DialogListener {
	protected final Activity mActivity;

	public BaseDialogListener(Activity activity) {
		this.mActivity = activity;
	}

	public void onError(DialogError e) {
		// Concatenating a null message gives the text "Error: null".
		Toast.makeText(mActivity, "Error: "+ e.getMessage(), Toast.LENGTH_SHORT).show();
	}

	public void onFacebookError(FacebookError e) {
		Toast.makeText(mActivity, "Facebook Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
	}

	public void onCancel() {
		Toast toast = Toast.makeText(mActivity,
				mActivity.getResources().getText(R.string.facebook_action_canceled),
				Toast.LENGTH_SHORT);
		toast.show();
	}
};
