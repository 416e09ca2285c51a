/*
 * Supplies emoticon drawables for Android Html image tags: the tag's source string is looked up in
 * EmotIcons. Each drawable is sized to a fixed width and height, read in pixels from dimension
 * resources at construction.
 */
package unique.packagename.messages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class EmotIconsImageGetter implements Html.ImageGetter {
    private Context mContext;
    private int mIconWidth;
    private int mIconHeight;

    public EmotIconsImageGetter(Context context) {
        mContext = context;
        mIconWidth = mContext.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_width);
        mIconHeight = mContext.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_height);
    }

    public EmotIconsImageGetter(Context context, int iconWidthDimenResId, int iconHeightDimenResId) {
        mContext = context;
        mIconWidth = mContext.getResources().getDimensionPixelSize(iconWidthDimenResId);
        mIconHeight = mContext.getResources().getDimensionPixelSize(iconHeightDimenResId);
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable d;

        try {
			// Any failure, including the IllegalArgumentException for a source missing from the
			// table, is logged and yields null instead of propagating.
			int iconResId = EmotIcons.getEmotIconResId(source);
			d = mContext.getResources().getDrawable(iconResId);
			// Bounds use the configured pixel size, not the drawable's intrinsic size.
			d.setBounds(0, 0, mIconWidth, mIconHeight);
		} catch (Exception e) {
			Log.w("EmotIconsImageGetter error: " + e);
			d = null;
		}

        return d;
    }
}
