package unique.packagename.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import unique.packagename.VippieApplication;

/**
 * Draws the spanned text (action bar titles) in the app's title font, assets/fonts/Roboto-Medium.ttf.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private static final String FONT = "fonts/Roboto-Medium.ttf";
	private static Typeface sTypeface;

	public TypefaceSpan() {
		synchronized (TypefaceSpan.class) {
			if (sTypeface == null) {
				sTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(), FONT);
			}
		}
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	private static void apply(TextPaint paint) {
		paint.setTypeface(sTypeface);
		// needed for the font to be drawn crisply
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
