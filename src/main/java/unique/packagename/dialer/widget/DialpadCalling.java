/*
 * Dialpad that swaps in the calling_dialpad layout and keeps all other dialpad behaviour; in the
 * layout editor it reports layout id 0.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.R;

public class DialpadCalling extends Dialpad {

	public DialpadCalling(Context context) {
		super(context);
	}

	public DialpadCalling(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutId() {
		return isInEditMode() ? 0 : R.layout.calling_dialpad;
	}
}
