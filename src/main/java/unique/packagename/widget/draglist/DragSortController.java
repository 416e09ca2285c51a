package unique.packagename.widget.draglist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Starts, moves and ends the drags of a DragSortListView from its touches; set it both as the
 * list's FloatViewManager and touch listener. A drag starts on a touch of a row's drag handle
 * (the row's view with dragHandleId, or the whole row when it is 0); subclasses may narrow that in
 * startDragPosition. The float view is a snapshot of the row.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    public static final int MISS = -1;

    private final DragSortListView mDslv;
    private int mDragHandleId;
    private final Rect mTempRect = new Rect();

    /**
     * dragInitMode and removeMode are kept for the callers' signature: drags start on the down
     * event and rows are never removed by a gesture.
     */
    public DragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode, int removeMode) {
        mDslv = dslv;
        mDragHandleId = dragHandleId;
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    /** Rows are never removed by a gesture, so there is nothing to enable. */
    public void setRemoveEnabled(boolean enabled) {
    }

    /**
     * The list position whose drag handle is under the touch, or MISS.
     */
    public int dragHandleHitPosition(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = mDslv.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return MISS;
        }
        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        if (row == null) {
            return MISS;
        }
        View handle = mDragHandleId == 0 ? row : row.findViewById(mDragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return MISS;
        }
        handle.getDrawingRect(mTempRect);
        mDslv.offsetDescendantRectToMyCoords(handle, mTempRect);
        return mTempRect.contains(x, y) ? position : MISS;
    }

    public int startDragPosition(MotionEvent ev) {
        return dragHandleHitPosition(ev);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mDslv.isDragging()) {
                    return true;
                }
                int position = startDragPosition(ev);
                return position != MISS && mDslv.startDrag(position, (int) ev.getY());
            case MotionEvent.ACTION_MOVE:
                if (mDslv.isDragging()) {
                    mDslv.moveFloatView((int) ev.getY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDslv.isDragging()) {
                    mDslv.stopDrag(ev.getActionMasked() == MotionEvent.ACTION_CANCEL);
                    return true;
                }
                return false;
            default:
                return mDslv.isDragging();
        }
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        ImageView floatView = new ImageView(mDslv.getContext());
        floatView.setImageBitmap(bitmap);
        floatView.setAlpha(0.8f);
        return floatView;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        if (floatView instanceof ImageView) {
            ((ImageView) floatView).setImageDrawable(null);
        }
    }
}
