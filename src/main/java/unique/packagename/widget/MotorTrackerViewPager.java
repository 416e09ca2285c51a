/*
 * While paging is off, both touch hooks refuse every event, so touches reach the children and the
 * pager never starts a drag.
 */
package unique.packagename.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off; pages then change only through setCurrentItem.
 */
public class MotorTrackerViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public MotorTrackerViewPager(Context context) {
        super(context);
    }

    public MotorTrackerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && skips the super call while paging is off, so ViewPager sees no part of the
        // gesture.
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onTouchEvent(ev);
    }
}
