/*
 * Shows and hides one cancelable "please wait" dialog for an activity, posting every request to a
 * Handler so dialog work runs on that handler's thread. dismissProgressDialog schedules
 * MSG_HIDE_PROGRESSBAR after HIDE_PROGRESSBAR_DELAY ms, and showProgressDialog removes that
 * pending message. Example: a dismiss at t=0 and a show at t=400 ms keep the same dialog up with
 * no flicker; with no show, it closes near t=1000 ms. forceDismissProgressDialog hides at once.
 */
package unique.packagename.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class ProgressDialogHelper {

    Activity mActivity;

    ProgressDialog mProgressDialog;

    public ProgressDialogHelper(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * A Handler built without a looper binds to the constructing thread's looper, so this helper
     * should be created on the main thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_HIDE_PROGRESSBAR:
                    // forceDismissProgressDialog posts again, so the hide runs one queue turn
                    // after this message.
                    forceDismissProgressDialog();
                    break;
            }
        }
    };

    public static final int MSG_HIDE_PROGRESSBAR = 0;
    public static final int HIDE_PROGRESSBAR_DELAY = 1000;

    public synchronized void showProgressDialog(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mActivity.isFinishing()) {
                    // activity is closing, nothing to show
                } else if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                    Log.d("xxx mProgressDialog show");
                    mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.please_wait));
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.setCanceledOnTouchOutside(true);
                }

                mHandler.removeMessages(MSG_HIDE_PROGRESSBAR);
            }
        });

    }

    public synchronized void dismissProgressDialog(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                mHandler.removeMessages(MSG_HIDE_PROGRESSBAR);
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESSBAR, HIDE_PROGRESSBAR_DELAY);
            }
        });

    }

    public synchronized void forceDismissProgressDialog(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mHandler.removeMessages(MSG_HIDE_PROGRESSBAR);
                    Log.d("xxx mProgressDialog shuting down");
                    try {
                        mProgressDialog.dismiss();
                    } catch (Exception e) {
                        Log.w("Dupnelo cos w dissmiss", e);
                    }

                }
            }
        });

    }

}
