package unique.packagename.calling;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import org.webrtc.RendererCommon;

/**
 * IncomingCallFragment casts its host activity to this type in onAttach, so every activity hosting
 * it must implement it.
 */
public interface ICallControllingEvents {

    /** Add call button on call screen*/
    void addCall();

    /** Start transferring on call screen*/
    void initTransferring(int callId);

    /** Switch button on call screen*/
    void switchCall();

    /** Merge calls on call screen*/
    void mergeCalls();

    /** Hang up by id*/
    void onCallHangUp(int callId);

    /**
     * Hang up the given call and make another call the active one.
     */
    void onCallHangUpAndChangeActive(int callId);

    /** Accept (answer) call button*/
    void onCallAccept(int callId, boolean enableVideo);

    /**
     * Sends a DTMF event on the active call.
     */
    void sendDTMF(final String event);

    /**
     * Button hold on call screen
     * @return
     *      true if call is put in hold state
     *      false if call is in resume state(taken from hold)
     */
    boolean onCallInitHold();


    // ----------------------------------------------------
    // audio manage
    // ----------------------------------------------------

    /** Button enable or disable microphone on call screen*/
    boolean isMicrophoneMute();

    /** Enable or disable microphone on call screen*/
    void setMicrophoneMute(boolean on);

    /**
     * Speaker state, toggled by changeSpeaker.
     */
    boolean isSpeakerOn();

    void changeSpeaker();

    // ----------------------------------------------------
    // video manage
    // ----------------------------------------------------

    /** Switch between front and back cameras */
    void onCameraSwitch();

    /**
     * Returns the scaling type now applied to the video.
     */
    RendererCommon.ScalingType onVideoScalingSwitch();

    /**
     * Opens the chat for the given address and contact.
     */
    void onChatEnter(SipUri uri, Contact contact);

    void initEnableVideo(boolean enable);
}
