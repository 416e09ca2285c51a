/*
 * Runs the same three-state timed cycle as SendingIndicator and changes only which bitmap is shown
 * for each state, using the recording animation frames.
 */
package unique.packagename.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import unique.packagename.R;

public class RecordingIndicator extends SendingIndicator {

	public RecordingIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RecordingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordingIndicator(Context context) {
		super(context);
	}

	@Override
	protected void updateImageResourceForState() {
		Resources res = mContext.getResources();
		switch (mState) {
		case 1:
			mImageHolder = BitmapFactory.decodeResource(res, R.drawable.animation_rec_1);
			break;
		case 2:
			mImageHolder = BitmapFactory.decodeResource(res, R.drawable.animation_rec_2);
			break;
		case 3:
			mImageHolder = BitmapFactory.decodeResource(res, R.drawable.animation_rec_3);
			break;
		default:
			mImageHolder = BitmapFactory.decodeResource(res, R.drawable.animation_rec_1);
			break;
		}
	}

}
