/*
 * Adds no behaviour to DialpadButton: each of its three constructors only passes its arguments up,
 * so it acts just like its parent.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

public class DialpadButtonVippie extends DialpadButton {

	public DialpadButtonVippie(Context context) {
		super(context);
	}

	public DialpadButtonVippie(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialpadButtonVippie(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
