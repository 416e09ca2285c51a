/*
 * Declares the call-control operations a signalling client offers, most of them addressed by an
 * integer call id. It also declares the parameter struct and the event callbacks the client
 * delivers back. SipCallHolder reports added, relocated and removed calls, as well as state and
 * media changes, through SignalingEvents.
 */
package com.jalvatra.calling;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;

public interface AppRTCClient {

    boolean hasRejectIncomingCall(SipUri uriToIgnore);

    void createCall(ISipCall call);

    void makeCall(int callId);
    
    void acceptCall(int callId, boolean withVideo);

    void acceptPushCall(int callId, boolean withVideo);

    void endCall(int callId);
    
    void answerCallReady(int callId);
    
    void transferCallTo(int callId, SipUri targetUri);

    void holdCall(final int callId);
    
    void closeCalls();
    
    void onLocalSdpReady(int callId, PeerConnection.CallState state, SessionDescription localSdp);

    void setLocalSdpFailed();
    
    void onVideoLocalChange(final int callId, final boolean videoLocalEnabled);

    void onVideoRemoteChange(final int callId, final boolean videoRemoteEnabled);
    
    void reInvite(int callId);
    
    boolean isCallAllowed(int callType, int callId);

    int getCallState(int callId);

    boolean isOnHold(int callId);

    List<SipUri> getCallsUri();

    Map<SipUri, Integer> getCallsMapUri();

    /**
     * Struct holding the signaling parameters of a call.
     */
    class SignalingParameters {
        /**
         * All fields are final and set once by the constructor, so a parameter set cannot change
         * after it is handed over.
         */
        public final List<PeerConnection.IceServer> iceServers;
        public final SessionDescriptionParser offerSdp;
        public final boolean initiator;
        public final int callType;
        public final int callId;
        public final boolean videoRequested;


        public SignalingParameters(List<PeerConnection.IceServer> iceServers,
                                   boolean initiator, int callType, int callId, boolean videoRequested, SessionDescriptionParser offerSdp) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.callType = callType;
            this.callId = callId;
            this.videoRequested = videoRequested;
            this.offerSdp = offerSdp;
        }
    }

    /**
     * Interface for messages delivered on signaling channel.
     */
    interface SignalingEvents {

        void onConnectedToRoom(final SignalingParameters params);

        boolean onRemoteDescription(final int callId, final SessionDescriptionParser sdp);

        /**
         * Callback fired once channel is closed.
         */
        void onChannelClose();
        
        /**
         * Overload that names the call whose channel closed; the no-argument form above carries no
         * id.
         */
        void onChannelClose(int callId);

        /**
         * Callback fired once channel error happened.
         */
        void onChannelError(final String description);

        /**
         * Sent by SipCallHolder.add right before the first onCallStateChanged for the same call.
         */
        void onCallAdded(final ISipCall call);

        /**
         * SipCallHolder sends this after moving the call to its new key, so lookups by oldCallId
         * no longer find it.
         */
        void onCallRelocated(final int oldCallId, final int newCallId);

        /**
         * oldCallState is -1 when the call has just been added. multipleCalls is true when the
         * holder held more than one call at the time, counting a call about to be removed on
         * DISCONNECTED.
         */
        void onCallStateChanged(final ISipCall call, int oldCallState, int newCallState, boolean multipleCalls);

        void onCallRemoved(ISipCall call);

        void noAllowedCalls();

        void onConferenceStatusChanged(final JSONObject roomJson);


        /**
         * Fired after a video enable flag changes, and also for an AUDIO update that changes no
         * flag.
         */
        void onCallMediaStateChanged(final ISipCall call);

        void onTransferFailed();
    }
}
