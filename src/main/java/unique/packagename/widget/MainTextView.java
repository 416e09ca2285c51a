/*
 * Text view drawn in Roboto Regular, loaded from assets once and cached in a static field. The
 * static setCustomFont applies the same font to any TextView and keeps its current style.
 * getCustomTypeface gives other code the shared Typeface, loading it first if needed.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class MainTextView extends TextView {

    private static Typeface mTypeface;

    public MainTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public MainTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public MainTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    public void init() {
        setCustomFont(this);
    }

    public static void setCustomFont(TextView view) {
        // Called for its side effect of filling mTypeface, so the field is not null on the lines
        // below.
        getCustomTypeface();
        if (view.getTypeface() != null) {
            view.setTypeface(mTypeface, view.getTypeface().getStyle());
        } else {
            view.setTypeface(mTypeface);
        }
    }

    public static Typeface getCustomTypeface() {
        if (mTypeface == null) {
            mTypeface =
                    Typeface.createFromAsset(VippieApplication.getAssetsManager(),
                            "fonts/Roboto-Regular.ttf");
        }

        return mTypeface;

    }

}
