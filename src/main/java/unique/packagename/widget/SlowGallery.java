/*
 * Divides the horizontal fling velocity by a configurable number so that a fling scrolls a shorter
 * distance. It can also turn flings off entirely.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SlowGallery extends Gallery {
    /**
     * Divisor presets; 1 leaves the velocity unchanged.
     */
    public static final int GALLERY_DIVIDER_DEFAULT = 1;
    public static final int GALLERY_DIVIDER_SLOW = 4;
    public static final int GALLERY_DIVIDER_VERY_SLOW = 8;

    private int mFlingVelocityDivider = GALLERY_DIVIDER_SLOW;
    private boolean mFlingMoreThanOne = true;

    public SlowGallery(Context context) {
        super(context);
    }

    public SlowGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlowGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFlingMoreThanOne(boolean mFlingMoreThanOne) {
        this.mFlingMoreThanOne = mFlingMoreThanOne;
    }

    /**
     * The divisor must not be zero; float division by zero would make the velocity infinite, or
     * NaN when velocityX is 0.
     */
    public void setFlingVelocityDivider(int mFlingVelocityDivider) {
        this.mFlingVelocityDivider = mFlingVelocityDivider;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean isFlingSuccessful = false;
        if (mFlingMoreThanOne) {
            isFlingSuccessful = super.onFling(e1, e2, velocityX / mFlingVelocityDivider, velocityY);
        }
        return isFlingSuccessful;
    }
}
