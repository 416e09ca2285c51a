/*
 * A dialer key for the text field: a tap removes the last character on release, and a long press
 * clears all the text, each after the inherited Button handling. Down and cancel only forward to
 * the parent.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

public class BackspaceButton extends TextEditButton {

	public BackspaceButton(Context context) {
		super(context);
	}

	public BackspaceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackspaceButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void actionDown() {
		super.actionDown();
	}

	@Override
	public void actionUp() {
		super.actionUp();

		backspace();
	}

	@Override
	public void actionCancel(boolean upNeeded) {
		super.actionCancel(upNeeded);
	}

	@Override
	public boolean actionLongClick() {
		super.actionLongClick();

		clearText();
		return true;
	}
}
