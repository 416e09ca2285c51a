/*
 * Recognizes platform dial and share intents and holds back intercepted calls until the SIP stack
 * is registered. handleCallInterceptFromIntentIfProvided stores the decoded data URI and posts a
 * message. The handler then either places the call at once or subscribes a SipManagerListener and
 * waits. A registration result, a close, or the post-registration message clears the stored URI
 * and unsubscribes. extractDataFromStartIntent separately copies the action, the data and the SMS
 * body from a launch intent into another intent.
 */
package unique.packagename.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipStatusCodes;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;

public class NativeActionInterceptHelper {

    public static final String KEY_SMS_BODY = "sms_body";
    /**
     * Handler message codes: the first checks registration, the second places the call after
     * registration and then always cleans up.
     */
    private static final int MSG_MAKE_INTERCEPTED_CALL = 7;
    private static final int MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER = 8;

    public static final String[] CALL_INTERCEPT_ACTIONS = new String[] {
            "android.intent.action.CALL_PRIVILEGED",
            "android.intent.action.CALL_DIAL",
            "android.intent.action.CALL",
            "android.intent.action.NEW_OUTGOING_CALL",
            "android.intent.action.DIAL"};

    public static final String[] SMS_INTERCEPT_ACTIONS = new String[] {
            "android.intent.action.SENDTO",
            "android.intent.action.SEND"};

    /**
     * The pending call target; null means nothing is pending, and clean() resets it.
     */
    private String mCallInterceptUri;
    private Context mContext;
    /**
     * The no-argument constructor binds this Handler to the Looper of the thread that creates the
     * helper, so both messages run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what){
        	case MSG_MAKE_INTERCEPTED_CALL: {
        		try {
                    String number = mCallInterceptUri;
                    Log.d("NativeActionInterceptHelper making call registration: " + number);

                    if (number != null) {
                        if (VippieApplication.getSipManager().isRegistered()) {
                            makeInterceptedCall(number);
                        } else {
                           // Not yet registered: the URI stays stored and the listener decides
                           // whether the call goes ahead.
                           waitUntilRegistered();
                        }
                    }

                } catch (Exception e) {
                    Log.w("NativeActionInterceptHelper Error while handling call interception: " + e);
                    clean();
                }
        		break;
        	}

        	case MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER: {
        		try {
                    String number = mCallInterceptUri;
                    Log.d("NativeActionInterceptHelper making call after registration: " + number);

                    // Registration is checked again because it may have been lost between posting
                    // the message and handling it.
                    if (number != null && VippieApplication.getSipManager().isRegistered()) {
                        makeInterceptedCall(number);
                    }
                } catch (Exception e) {
                    Log.w("NativeActionInterceptHelper Error while handling call interception: " + e, e);
                }
                // Runs whether or not the call was made, so each stored URI is used at most once
                // on this path.
                clean();
                break;
        	}
        	}
        }
    };

    private ISipManager.SipManagerListener sipManagerListener = new ISipManager.SipManagerListener() {
        @Override
        public void onRegistrationStarted(ISipManager sipManager) {};
        @Override
        public void onRegistrationResult(ISipManager sipManager,int code, int lastStatus, String regstateInfo) {
            // Proceeds only when code is 200 and lastStatus is not. Every other combination
            // cancels the pending call.
            if (code == SipStatusCodes.OK && lastStatus != SipStatusCodes.OK) {
                scheduleInterceptedCallMakeAfterRegistration();
            } else {
                Log.d("NativeActionInterceptHelper registration failed, intercepted call cancelled");
                clean();
            }
            
        };

		@Override
		public void onReady(ISipManager sipManger) {}

		@Override
		public void onOpen(ISipManager sipManager) {}

		@Override
		public void onClose(ISipManager sipManager) {
			 Log.d("NativeActionInterceptHelper registration failed, intercepted call cancelled");
             clean();
		}

		@Override
		public void onAccounts(ISipManager sipManger) {}
    };
    
    public NativeActionInterceptHelper(Context context){
        mContext = context;
    }

    private void scheduleInterceptedCallMake() {
        handler.sendEmptyMessage(MSG_MAKE_INTERCEPTED_CALL);
    }

    private void scheduleInterceptedCallMakeAfterRegistration() {
        handler.sendEmptyMessage(MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER);
    }

    private void clean() {
        mCallInterceptUri = null;
        unregisterSipManagerListener();
    }

    private void waitUntilRegistered() {
        Log.d("NativeActionInterceptHelper waiting until register");
        // Registering the listener before checking covers a registration that completes before the
        // listener is in place; if both schedule a message, the second finds the URI already null
        // and only cleans up.
        registerSipManagerListener();

        if (VippieApplication.getSipManager().isRegistered()) {
            scheduleInterceptedCallMakeAfterRegistration();
        }
    }

    private void registerSipManagerListener() {
        VippieApplication.getSipManager().registerListener(sipManagerListener);
    }

    private void unregisterSipManagerListener() {
        VippieApplication.getSipManager().unregisterListener(sipManagerListener);
    }

    private void makeInterceptedCall(String number) {
    }

    private void makeGsmCall(String preparedNumber) {
        SipUri sipuri = new SipUri(preparedNumber, "", preparedNumber, "");
        sipuri.setExternal(true);
        
        CallActivity.makeOutgoingSipToGsmCall(mContext,sipuri.buildFormattedUri(), null);
    }

    private void makeVippieCall(String preparedNumber) {
    }

    /**
     * Only call actions that carry a data URI start interception. The URI is percent-decoded, so
     * "tel:%2B123" arrives as "tel:+123".
     */
    public void handleCallInterceptFromIntentIfProvided(Intent intent) {
        String action = intent.getAction();
        Uri uri = intent.getData();

        if (isCallInterceptAction(action) && uri != null) {

            String uriStr = Uri.decode(uri.toString());

            handleCallIntercept(uriStr);
        }
    }


    private void handleCallIntercept(String uri) {
        // A new intercept overwrites any URI still pending, so a call that is waiting for
        // registration will use the latest number.
        mCallInterceptUri = uri;
        scheduleInterceptedCallMake();
    }


    /**
     * Exact, case-sensitive match against the list; a null action returns false.
     */
    public static boolean isCallInterceptAction(String action) {
        boolean result = false;

        if(action != null){
        	for(String interceptAction : CALL_INTERCEPT_ACTIONS){
                if(interceptAction.equals(action)){
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static boolean isSmsInterceptAction(String action) {
        boolean result = false;

        if(action != null) {
            for (String interceptAction : SMS_INTERCEPT_ACTIONS) {
                if (interceptAction.equals(action)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Writes only into targetIntent. Call actions copy the action and data; share actions also
     * copy the SMS body extra when present. An action without a data URI copies nothing and falls
     * through to the log line.
     */
    public static void extractDataFromStartIntent(Intent startIntent, Intent targetIntent) {
        String action = startIntent.getAction();


        // intents relaunched from history are skipped
        if (isStartedFromHistory(startIntent)) {
        	return;
        }
        
        if (isCallInterceptAction(action)) {
            Uri uri = startIntent.getData();

            Log.d(String.format("Start intent Action: %s uri: %s", action, uri != null ? uri.toString() : null));
            if (uri != null) {
                targetIntent.setAction(action);
                targetIntent.setData(uri);
                return;
            }
        }

        if (isSmsInterceptAction(action)) {
            Uri uri = startIntent.getData();
            String body = startIntent.getStringExtra(KEY_SMS_BODY);

            Log.d(String.format("Start intent Action: %s uri: %s body: %b", action, uri != null ? uri.toString() : null, body != null));
            if (uri != null) {
                targetIntent.setAction(action);
                targetIntent.setData(uri);
                if (body != null) {
                    targetIntent.putExtra(KEY_SMS_BODY, body);
                }
                return;
            }
        }
        
        Log.i("NativeActionInterceptHelper: obtained action: " + action);
    }

	/**
	 * True when the system relaunched the task from the recent-apps list, which replays the
	 * original launch intent.
	 */
	private static boolean isStartedFromHistory(Intent startIntent) {
		return (startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
	}
}
