/*
 * Holds off handling an ACTION_SEND or ACTION_SEND_MULTIPLE intent until the SIP manager is
 * registered. handleShareFromIntentIfProvided creates a progress dialog and posts
 * MSG_SHARE_ATTACHMENT. If already registered, the handler calls the listener's onRegistered at
 * once; otherwise it shows the dialog and subscribes to registration results, reposting the
 * message when registration succeeds. After onRegistered, or on any exception, clean drops the
 * subscription and closes the dialog. extractDataFromStartIntent separately copies the shared
 * payload to another intent.
 */
package unique.packagename.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipStatusCodes;
import com.jalvatra.util.Log;

import java.util.ArrayList;

import unique.packagename.VippieApplication;

public class ShareActionHelper {

    private static final int MSG_SHARE_ATTACHMENT = 9;
    ProgressDialog progressDialog;
    private Context mContext;

    public ShareActionHelper(Context context, IShareActionHelper listener) {
        mListener = listener;
        mContext = context;
    }

    public interface IShareActionHelper {
        void onRegistered();
    }

    private IShareActionHelper mListener;

    private void scheduleShareAttachmentAfterRegistration() {
        handler.sendEmptyMessage(MSG_SHARE_ATTACHMENT);
    }

    /**
     * Bound to the constructing thread's looper, so the dialog and onRegistered run there; SIP
     * callbacks only post to it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHARE_ATTACHMENT:
                    try {
                        Log.d("ShareActionHelper handle attachment");
                        if (VippieApplication.getSipManager().isRegistered()) {
                            Log.d("ShareActionHelper: register and ready to go!");
                            // progressDialog is created only in handleShareFromIntentIfProvided,
                            // which must run before this message is first sent.
                            progressDialog.dismiss();
                            mListener.onRegistered();
                            clean();
                        } else {
                            progressDialog.show();
                            waitUntilRegistered();
                        }
                    } catch (Exception e) {
                        Log.w("ShareActionHelper Error while handling attachment: ", e);
                        clean();
                    }

                    break;
            }
        }
    };

    private ISipManager.SipManagerListener sipManagerListener = new ISipManager.SipManagerListener() {
        @Override
        public void onRegistrationStarted(ISipManager sipManger) {
            /* void */ }

        @Override
        public void onRegistrationResult(ISipManager sipManger, int result, int lastRegistrationResult, String errReason) {

            // Only a change from a non-OK result to OK reposts, so a repeated OK while already
            // registered does not trigger a second share.
            if (result == SipStatusCodes.OK && lastRegistrationResult != SipStatusCodes.OK) {
                ShareActionHelper.this.scheduleShareAttachmentAfterRegistration();
            } else {
                // Failed or repeated results leave the dialog up and the listener subscribed,
                // waiting for the next result.
                Log.d("ShareActionHelper: shareMessage failed");
            }
        }

        @Override
        public void onClose(ISipManager sipManger) {
            /* void */ }

        @Override
        public void onOpen(ISipManager sipManger) {
            /* void */ }

        @Override
        public void onReady(ISipManager sipManger) {
            /* void */ }

        @Override
        public void onAccounts(ISipManager sipManger) {
            /* void */ }

    };

    private void clean() {
        unregisterSipManagerListener();

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public void handleShareFromIntentIfProvided(Intent intent) {

        if (ShareActionHelper.isActionShareForIntent(intent)) {
            Log.d("ShareActionHelper: handleShareFromIntentIfProvided");

            progressDialog = new ProgressDialog(mContext);
            progressDialog.setTitle("Waiting for registration");

            // do the action!
            scheduleShareAttachmentAfterRegistration();
        }
    }

    /**
     * Returns true only for the two share actions; a null action gives false because equals is
     * called on the constant.
     */
    public static boolean isActionShareForIntent(Intent intent) {
        final String action = intent.getAction();
        final String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return true;
        } else {
            return false;
        }
    }

    private void waitUntilRegistered() {
        Log.d("ShareActionHelper waiting until register");
        registerSipManagerListener();

        // Checking again after subscribing covers registration finishing between the handler's
        // check and registerListener, which would otherwise produce no further result.
        if (VippieApplication.getSipManager().isRegistered()) {
            scheduleShareAttachmentAfterRegistration();
        }
    }

    private void registerSipManagerListener() {
        VippieApplication.getSipManager().registerListener(sipManagerListener);
    }


    private void unregisterSipManagerListener() {
        VippieApplication.getSipManager().unregisterListener(sipManagerListener);
    }


    /**
     * Copies the shared stream or text, the type and the action from the start intent to the target intent.
     *
     * @param startIntent
     * @param targetIntent
     */
    public static void extractDataFromStartIntent(Intent startIntent, Intent targetIntent) {
        String action = startIntent.getAction();

        if (action != null) {
            if (action.equals(Intent.ACTION_SEND)) {
                // For a single share the stream Uri is copied even when null, and the text is
                // copied only when there is no stream.
                final Uri uri = startIntent.getParcelableExtra(Intent.EXTRA_STREAM);

                targetIntent.putExtra(Intent.EXTRA_STREAM, uri);
                Log.d("ShareActionHelper: uri: " + uri);
                if (uri == null) {
                    String string = startIntent.getExtras().getString(Intent.EXTRA_TEXT);
                    targetIntent.putExtra(Intent.EXTRA_TEXT, string);

                    Log.d("ShareActionHelper: string: " + string);
                }

            } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                // For a multiple share only the stream list is copied, not EXTRA_TEXT.
                ArrayList<Uri> uris = startIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                targetIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
        }

        // Type and action are copied whatever the action, so a null action clears the target's
        // action.
        targetIntent.setType(startIntent.getType());
        targetIntent.setAction(action);
    }
}
