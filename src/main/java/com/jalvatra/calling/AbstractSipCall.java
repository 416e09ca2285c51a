/*
 * Holds the state shared by every call: its id, type, URI, call state, hold flag, video flags,
 * timestamps and byte counters. It reports state changes, remote video offers and sent DTMF to one
 * optional listener. Subclasses carry out make, accept, end, transfer, reinvite and sendInfo
 * against SipService. They drive the call state through setState, which stamps the confirm and end
 * times that getCallDuration reads. Only the id, state, URI, type and video-request flag are
 * written to a Parcel.
 */
package com.jalvatra.calling;

import android.os.Parcel;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Calendar;

import unique.packagename.service.SipService;

abstract class AbstractSipCall implements ISipCall {

    private int mId;
    private int mState;
    private SipFormattedUri mUri;
    private boolean mIsVideoRequested;
    private int mType;
    private boolean mHold;
    private long mStartTime;
    private long mConfirmTime;
    private long mEndTime;
    protected int mLastStatus;
    
    /**
     * Set when the call first enters CONFIRMED and not cleared by later states, so a disconnected
     * call that was answered can be told apart from one that never was; only setConfirmed resets
     * it.
     */
    private boolean mConfirmed;
    private boolean mIsVideoRemoteEnable;
    private boolean mIsVideoLocalEnable;

    private long lastSentBytes = 0;
    private long lastReceivedBytes = 0;

    /**
     * Sum of the raw counter values seen before each drop in the counter; getSentBytes and
     * getReceivedBytes add the latest raw value on top.
     */
    private long allSentBytes = 0;
    private long allReceivedBytes = 0;

    private SipCallListener mListener;

    /**
     * Incoming calls begin in EARLY, so isRinging is true straight away; every other type begins
     * in IDLE. The start time is stamped here, while the confirm and end times stay 0 until
     * setState sets them.
     */
    protected AbstractSipCall(int type) {
        if (type == Type.INCOMING){
            mState = State.EARLY;
        } else{
            mState = State.IDLE;
        }
        
        mType = type;
        mHold = false;
        mStartTime = Calendar.getInstance().getTimeInMillis();
        mConfirmTime = 0;
        mEndTime = 0;
    }

    public int getType() {
        return mType;
    }

    public int getState() {
        return mState;
    }
    
    public void setLastStatus(int status){
    	this.mLastStatus = status;
    }
    
    /**
     * Reads the status stored by setLastStatus. Example: a stored 486 is returned as is, while 180
     * or 200 gives 0, meaning no error.
     */
    public int getLastError(){
    	return (mLastStatus >= 400 ) ? mLastStatus : 0;
    }
    
    public boolean isLocalHeld() {
        return mHold;
    }
    
    public boolean hasBeenConfimed(){
        return mConfirmed;
    }

    public long getConfirmTime(){
        return mConfirmTime;
    }

    /**
     * Whole seconds from confirmation to the end time, or to now while the call is still running,
     * and 0 if the call was never confirmed. Example: confirmed at 10000 ms and ended at 75500 ms
     * gives 65500 / 1000 = 65, with the fraction cut off.
     */
    public int getCallDuration() {
        int retVal = 0;

        if (mConfirmTime == 0)
            retVal = 0;
        else {
            if (mEndTime != 0)
                retVal = (int) ((mEndTime - mConfirmTime) / 1000);
            else {
                retVal = (int) ((Calendar.getInstance().getTimeInMillis() - mConfirmTime) / 1000);
            }
        }
        return retVal;
    }

    /**
     * Tests the call state INCOMING, unlike isIncomingCall, which tests the call type.
     */
    public boolean isIncoming() {
        return mState == State.INCOMING;
    }

    public boolean isDialing() {
        return mState == State.CALLING;
    }

    public boolean isRinging(){
        return mState == State.EARLY;
    }
    
    public boolean isConfirmed() {
        return mState == State.CONFIRMED;
    }

    public boolean isEnded() {
        return mState == State.DISCONNECTED;
    }

    public SipFormattedUri getUri() {
        return mUri;
    }

    public boolean isOutgoingCall() {
        return mType == Type.OUTGOING;
    }
    
    /**
     * PUSH calls count as incoming, like INCOMING ones.
     */
    public boolean isIncomingCall() {
        switch (mType) {
        case Type.INCOMING:
        case Type.PUSH:
            return true;
        }
        return false;
    }

    protected void setListener(SipCallListener listener) {
        mListener = listener;
    }

    /**
     * Setting the current state again does nothing: no timestamps change and no listener is told.
     * Entering CONFIRMED stamps the confirm time and latches mConfirmed, DISCONNECTED the end time.
     */
    public void setState(int state) {
        int lastState = mState;
        if (lastState != state) {
            mState = state;

            if (mState == State.CONFIRMED) {
                mConfirmTime = Calendar.getInstance().getTimeInMillis();
                mConfirmed = true;
            } else if (mState == State.DISCONNECTED)
                mEndTime = Calendar.getInstance().getTimeInMillis();

            onStateChanged(lastState, mState);
        }
    }
    
    /**
     * Only flips the local flag; SipCall overrides this to ask the service first.
     */
    public void setHold(SipService service, boolean hold) throws SipCallException {
        if (mHold != hold) {
            mHold = hold;
        }
    }

    protected void notifyRemoteVideoOffer() {
        onNotifyRemoteVideoOffer();
    }

    /**
     * Type INCOMING keeps the URI's isExternal flag in a new formatted URI. All other types use
     * buildFormattedUri.
     */
    protected void setUri(SipUri uri) {
        if (getType() != Type.INCOMING)
            this.mUri = uri.buildFormattedUri();
        else
            this.mUri = new SipFormattedUri(uri, uri.isExternal());
    }

    /**
     * Here only the listener is told; SipCall sends the tones through the service before calling
     * this.
     */
    public void sendDTMF(String dtmf, SipService service) throws SipCallException {
        onDTMFSend(dtmf);
    }

    /**
     * Logs the transition, then forwards it to the listener if one is set; a call without a
     * listener only logs.
     */
    protected void onStateChanged(int lastState, int newState) {
        Log.d(String.format("AbstractSipCall onStateChanged %s->%s", getStateDescription(lastState), getStateDescription(newState)));
        if (mListener != null) 
            mListener.onStateChanged(this, lastState, newState);
    }

    protected void onNotifyRemoteVideoOffer() {
        if (mListener != null) 
            mListener.onNotifyRemoteVideoOffer(this);
    }

    protected void onDTMFSend(String dtmf) {
        if (mListener != null) 
            mListener.onDTMFSend(this, dtmf);
    }

    @Override
    public String toString() {
        return "SipCall" + "(number=" + mUri + " state=" + getStateDescription(mState) + ")";
    }
    
    /**
     * Unknown values map to "INVALID!!!" instead of throwing, so toString and logging work for any
     * int.
     */
    public static String getStateDescription(int state) {
        switch (state) {
        case State.IDLE:
            return "IDLE";
        case State.CALLING:
            return "CALLING";
        case State.INCOMING:
            return "INCOMING";
        case State.EARLY:
            return "EARLY";
        case State.CONNECTING:
            return "CONNECTING";
        case State.CONFIRMED:
            return "CONFIRMED";
        case State.DISCONNECTED:
            return "DISCONNECTED";
        case State.TRANSFERING:
                return "TRANSFERING";
        default:
            return "INVALID!!!";
        }
    }

    abstract /* Package */void sendInfo(SipService service, String text, String type);

    abstract public void transfer(SipService service, AbstractSipCall call) throws SipCallException;

    abstract /* Package */void transfer(SipService service, SipFormattedUri number) throws SipCallException;

    abstract /* Package */int make(SipService service) throws SipCallException;

    abstract /* Package */int accept(SipService service, boolean withVideo);

    abstract /* Package */void end(SipService service);

    abstract /* Package */void reinvite(SipService service) throws SipCallException;

    @Override
    public boolean isVideoRequested() {
        return mIsVideoRequested;
    }

    protected void setVideoRequested(boolean isVideoRequested) {
        this.mIsVideoRequested = isVideoRequested;
    }

    public int getId() {
        return mId;
    }

    protected void setId(int id) {
        this.mId = id;
    }
    
    /* Package */void setConfirmed(boolean confirmed) {
        this.mConfirmed = confirmed;
    }

    /**
     * Callbacks invoked from onStateChanged, onNotifyRemoteVideoOffer and onDTMFSend, each with
     * this call as the first argument.
     */
    protected interface SipCallListener {
        void onStateChanged(AbstractSipCall call, int lastState, int newState);

        void onNotifyRemoteVideoOffer(AbstractSipCall call);

        void onDTMFSend(AbstractSipCall call, String dtmf);
    }

    @Override
    public void setVideoRemoteEnable(boolean isVideoRemoteEnable) {
        this.mIsVideoRemoteEnable = isVideoRemoteEnable;
    }

    @Override
    public boolean isVideoRemoteEnable() {
        return mIsVideoRemoteEnable;
    }

    @Override
    public void setVideoLocalEnable(boolean isVideoLocalEnable) {
        this.mIsVideoLocalEnable = isVideoLocalEnable;
    }

    @Override
    public boolean isVideoLocalEnable() {
        return mIsVideoLocalEnable;
    }


    /**
     * A value lower than the last one is taken as the counter having restarted, so the last value
     * is banked into allSentBytes before it is replaced. Example: last 500, new 200 gives
     * allSentBytes += 500 and getSentBytes() = 700. The received counter below works the same way.
     */
    @Override
    public void setSentBytes(long bytesSent) {
        // check lastSentBytes overflow
        if (bytesSent < lastSentBytes) {
            allSentBytes += lastSentBytes;
        }
        lastSentBytes = bytesSent;
    }

    @Override
    public void setReceivedBytes(long bytesReceived) {
        // check lastReceivedBytes overflow
        if (bytesReceived < lastReceivedBytes) {
            allReceivedBytes += lastReceivedBytes;
        }
        lastReceivedBytes = bytesReceived;
    }

    @Override
    public long getSentBytes() {
        return allSentBytes + lastSentBytes;
    }

    @Override
    public long getReceivedBytes() {
        return allReceivedBytes + lastReceivedBytes;
    }

    // region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor below; subclasses append their
        // own fields after these.
        dest.writeInt(this.mId);
        dest.writeInt(this.mState);
        dest.writeParcelable(this.mUri, flags);
        dest.writeInt(this.mType);
        dest.writeByte(this.mIsVideoRequested ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in the order writeToParcel wrote them. Hold, timestamps, byte counters, the
     * confirmed and video-enable flags and the listener are not parceled, so they keep Java
     * defaults. The state is restored as written rather than derived from the type.
     */
    protected AbstractSipCall(Parcel in) {
        this.mId = in.readInt();
        this.mState = in.readInt();
        this.mUri = in.readParcelable(SipFormattedUri.class.getClassLoader());
        this.mType = in.readInt();
        this.mIsVideoRequested = in.readByte() != 0;
    }

    // endregion

}
