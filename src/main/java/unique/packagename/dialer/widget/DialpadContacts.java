package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import unique.packagename.R;

/**
 * Customization of dialpad for contacts.
 * Hides the hide-dialpad button and disables check rate.
 */
public class DialpadContacts extends Dialpad {

	public DialpadContacts(Context context) {
		super(context);
	}

	public DialpadContacts(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Set required UI
	 */
	public void setCustomView() {
		// mHideDialpadButton is set only by setUpCallingDialpad, which must run first. With check
		// rate off, later key presses hide the rate line.
		mHideDialpadButton.setVisibility(View.GONE);
		mCheckRateEnabled = false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialer_dialpad;
	}
}
