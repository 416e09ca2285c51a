/*
 * Handles the actions of incoming-call notification buttons on the IntentService worker thread.
 * Each intent carries a SESSION_ID extra used to find the call's Session in CallManager. The
 * action then declines the call and clears the call notification, opens the full incoming-call
 * screen, or answers the call. Answering first derives the caller's number from the session's
 * Remote address and looks up a contact id, storing both in fields that feed the extras of the
 * launched in-call activity.
 */
package com.norvilia.yungo.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import com.norvilia.yungo.YungoApp;
import com.norvilia.yungo.data.Permissions;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.utils.sip.CallManager;
import com.norvilia.yungo.utils.sip.Ring;
import com.norvilia.yungo.utils.sip.Session;
import com.norvilia.yungo.view.incomingCall.IncomingActivity;
import com.norvilia.yungo.view.incomingCall.IncomingCallActivity;
import com.portsip.PortSipSdk;

import java.util.Objects;

public class NotificationIntentService extends IntentService {

    /**
     * Intent actions matched by the switch in onHandleIntent.
     */
    public static final String KEY_DECLINE = "decline";
    public static final String KEY_ACCEPT = "accept";
    public static final String KEY_WHOLE_VIEW = "whole_view";
    public static final String KEY_ANSWER_CALL = "answer_call";

    private Session currentLine;
    private YungoApp application;
    private String mContactNumber;
    /**
     * Contact row id of the caller; 0 when no contact matches or contacts cannot be read.
     */
    private int mContactId = 0;


    public NotificationIntentService() {
        super("notificationIntentService");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        application = ((YungoApp) getApplication());
        // A missing extra yields Session.INVALID_SESSION_ID.
        long sessionID = intent.getLongExtra("SESSION_ID", Session.INVALID_SESSION_ID);
        Session mSession = CallManager.Instance().findSessionBySessionID(sessionID);
        currentLine = CallManager.Instance().findSessionBySessionID(sessionID);
        // An intent without an action throws here instead of silently doing nothing.
        switch (Objects.requireNonNull(intent.getAction())) {
            case KEY_DECLINE:
                hangUp(application.getPortSipEngine(), mSession);
                cancelNotification(PortSipService.NOTIFICATION_ID);
                break;

            case KEY_WHOLE_VIEW:
                // The activity start is posted to the main looper rather than made from the worker
                // thread that runs onHandleIntent.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    Intent incomingIntent = new Intent(this, IncomingActivity.class);
                    incomingIntent.putExtra("incomingSession", sessionID);
                    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                    incomingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(incomingIntent);

                });

                break;

            case KEY_ACCEPT:
                try {
                    // Keeps the text between the first four characters and the last "@":
                    // "sip:1234@host" gives "1234". If Remote is null, mContactNumber stays
                    // null.
                    mContactNumber = null;
                    int index = mSession.Remote.lastIndexOf("@");
                    mContactNumber = mSession.Remote.substring(4, index);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Without a number or contact permission, ID 0 stands for no matching contact.
                if (mContactNumber != null && Permissions.getContactPermission(getBaseContext())) {
                    // Called for its side effect of setting mContactId; the returned boolean is
                    // not used.
                    contactExists(getApplicationContext(), mContactNumber);
                } else {
                    mContactId = 0;
                }
                Log.e("GURU", "KEY_ANSWER_CALL INIT");
                // Only a session that is still ringing in gets answered; any other state returns
                // before ringing stops or a screen opens.
                if (currentLine.state != Session.CALL_STATE_FLAG.INCOMING) {
                    return;
                }
                Ring.getInstance(this).stopRingTone();
                // The state is marked CONNECTED before answerCall, so a repeated accept for the
                // same session hits the check above and returns.
                currentLine.state = Session.CALL_STATE_FLAG.CONNECTED;
                application.getPortSipEngine().answerCall(sessionID, false);
                Intent sessionIntent = new Intent(this, IncomingCallActivity.class);
                sessionIntent.putExtra("extra_destination_number", mContactNumber);
                sessionIntent.putExtra("extra_destination_id", mContactId);
                sessionIntent.putExtra("incomingSession", sessionID);
                sessionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(sessionIntent);

                break;

            default:
                break;
        }


    }

    /**
     * Queries the PhoneLookup filter for the URI-encoded number and stores the first matching
     * row's _ID in mContactId, or 0 when nothing matches. The cursor is closed in finally.
     */
    private boolean contactExists(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI};
        Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                mContactId = cur.getInt(cur.getColumnIndex(ContactsContract.PhoneLookup._ID));
                return true;
            }
            mContactId = 0;
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }

    /**
     * Stops ringing and clears the in-call flag, then ends the call according to its state. An
     * incoming call is rejected with SIP 486 Busy Here, a trying or connected one is hung up, and
     * any other state gets no SIP request. The session is then reset.
     */
    private void hangUp(PortSipSdk portSipEngine, Session _currentLine) {
        Ring.getInstance(this).stop();
        SharedPreferencesHelper.setInCall(false);
        switch (_currentLine.state) {
            case INCOMING: {
                portSipEngine.rejectCall(_currentLine.SessionID, 486);
                break;
            }
            case TRYING:
                portSipEngine.hangUp(_currentLine.SessionID);
                break;
            case CONNECTED:
                portSipEngine.hangUp(_currentLine.SessionID);
                break;
        }
        _currentLine.Reset();
    }


    /**
     * Removes the notification with the given id. stopForeground(true) also removes any
     * notification tied to this service's foreground state.
     */
    public void cancelNotification(int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) getSystemService(ns);
        nMgr.cancel(notifyId);
        stopForeground(true);
    }
}
