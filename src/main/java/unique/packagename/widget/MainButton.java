/*
 * Button that draws its text in a bundled Solomon Sans font, loaded once from the app assets and
 * shared by every instance through a static field.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import unique.packagename.VippieApplication;

public class MainButton extends Button {

    private static Typeface mTypeface;

    public MainButton(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public MainButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    public void init() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(),
                    "fonts/Solomon_Sans_Book.ttf");
        }
        // A style already set from XML or the theme, such as bold, is kept by passing it along
        // with the shared font; without a current typeface the font is set in its normal style.
        if (getTypeface() != null) {
            setTypeface(mTypeface, getTypeface().getStyle());
        } else {
            setTypeface(mTypeface);
        }
    }

}
