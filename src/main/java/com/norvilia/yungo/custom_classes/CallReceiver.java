package com.norvilia.yungo.custom_classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Follows the phone's call state from the PHONE_STATE and NEW_OUTGOING_CALL broadcasts and calls
 * the hooks for incoming calls: started when it rings, ended when an answered incoming call hangs
 * up, missed when it stops ringing unanswered. Outgoing calls only keep their number.
 */
public abstract class CallReceiver extends BroadcastReceiver {

    private int lastState = TelephonyManager.CALL_STATE_IDLE;
    private Date callStartTime;
    private boolean isIncoming;
    private String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(extraState)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraState)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        }
        onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
    }

    private void onCallStateChanged(Context context, int state, String number) {
        if (state == lastState) {
            // Android sends each state twice, the number only in one of them.
            if (number != null) {
                savedNumber = number;
            }
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off hook without ringing first is an outgoing call.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        lastState = state;
    }

    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
    }

    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    protected void onMissedCall(Context ctx, String number, Date start) {
    }
}
