/*
 * Shows a message's delivery status as an icon. All status drawables are loaded once in init.
 * readyView then maps the status code, the failure reason and the read-receipt flag to one of
 * them.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import unique.packagename.R;

public class SendingProgressImageView extends ImageView {

    /**
     * The resource must inflate to an AnimationDrawable, or the cast in init throws
     * ClassCastException.
     */
    private AnimationDrawable progress;
    private Drawable sent;
    private Drawable delivered;
    private Drawable read;
    private Drawable undelivered;

    public SendingProgressImageView(Context context) {
        super(context);
        init();
    }

    public SendingProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SendingProgressImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        progress = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.anim_sending_progress);
        sent = getContext().getResources().getDrawable(R.drawable.sent);
        delivered = getContext().getResources().getDrawable(R.drawable.delivered);
        read = getContext().getResources().getDrawable(R.drawable.read);
        undelivered = getContext().getResources().getDrawable(R.drawable.undelivered);

    }

    /**
     * Any non-empty reason shows the undelivered icon, whatever the status. Statuses -2 and 1 both
     * show the sent icon. Status 3 shows the read icon only when isReadEnabled is true and the
     * delivered icon otherwise. Any other status leaves the current image unchanged.
     */
    public void readyView(int status, String strReason, boolean isReadEnabled) {
        if (TextUtils.isEmpty(strReason)) {
            switch (status) {

                case -2: {
                    onSent();
                    break;
                }
                case 0:
                    onProgress();
                    break;
                case 1: {
                    onSent();
                    break;
                }

                case 2:
                    onDelivered();
                    break;

                case 3: {
                    if (isReadEnabled) {
                        onDisplayed();
                    } else {
                        onDelivered();
                    }
                    break;
                }
            }

        } else {
            onUndelivered();
        }
    }

    private void onProgress() {
        setImageDrawable(progress);
        // An AnimationDrawable does not run by itself after it is set, so start is needed for the
        // frames to advance.
        progress.start();
    }

    private void onDelivered() {
        setImageDrawable(delivered);
    }

    private void onSent() {
        setImageDrawable(sent);
    }

    private void onDisplayed() {
        setImageDrawable(read);
    }

    private void onUndelivered() {
        setImageDrawable(undelivered);
    }
}
