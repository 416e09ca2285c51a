/*
 * Supplies the arrow frames for an indicator animation built on SendingIndicator. Each constructor
 * sets the inherited update delays to 700 and 1000. updateImageResourceForState decodes one of
 * three arrow drawables for the current mState. When a positive rotation is set, it also turns the
 * frame by that many degrees.
 */
package unique.packagename.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;

import unique.packagename.R;

/**
 * Images holder for incoming arrows animations
 */
public class AnsweringArrow extends SendingIndicator
{
	public static final int UPDATE_DELAY_ARROW = 700;

	private int mRotation = 0;

	public AnsweringArrow(Context context)
	{
		super(context);

		mUpdateDelay = UPDATE_DELAY_ARROW;
		mUpdateDelayLonger = 1000;
	}

	public AnsweringArrow(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mUpdateDelay = UPDATE_DELAY_ARROW;
		mUpdateDelayLonger = 1000;
	}

	public AnsweringArrow(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		mUpdateDelay = UPDATE_DELAY_ARROW;
		mUpdateDelayLonger = 1000;
	}

	
	/**
	 * States 1, 2 and 3 map to arrows 1, 2 and 3; any other state, including 0, falls back to the
	 * third arrow.
	 */
	protected void updateImageResourceForState()
	{
		Resources res = mContext.getResources();

		switch (mState) 
		{
			case 1:
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_1);
				break;

			case 2:
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_2);
				break;

			case 3:
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_3);
				break;
				
			default:
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_3);
				break;
		}

		// Only positive angles rotate the frame; zero or a negative value keeps the decoded bitmap
		// as it is.
		if ( mRotation > 0 )
		{
			rotate();
		}
	}

	private void rotate()
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(mRotation);
		// Builds a new filtered bitmap whose bounds follow the rotation: a 40x20 image turned by
		// 90 degrees becomes 20x40.
		mImageHolder = Bitmap.createBitmap(mImageHolder, 0, 0, mImageHolder.getWidth(), mImageHolder.getHeight(), matrix, true);
	}

	/**
	 * Applies from the next updateImageResourceForState call, not to the image already held.
	 */
	public void setRotation(int rotation)
	{
		mRotation = rotation;
	}
}
