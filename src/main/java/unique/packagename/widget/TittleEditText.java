/*
 * Shows an EditText in a medium-weight font from the app's assets, built once and shared by all
 * instances through a static field.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.EditText;

import unique.packagename.VippieApplication;

public class TittleEditText extends EditText {

    private static Typeface mTypeface = null;

    public TittleEditText(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public TittleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public TittleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Unlike TitleTextView, this passes no style argument, so any bold or italic style on the
     * current typeface is not kept.
     */
    public void init() {
        if (mTypeface==null){
            mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(),
                    getFont());
        }
        setTypeface(mTypeface);
    }

    @NonNull
    private String getFont() {
        return "fonts/Roboto-Medium.ttf";

    }
}
