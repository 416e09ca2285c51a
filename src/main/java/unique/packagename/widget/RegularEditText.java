/*
 * Shows an EditText in a regular-weight font loaded from the app's assets. The font is built once
 * and kept in a static field, so every instance shares the same Typeface.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import unique.packagename.VippieApplication;

public class RegularEditText extends EditText {

    private static Typeface mTypeface = null;

    public RegularEditText(Context context) {
        super(context);
        // Font loading is skipped when the view is rendered by the layout editor, so the editor
        // shows the default font.
        if (!isInEditMode()) {
            init();
        }
    }

    public RegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public RegularEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Only the first call across all instances creates the Typeface; each later call reuses the
     * cached object.
     */
    public void init() {
        if (mTypeface==null){
            mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(),
                    "fonts/Roboto-Regular.ttf");
        }
        setTypeface(mTypeface);
    }
}
