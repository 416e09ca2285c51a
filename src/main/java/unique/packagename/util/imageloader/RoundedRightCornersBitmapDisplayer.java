/*
 * Plugs into Universal Image Loader as a BitmapDisplayer: each display call wraps the loaded
 * bitmap in a new drawable, which paints it through a BitmapShader along a rounded path. The
 * shader matrix and the path are rebuilt in onBoundsChange, so the bitmap is stretched to the
 * bounds without keeping its aspect ratio, and nothing is drawn until bounds are set.
 */
package unique.packagename.util.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the image with its two right corners rounded (the left ones stay square), as in a message
 * bubble on the right.
 */
public class RoundedRightCornersBitmapDisplayer implements BitmapDisplayer {

	/**
	 * Pixel radius for both right corners; the same value serves as the x and y radius, so those
	 * corners are circular arcs.
	 */
	private final int mCornerRadius;

	public RoundedRightCornersBitmapDisplayer(int cornerRadiusPixels) {
		mCornerRadius = cornerRadiusPixels;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		imageAware.setImageDrawable(new RoundedRightCornersDrawable(bitmap, mCornerRadius));
	}

	static class RoundedRightCornersDrawable extends Drawable {
		private final float mRadius;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final BitmapShader mShader;
		private final RectF mBitmapRect;
		private final Path mPath = new Path();

		RoundedRightCornersDrawable(Bitmap bitmap, int radius) {
			mRadius = radius;
			// CLAMP would repeat edge pixels beyond the bitmap, but the matrix set in
			// onBoundsChange maps the bitmap exactly onto the bounds, so none show.
			mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			mBitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			mPaint.setShader(mShader);
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			RectF rect = new RectF(bounds);
			android.graphics.Matrix matrix = new android.graphics.Matrix();
			// FILL scales x and y separately; for example, a 100x50 bitmap in 200x200 bounds is
			// stretched 2 times wide and 4 times tall.
			matrix.setRectToRect(mBitmapRect, rect, android.graphics.Matrix.ScaleToFit.FILL);
			mShader.setLocalMatrix(matrix);
			float r = mRadius;
			// top-left, top-right, bottom-right, bottom-left (x, y pairs)
			mPath.reset();
			mPath.addRoundRect(rect, new float[] {0, 0, r, r, r, r, 0, 0}, Path.Direction.CW);
		}

		@Override
		public void draw(Canvas canvas) {
			// Only the area inside the rounded path is painted; the rest of the canvas is left as
			// it was.
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public int getOpacity() {
			// Translucent, because the rounded corners leave transparent pixels even when the
			// bitmap itself is opaque.
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
			mPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			mPaint.setColorFilter(cf);
		}
	}
}
