/*
 * Shows a TextView in a medium-weight font from the app's assets, like TitleTextView. Its static
 * helpers apply the cached font to any TextView while keeping that view's style.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class TittleTextView extends TextView {

    /**
     * This cache is separate from TitleTextView's, so each class creates its own Typeface once
     * even though both load the same asset path.
     */
    private static Typeface mTypeface = null;

    public TittleTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public TittleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public TittleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    public void init(){
        setCustomFont(this);
    }

    /**
     * If the view's current typeface is bold, getStyle returns BOLD and the medium font is applied
     * with BOLD, so the bold style survives the font change.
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
     * The font is created lazily on the first call and reused by every later call and instance.
     */
    public static Typeface getCustomTypeface() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(),
                    getFont()
            );
        }
        return mTypeface;
    }

    @NonNull
    public static String getFont() {
        return "fonts/Roboto-Medium.ttf";

    }
}
