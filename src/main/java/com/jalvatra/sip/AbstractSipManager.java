/*
 * Base SIP manager that keeps the registered and registering flags and the last registration
 * status, and fans lifecycle events out to a set of listeners. Subclasses drive it: register()
 * clears the last status and announces the start. The subclass then reports the outcome through
 * onRegistrationResult, which updates the flags, passes listeners both the new and the previous
 * status, and only then stores the new one. open and close are empty here, so the onOpen, onReady,
 * onAccounts and onClose callbacks are fired by subclasses.
 */
package com.jalvatra.sip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.Main;
import unique.packagename.VippieApplication;

public abstract class AbstractSipManager implements ISipManager {

    private static final String TAG = "AbstractSipManager";

    private boolean mRegistered;
    private boolean mRegistractionPending;

    private int mLastRestStatus;

    /**
     * Copy-on-write set: a duplicate registration is ignored, and a listener may register or
     * unregister during a notification loop without a ConcurrentModificationException, since each
     * loop iterates a snapshot.
     */
    private CopyOnWriteArraySet<SipManagerListener> mListeners;

    protected AbstractSipManager() {
        mListeners = new CopyOnWriteArraySet<ISipManager.SipManagerListener>();
    }

    public void registerListener(SipManagerListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(SipManagerListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    public void open(boolean isTriggeredFromPushNotification)
            throws SipManagerException {
    }

    public void close() {

    }

    public boolean isRegistered() {
        return mRegistered;
    }

    protected void setRegistered(boolean registered) {
        mRegistered = registered;
    }

    public boolean isRegistering() {
        return mRegistractionPending;
    }

    protected void setRegistering(boolean registering) {
        mRegistractionPending = registering;
    }

    public abstract ISipMediaManager getMediaManager();

    public int getLastRegistrationStatus(){
        return mLastRestStatus;
    }

    public void register() throws SipManagerException {

        mLastRestStatus = 0;
        for (SipManagerListener l : mListeners) {
            l.onRegistrationStarted(this);
        }
    }

    public void unregister() throws SipManagerException {
        setRegistering(false);
    }

    public void networkChanged() throws SipManagerException {
        setRegistering(false);
    }

    protected void onRegistrationResult(int status, String regstateInfo) {
        Log.d(TAG, String.format(
                "onRegistrationResult: %d |Extra info: %s, last status: %d ",
                status, regstateInfo, mLastRestStatus));

        // schedule an application restart and terminate the process
        if(status == SipStatusCodes.FORBIDDEN){
            Intent mStartActivity = new Intent(VippieApplication.getContext(), Main.class);
            // Request code for the PendingIntent; FLAG_CANCEL_CURRENT cancels any earlier matching
            // one, so repeated FORBIDDEN results leave a single restart scheduled.
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(VippieApplication.getContext(), mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) VippieApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            // An RTC alarm 50 ms from now launches Main, then System.exit ends the process, so for
            // FORBIDDEN nothing below runs and listeners are never notified.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, mPendingIntent);
            System.exit(0);
        }
        setRegistering(false);
        setRegistered(status == SipStatusCodes.OK);

        if (mRegistered) {
            VippieApplication.getSettings().setWasRegistered(true);
        }

        for (SipManagerListener l : mListeners) {
            l.onRegistrationResult(this, status, mLastRestStatus, regstateInfo);
        }
        // Stored after the listener loop, so each listener gets the previous result as lastStatus;
        // e.g. results 408 then 200 deliver (408, prior) and then (200, 408).
        mLastRestStatus = status;

		// networkChanged here only clears the registering flag unless a subclass overrides it; its
		// failure is logged and not rethrown.
		if (status == SipStatusCodes.REQUEST_TIMEOUT) {
			Log.d(TAG, "status 408 restarting transport");
			try {
				networkChanged();
			} catch (SipManagerException ex) {
				Log.e(TAG, "cannot restart transport");
			}
		}
	}

    protected void onRegistrationResult(int status) {
        onRegistrationResult(status, null);
    }

    protected void onOpen() {
        for (SipManagerListener l : mListeners) {
            l.onOpen(this);
        }
    }

    protected void onReady() {
        for (SipManagerListener l : mListeners) {
            l.onReady(this);
        }
    }

    protected void onAccounts() {
        for (SipManagerListener l : mListeners) {
            l.onAccounts(this);
        }
    }

    protected void onClose() {
        // Clears registering before notifying listeners; mRegistered keeps its last value.
        setRegistering(false);
        for (SipManagerListener l : mListeners) {
            l.onClose(this);
        }
    }

}
