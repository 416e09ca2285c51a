package unique.packagename.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Unit conversion, drawables and the soft keyboard.
 */
public class UIHelper {

	/**
	 * @return the pixels of dp density-independent pixels on this screen (rounded)
	 */
	public static int getDpAsPx(Context context, int dp) {
		return getDpAsPx(context, (float) dp);
	}

	public static int getDpAsPx(Context context, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * The drawable in the context's theme where the platform has themed drawables.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable getDrawableProperWay(Context context, int drawableRes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return context.getResources().getDrawable(drawableRes, context.getTheme());
		}
		return context.getResources().getDrawable(drawableRes);
	}

	public static void showKeyboardForView(EditText view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
