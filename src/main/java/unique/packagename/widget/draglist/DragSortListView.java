package unique.packagename.widget.draglist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. A FloatViewManager (usually a
 * DragSortController, also set as the touch listener) decides where a drag starts and supplies the
 * image that follows the finger; on release the DropListener (the adapter, when it implements it)
 * hears drop(from, to).
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private FloatViewManager mFloatViewManager;
    private DropListener mDropListener;

    private View mFloatView;
    private View mHiddenRow;
    private int mFloatPos = INVALID_POSITION;
    private int mFloatTop;
    private int mTouchOffset;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        mFloatViewManager = manager;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof DropListener) {
            setDropListener((DropListener) adapter);
        }
    }

    public boolean isDragging() {
        return mFloatView != null;
    }

    /**
     * Lifts the row at position under the finger at y. Returns false when the row is not on
     * screen or no float view was made.
     */
    public boolean startDrag(int position, int y) {
        if (isDragging() || mFloatViewManager == null) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        View floatView = mFloatViewManager.onCreateFloatView(position);
        if (floatView == null) {
            return false;
        }
        floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        floatView.layout(0, 0, row.getWidth(), row.getHeight());
        mFloatView = floatView;
        mFloatPos = position;
        mTouchOffset = y - row.getTop();
        mFloatTop = row.getTop();
        mHiddenRow = row;
        row.setVisibility(INVISIBLE);
        invalidate();
        return true;
    }

    public void moveFloatView(int y) {
        if (isDragging()) {
            mFloatTop = y - mTouchOffset;
            invalidate();
        }
    }

    /**
     * Drops the row where the middle of the float view is; with cancel the order stays.
     */
    public void stopDrag(boolean cancel) {
        if (!isDragging()) {
            return;
        }
        int from = mFloatPos;
        int to = positionAt(mFloatTop + mFloatView.getHeight() / 2);
        mFloatViewManager.onDestroyFloatView(mFloatView);
        mFloatView = null;
        mFloatPos = INVALID_POSITION;
        if (mHiddenRow != null) {
            mHiddenRow.setVisibility(VISIBLE);
            mHiddenRow = null;
        }
        invalidate();
        if (!cancel && mDropListener != null && to != INVALID_POSITION) {
            mDropListener.drop(from, to);
        }
    }

    private int positionAt(int y) {
        int count = getCount();
        if (count == 0) {
            return INVALID_POSITION;
        }
        int pos = pointToPosition(getWidth() / 2, y);
        if (pos != INVALID_POSITION) {
            return pos;
        }
        View first = getChildAt(0);
        if (first != null && y < first.getTop()) {
            return getFirstVisiblePosition();
        }
        return Math.min(getLastVisiblePosition(), count - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // the controller sees the down first, so a touch on a row's drag handle starts a drag
        // even when a child of the row (a checkbox) would take it
        if (mFloatViewManager instanceof OnTouchListener
                && ((OnTouchListener) mFloatViewManager).onTouch(this, ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatView != null) {
            canvas.save();
            canvas.translate(0, mFloatTop);
            mFloatView.draw(canvas);
            canvas.restore();
        }
    }
}
