/*
 * Wraps a native peer connection, held as long handles, so that each Java call forwards to a
 * native method. Offer, answer and description calls all report through the SdpObserver given at
 * construction. Local streams are tracked in a Java list only after the native add succeeds, and
 * holding, first-stream queries and dispose all work from that list. The object also carries call
 * data the native side never sees: a call id, a CallState and a string parameter map. dispose must
 * be the last call, since it frees both native handles.
 */
package org.webrtc;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Java-land version of the PeerConnection APIs; wraps the native implementation.
 */
public class PeerConnection {
    static {
        // Runs when the class loads, before any native method can be reached; if the library is
        // missing, loading the class fails with an UnsatisfiedLinkError.
        System.loadLibrary("webrtc_shared");
    }

    /**
     * Holds the stream taken out by holdStream(true) so that holdStream(false) can add it back;
     * null while nothing is on hold.
     */
    MediaStream streamOnHold = null;
    /**
     * Stays -1 until setCallId is called.
     */
    private int callId = -1;
    /**
     * Free-form key/value data for the call; putParameter on an existing key replaces its value.
     */
    private HashMap<String, String> parameters = new HashMap<String, String>();
    /**
     * Contains only streams whose native add succeeded, in insertion order, so index 0 is the
     * stream returned by getFirstStream and taken by holdStream.
     */
    private final List<MediaStream> localStreams;

    /**
     * This handle and nativeObserver are owned by this object and released only in dispose.
     */
    private final long nativePeerConnection;
    private final long nativeObserver;
    private CallState callState;
    private SdpObserver sdpObserver;
    /**
     * Stays 0 until createDtmfSender is called; sendDtmf uses 0 to mean no sender.
     */
    private long nativeDtmfSender;

    PeerConnection(long nativePeerConnection_,
                   long nativeObserver_, CallState callState, SdpObserver sdpObserver) {
        nativePeerConnection = nativePeerConnection_;
        this.nativeObserver = nativeObserver_;
        this.callState = callState;
        this.sdpObserver = sdpObserver;
        localStreams = new LinkedList<MediaStream>();

    }

    /**
     * Must be called before sendDtmf, which otherwise returns false.
     */
    public void createDtmfSender(AudioTrack track) {
        this.nativeDtmfSender = createDtmfSender(track.nativeTrack);
    }

    public boolean sendDtmf(String tones) {
        // Returns false without a native call when no sender exists.
        return nativeDtmfSender != 0 ? sendDtmf(nativeDtmfSender, tones) : false;
    }

    /**
     * This and the next three methods pass the observer supplied at construction, so their results
     * arrive only through its callbacks.
     */
    public void createOffer(MediaConstraints constraints) {
        createOffer(this.sdpObserver, constraints);
    }

    public void createAnswer(MediaConstraints constraints) {
        createAnswer(this.sdpObserver, constraints);
    }

    public void setLocalDescription(SessionDescription sdp) {
        setLocalDescription(this.sdpObserver, sdp);
    }

    public void setRemoteDescription(SessionDescription sdp) {
        setRemoteDescription(this.sdpObserver, sdp);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Unpacks the candidate into its three fields and returns the native result unchanged.
        return nativeAddIceCandidate(candidate.sdpMid,
                candidate.sdpMLineIndex, candidate.sdp);
    }

    public boolean addStream(MediaStream stream) {
        // The stream joins localStreams only when the native add reports success, which keeps the
        // list matching the native side.
        boolean ret = nativeAddLocalStream(stream.nativeStream);
        if (!ret) {
            return false;
        }
        localStreams.add(stream);
        return true;
    }

    public void removeStream(MediaStream stream) {
        nativeRemoveLocalStream(stream.nativeStream);
        // Removing a stream that is not tracked leaves the list unchanged.
        localStreams.remove(stream);
    }

    /**
     * Example with one tracked stream A: hold(true) removes A natively and stores it in
     * streamOnHold; hold(false) sees an empty list, adds A back and clears streamOnHold.
     * hold(true) on an empty list does nothing, and hold(false) does nothing while any stream is
     * still tracked.
     */
    public void holdStream(boolean hold) {
        if (hold) {
            if (!localStreams.isEmpty()) {
                streamOnHold = localStreams.get(0);
                removeStream(streamOnHold);
            }
        } else {
            if (localStreams.isEmpty() && streamOnHold != null) {
                addStream(streamOnHold);
                streamOnHold = null;
            }
        }
    }

    public MediaStream getFirstStream() {
        return localStreams.isEmpty() ? null : localStreams.get(0);
    }

    public boolean hasVideoTrack() {
        // Checking for an empty list first keeps getFirstStream from returning null here.
        return localStreams.isEmpty() ? false : getFirstStream().hasVideoTrack();
    }

    public boolean hasAnyStreams() {
        return !localStreams.isEmpty();
    }

    public boolean getStats(StatsObserver observer, MediaStreamTrack track) {
        // A null track is passed to the native side as handle 0.
        return nativeGetStats(observer, (track == null) ? 0 : track.nativeTrack);
    }

    /**
     * Order matters: the connection is closed first, each tracked stream is then removed natively
     * and disposed, and the handles are freed last. After this, no native method on this object
     * may be called.
     */
    public void dispose() {
        close();
        for (MediaStream stream : localStreams) {
            nativeRemoveLocalStream(stream.nativeStream);
            stream.dispose();
        }
        localStreams.clear();
        freePeerConnection(nativePeerConnection);
        freeObserver(nativeObserver);
    }

    public CallState getCallState() {
        return callState;
    }

    public void setCallState(CallState callState) {
        this.callState = callState;
    }

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public void putParameter(String key, String value) {
        parameters.put(key, value);
    }

    public boolean hasParameter(String key) {
        return parameters.containsKey(key);
    }

    public String removeParameter(String key) {
        return parameters.remove(key);
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    /**
     * Application-level call state; it is only stored and returned here and never read from the
     * native side.
     */
    public enum CallState {
        SENDING_OFFER,
        SENDING_ANSWER,
        LOCAL_HOLD,
        VIDEO_OFFER,
        SENDING_REINVITE,
        UPDATE,
        PUSH,
        CLOSED,
    }

    public enum IceTransportsType {
        NONE, RELAY, NOHOST, ALL
    }

    public enum BundlePolicy {
        BALANCED, MAXBUNDLE, MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        NEGOTIATE, REQUIRE
    }

    public enum TcpCandidatePolicy {
        ENABLED, DISABLED
    }

    public enum KeyType {
        RSA, ECDSA
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public String rsaPrivateKeyPem;
        public String rsaCertPem;
        public IceTransportsType iceTransportsType;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public int audioJitterBufferMaxPackets;
        public boolean audioJitterBufferFastAccelerate;
        public int iceConnectionReceivingTimeout;
        public KeyType keyType;

        /**
         * Only the ICE server list comes from the caller; every other public field gets a default
         * that callers can overwrite before the configuration is used.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
            this.rsaCertPem = "";
            this.rsaPrivateKeyPem = "";
            this.iceTransportsType = IceTransportsType.ALL;
            this.bundlePolicy = BundlePolicy.BALANCED;
            this.rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE;
            this.tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
            this.iceServers = iceServers;
            this.audioJitterBufferMaxPackets = 50;
            this.audioJitterBufferFastAccelerate = false;
            this.iceConnectionReceivingTimeout = -1;
            this.keyType = KeyType.ECDSA;

        }
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    private native long createDtmfSender(long nativeTrack);

    private native boolean sendDtmf(long nativeDtmfSender, String tones);

    public native DataChannel createDataChannel(String label, DataChannel.Init init);

    public native void createOffer(SdpObserver sdpObserver, MediaConstraints constraints);

    public native void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints);

    public native void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp);

    public native void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp);

    public native boolean updateIce(List<IceServer> iceServers, MediaConstraints constraints);

    private native boolean nativeAddIceCandidate(
            String sdpMid, int sdpMLineIndex, String iceCandidateSdp);

    private native boolean nativeAddLocalStream(long nativeStream);

    private native void nativeRemoveLocalStream(long nativeStream);

    private native boolean nativeGetStats(StatsObserver observer, long nativeTrack);

    public native void enableChannels();

    public native void close();

    /**
     * Static and given the handle explicitly, so dispose can free the connection after close.
     */
    private static native void freePeerConnection(long nativePeerConnection);

    private static native void freeObserver(long nativeObserver);

    public interface Observer {
        // Triggered when the SignalingState changes.
        void onSignalingChange(SignalingState newState);

        // Triggered when the IceConnectionState changes.
        void onIceConnectionChange(IceConnectionState newState);

        // Triggered when the ICE connection receiving status changes.
        void onIceConnectionReceivingChange(boolean receiving);

        // Triggered when the IceGatheringState changes.
        void onIceGatheringChange(IceGatheringState newState);

        // Triggered when a new ICE candidate has been found.
        void onIceCandidate(IceCandidate candidate);

        // Triggered on renegotiation necessary
        void onRenegotiationNeeded();

        // Triggered when media is received on a new stream from remote peer.
        void onAddStream(MediaStream stream);

        // Triggered when a remote peer close a stream.
        void onRemoveStream(MediaStream stream);

        // Triggered when a remote peer opens a DataChannel.
        void onDataChannel(DataChannel dataChannel);

        void setPeerConnection(PeerConnection peerConnection);
    }

    public native SessionDescription getLocalDescription();

    public native SessionDescription getRemoteDescription();

    public native SignalingState signalingState();

    public native IceConnectionState iceConnectionState();

    public native IceGatheringState iceGatheringState();

    public static class IceServer {
        public final String uri;
        public final String password;
        public final String username;

        /**
         * Uses empty strings for both the username and the password.
         */
        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }


        public String toString() {
            // Prints as uri[username:password], so the password appears in the text.
            return uri + "[" + username + ":" + password + "]";
        }
    }
}
