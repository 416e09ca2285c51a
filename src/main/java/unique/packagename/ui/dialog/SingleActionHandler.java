package unique.packagename.ui.dialog;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Handler for handling the fast double clicks:
 * allows one action per view id within the repeat delay.
 */
public class SingleActionHandler {
    /**
     * Taps on the same id within 500 ms are refused: taps at 0 and 300 ms allow one, at 600 ms
     * another.
     */
    private static final int BUTTON_PRESS_REPEAT_DELAY = 500;
    private Handler mHandler = new Handler();

    public boolean canPerform(int viewId) {
        if (mHandler.hasMessages(viewId)) {
            return false;
        }

        perform(viewId);
        return true;
    }

    private void perform(int viewId){
        // A pending message with what = viewId marks the id as busy until it is delivered.
        Message msg = mHandler.obtainMessage(viewId);
        mHandler.sendMessageDelayed(msg, getRepeatDelay());
    }

    protected int getRepeatDelay() {
        return BUTTON_PRESS_REPEAT_DELAY;
    }

    public boolean canPerform(View view) {
        int viewId = view.getId();
        return canPerform(viewId);
    }
}
