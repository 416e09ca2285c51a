/*
 * Concrete call that performs each call operation through SipService by the call's id and adds an
 * optional contact. make stores the id the service assigns to a new outgoing call. Accept, end,
 * hold, transfer, reinvite, INFO and DTMF then act on that id, and several of them wrap service
 * failures in SipCallException. The contact is parceled after the base fields.
 */
package com.jalvatra.calling;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.service.SipService;

public class SipCall extends AbstractSipCall {

    public static final Parcelable.Creator<SipCall> CREATOR = new Parcelable.Creator<SipCall>() {
        @Override
        public SipCall createFromParcel(Parcel source) {
            return new SipCall(source);
        }

        @Override
        public SipCall[] newArray(int size) {
            return new SipCall[size];
        }
    };

    /**
     * Id a call holds until make stores the one returned by the service.
     */
    public static final int ID_UNKNOWN = -1;

    private Contact mContact;

    public SipCall(SipUri uri, int type, boolean isVideoRequested) {
        this(ID_UNKNOWN, uri, null, type, isVideoRequested);

    }

    public SipCall(SipUri uri, Contact contact, int type, boolean isVideoRequested) {
        this(ID_UNKNOWN, uri, contact, type, isVideoRequested);
    }

    /**
     * Outgoing calls start with local video on exactly when video was requested; other types leave
     * it off until accept or a media update turns it on.
     */
    public SipCall(int id, SipUri sipUri, Contact contact, int type, boolean isVideoRequested) {
        super(type);
        mContact = contact;
        this.setId(id);
        this.setUri(sipUri);
        this.setVideoRequested(isVideoRequested);
        // outgoing calls start with local video as requested
        if (type == ISipCall.Type.OUTGOING) {
            this.setVideoLocalEnable(isVideoRequested);
        }
    }

    @Override
    public String toString() {
        return String.format(
                "SipCall uri: %s id: %d state: %s type: %d, isVideoRequested: %b",
                getUri(), getId(), getStateDescription(getState()), getType(), isVideoRequested()
        );
    }

    /**
     * Any exception from the service is wrapped and leaves the id unchanged.
     */
    @Override
    public int make(SipService service) throws ISipCall.SipCallException {
        int callId;

        try {
            Log.d("SipCall making " + this.toString());
            callId = service.makeCall(getUri(), isVideoRequested(), false);
            setId(callId);
            Log.i("SipCall - makeCall - assigned call id: " + callId);
        } catch (Exception e) {
            throw new ISipCall.SipCallException(e);
        }

        // The id was already stored above, so a negative id stays on the call when this exception
        // is thrown.
        if (callId < 0)
            throw new ISipCall.SipCallException("PJSipCall: id < 0");

        return callId;
    }

    /**
     * An ended call is left as is. Both video flags are turned on only when video was requested
     * and withVideo is true. Only INCOMING or PUSH calls are passed to the service; the others
     * just return their id.
     */
    @Override
    public int accept(SipService service, boolean withVideo) {
        Log.d("SipCall accepting with video:" + withVideo + " call:" + this);

        if (!isEnded()) {
            if (isVideoRequested() && withVideo) {
                setVideoLocalEnable(true);
                setVideoRemoteEnable(true);
            }

            if (isIncomingCall()) {
                service.acceptCall(getId(), withVideo);
            }
        }

        return getId();
    }

    @Override
    public void end(SipService service) {
        Log.d("SipCall ending " + this.toString());

        // An incoming call that is neither confirmed nor ended is rejected. Every other call is
        // marked DISCONNECTED and released.
        if (isIncomingCall() && !isEnded() && !isConfirmed()) // call reject
            service.rejectCall(getId());
        else {
            setState(ISipCall.State.DISCONNECTED);
            // This second notification always reports CONFIRMED as the previous state, so the
            // listener hears of the disconnect even if the call was already DISCONNECTED and
            // setState stayed silent.
            onStateChanged(ISipCall.State.CONFIRMED, getState());
            service.releaseCall(getId());
        }

    }

    @Override
    public void transfer(SipService service, SipFormattedUri number) throws ISipCall.SipCallException {
        try {
            Log.d("SipCall transfer to:" + number);
            service.transferCall(getId(), number);
        } catch (Exception e) {
            throw new ISipCall.SipCallException(e);
        }
    }

    @Override
    public void transfer(SipService service, AbstractSipCall call) throws ISipCall.SipCallException {
        service.transferCalls(getId(), call.getId());
    }

    /**
     * Asking for the current hold state does nothing. The service is asked first, so if it throws,
     * the local hold flag stays as it was.
     */
    @Override
    public void setHold(SipService service, boolean hold) throws ISipCall.SipCallException {
        if (isLocalHeld() != hold) {
            try {
                service.setCallHold(getId(), hold);
                super.setHold(service, hold);
            } catch (Exception e) {
                throw new ISipCall.SipCallException(e);
            }
        }
    }

    @Override
    public void reinvite(SipService service) throws ISipCall.SipCallException {
        try {
            service.setCallReinvite(getId());
        } catch (Exception e) {
            Log.e(e);
            throw new ISipCall.SipCallException(e);
        }
    }

    /**
     * Failures are only logged, never thrown; the id is passed as its decimal string.
     */
    @Override
    /* Package */void sendInfo(SipService service, String text, String contentType) {
        try {
            service.sendInfo(text, getUri(), contentType, Integer.toString(getId()));
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * The DTMF mode is read from the app settings on each send; the listener is told only after
     * the service has taken the tones.
     */
    @Override
    public void sendDTMF(String dtmf, SipService service) throws ISipCall.SipCallException {
        try {
            int mode = VippieApplication.getSettings().getDtmfMode();
            service.sendDTMF(getId(), dtmf, mode);
            super.sendDTMF(dtmf, service);
        } catch (Exception e) {
            throw new ISipCall.SipCallException(e);
        }
    }

    @Override
    protected void notifyRemoteVideoOffer() {
        super.notifyRemoteVideoOffer();
    }

    @Override
    public Contact getContact() {
        return mContact;
    }

    // region Parcelable

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * The contact goes after the base fields and is read back in the same place by the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.mContact, flags);
    }

    protected SipCall(Parcel in) {
        super(in);
        this.mContact = in.readParcelable(Contact.class.getClassLoader());
    }

    // endregion

}
