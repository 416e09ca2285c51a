/*
 * A bottom-bar Button whose constructors and action overrides all pass straight to Button, so it
 * behaves exactly like Button and differs only by type.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.widget.Button;

public class BottomBarButton extends Button {
	public BottomBarButton(Context context) {
		super(context);
	}

	public BottomBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BottomBarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void actionDown() {
		super.actionDown();
	}

	@Override
	public void actionUp() {
		super.actionUp();
	}

	@Override
	public void actionCancel(boolean upNeeded) {
		super.actionCancel(upNeeded);
	}

	@Override
	public boolean actionLongClick() {
		return super.actionLongClick();
	}
}
