/*
 * Turns a photo into a shape-masked copy with an overlay on top, as a Universal Image Loader
 * BitmapProcessor. process stretches a mask drawable to the photo's size in a new ARGB_8888 bitmap
 * and paints the photo over it with SRC_IN. It then draws the overlay bitmap from getBitmapHert on
 * top and returns the new bitmap.
 */
package unique.packagename.util.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import unique.packagename.R;

public class HeartBitmapProcessor implements BitmapProcessor {

	private Context context;

	public HeartBitmapProcessor(Context context) {
		this.context = context;
	}

	@Override
	public Bitmap process(Bitmap bitmapPhoto) {
		int maskResId = R.drawable.ic_select_picture_contact_mask;
		Bitmap result = Bitmap.createBitmap(bitmapPhoto.getWidth(),
				bitmapPhoto.getHeight(), Bitmap.Config.ARGB_8888);
		Drawable drawable = context.getResources().getDrawable(maskResId);
		drawable.setBounds(0, 0, bitmapPhoto.getWidth(), bitmapPhoto.getHeight());
		Canvas canvas = new Canvas(result);
		// The mask must be drawn first: with SRC_IN the photo drawn next keeps pixels only where
		// this mask already has alpha, so transparent mask areas stay transparent.
		drawable.draw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Rect rect = new Rect(0, 0, bitmapPhoto.getWidth(), bitmapPhoto.getHeight());
		canvas.drawBitmap(bitmapPhoto, rect, rect, paint);
		Bitmap heartBitmap = getBitmapHert(context, bitmapPhoto.getWidth(), bitmapPhoto.getHeight());
		// A fresh Paint uses the default SRC_OVER mode, so the overlay is laid over the masked
		// photo rather than clipped by it.
		canvas.drawBitmap(heartBitmap, rect, rect, new Paint());
		return result;
	}

	/**
	 * Rasterises the overlay drawable at exactly the photo's size, so it can share the same source
	 * and destination rectangle when drawn in process.
	 */
	private Bitmap getBitmapHert(Context context, int widthPixels, int heightPixels) {
		Drawable drawableHeart = context.getResources().getDrawable(R.drawable.ic_select_picture_contact_frame);
		final Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mutableBitmap);
		drawableHeart.setBounds(0, 0, widthPixels, heightPixels);
		drawableHeart.draw(canvas);
		return mutableBitmap;
	}
}
