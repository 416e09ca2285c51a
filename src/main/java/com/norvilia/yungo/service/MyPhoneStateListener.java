/*
 * Turns the device's telephony call state into OnHoldEventBus events on the default EventBus:
 * off-hook posts true and idle posts false.
 */
package com.norvilia.yungo.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.greenrobot.eventbus.EventBus;

public class MyPhoneStateListener extends PhoneStateListener {

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // RINGING has no case, so a ringing call posts nothing; only going off-hook marks hold.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                /*Call Idle*/
                EventBus.getDefault().post(new OnHoldEventBus(false));
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                /*Call off-hook*/
                EventBus.getDefault().post(new OnHoldEventBus(true));
                break;
        }

    }

}
