/*
 * Shows a three-frame animated indicator driven by delayed Handler messages. start() decodes the
 * bitmap for the current state and calls tick. tick advances the state 1→2→3→1, schedules the next
 * tick, decodes the new frame and invalidates. The single pending message works as the "running"
 * flag. stop removes that message and is called on restart, on detach and when the view is hidden.
 * Subclasses change only the frames, by overriding updateImageResourceForState.
 */
package unique.packagename.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import unique.packagename.R;

public class SendingIndicator extends ImageView {
    /**
     * Delay in milliseconds between frames.
     */
    public static final int UPDATE_DELAY_DEFAULT = 1000;

    private static final int UPDATE_MSG_ID = 1;

    protected Context mContext;
    protected Bitmap mImageHolder;
    protected int mUpdateDelay = UPDATE_DELAY_DEFAULT;
    /**
     * Used only for the wait after the cycle wraps back to state 1, so frame 1 stays on screen for
     * this long. No setter is shown, so it stays at the default unless a subclass changes it.
     */
    protected int mUpdateDelayLonger = UPDATE_DELAY_DEFAULT;
    protected int mState = 1;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the view, so tick
     * runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_MSG_ID:
                    tick();
                    break;
                default:
                    break;
            }
        }
    };

    public SendingIndicator(Context context) {
        super(context);
        mContext = context;
        // The first frame is decoded during construction so onDraw has a bitmap before start is
        // ever called.
        updateImageResourceForState();
    }

    public SendingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        updateImageResourceForState();
    }

    public SendingIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        updateImageResourceForState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            // The bitmap is drawn at the top-left before super.onDraw, so any drawable set on the
            // ImageView itself is painted over it.
            canvas.drawBitmap(mImageHolder, 0, 0, null);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending tick so the timer does not keep firing for a view that is no longer
        // attached.
        stop();
        super.onDetachedFromWindow();
    }

    /**
     * The pending message has to be removed first; otherwise start would see the animation as
     * running and skip the reset to state 1.
     */
    public void restart() {
        stop();
        mState = 1;
        start();
    }

    public void start() {
        // The guard stops a second chain of delayed messages from starting. Because tick advances
        // straight away, starting from state 1 shows frame 2 at once, then frame 3 after
        // mUpdateDelay, then frame 1, which holds for mUpdateDelayLonger.
        if (!isRunning()) {
            updateImageResourceForState();
            tick();
        }
    }

    public void stop() {
        if (mHandler != null) {
            mHandler.removeMessages(UPDATE_MSG_ID);
        }
    }

    private boolean isRunning() {
        return mHandler.hasMessages(UPDATE_MSG_ID);
    }

    protected void updateImageResourceForState() {
        Resources res = mContext.getResources();
        switch (mState) {
            case 1:
                mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_sending1);
                break;
            case 2:
                mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_sending2);
                break;
            case 3:
                mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_sending3);
                break;
            default:
                mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_sending1);
                break;
        }
    }

    /**
     * A state outside 1 to 3 schedules nothing, so the animation stops; the current frame is still
     * redecoded and redrawn.
     */
    private void tick() {
        switch (mState) {
            case 1:
                mState = 2;
                scheduleUpdate(mUpdateDelay);
                break;
            case 2:
                mState = 3;
                scheduleUpdate(mUpdateDelay);
                break;
            case 3:
                mState = 1;
                scheduleUpdate(mUpdateDelayLonger);
                break;
            default:
                break;
        }
        updateImageResourceForState();
        invalidate();
    }

    /**
     * The new delay applies from the next scheduled tick, and the wrap-around delay in
     * mUpdateDelayLonger is not changed.
     */
    public void setUpdateDelay(int updateDelay) {
        mUpdateDelay = updateDelay;
    }

    private void scheduleUpdate(int delayMs) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(UPDATE_MSG_ID);
            mHandler.sendMessageDelayed(msg, delayMs);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Hiding the view stops the animation, but making it visible again does not restart it;
        // start must be called.
        if (visibility != View.VISIBLE) {
            stop();
        }
        super.setVisibility(visibility);
    }
}
