/*
 * Shows a TextView in a medium-weight font from the app's assets. Its static helpers let any other
 * TextView take the same cached font while keeping its current style.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class TitleTextView extends TextView {

	private static Typeface mTypeface = null;

	public TitleTextView(Context context) {
		super(context);
		if (!isInEditMode()) {
			init();
		}
	}

	public TitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init();
		}
	}

	public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init();
		}
	}

	public void init() {
		setCustomFont(this);
	}

	/**
	 * The current typeface's style, such as bold or italic, is carried over onto the custom font;
	 * if there is no current typeface, the font is applied plainly.
	 */
	public static void setCustomFont(TextView tw) {
		getCustomTypeface();
		if (tw.getTypeface() != null) {
			tw.setTypeface(mTypeface, tw.getTypeface().getStyle());
		} else {
			tw.setTypeface(mTypeface);
		}
	}

	/**
	 * The font is created on the first call and cached in a static field that every caller and
	 * instance shares.
	 */
	public static Typeface getCustomTypeface() {
		if (mTypeface == null) {
			mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(), "fonts/Roboto-Medium.ttf");
		}
		return mTypeface;
	}
}
