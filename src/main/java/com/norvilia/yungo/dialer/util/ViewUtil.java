package com.norvilia.yungo.dialer.util;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

public class ViewUtil {

    private ViewUtil() {} // do not instantiate

    // Shrinks text to fit the view width, down to the minimum text size
    public static void resizeText(TextView tv, int maxTextSize, int minTextSize) {

        // Start with the maximum text size
        float textSize = maxTextSize;

        Paint p = tv.getPaint();
        int width = tv.getWidth();
        // Before layout the width is 0. Returning here leaves the size untouched, where scale 0
        // would otherwise force the minimum size.
        if (width == 0) return;

        // Set size to max and measure text with this size
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The paint now holds the max size, so this measures at max. Example: width 300, text 400
        // wide gives scale 0.75; max 40 becomes 30px. Empty text measures 0, so scale is infinite
        // and nothing shrinks.
        float scale = width / p.measureText(tv.getText().toString());

        // If text is too large...
        if (scale <= 1f) {
            // ... shrink text by scale
            textSize = Math.max(minTextSize, textSize * scale);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }
}
