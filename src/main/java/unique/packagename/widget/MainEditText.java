/*
 * Edit text drawn in Roboto Light, loaded from assets by the first instance and cached in a static
 * field for all later ones; the layout editor preview skips the loading.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import unique.packagename.VippieApplication;

public class MainEditText extends EditText {

    private static Typeface mTypeface;

    public MainEditText(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public MainEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public MainEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    public void init() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(),
                    "fonts/Roboto-Light.ttf");
        }
        // Only the shared font is applied; the current text style is not carried over as
        // MainTextView does.
        setTypeface(mTypeface);
    }

}
