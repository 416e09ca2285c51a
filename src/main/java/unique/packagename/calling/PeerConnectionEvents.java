package unique.packagename.calling;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsReport;

/**
 * Peer connection and session callbacks. CallGroupChatActivity implements noActivePeerConnections
 * and onIceConnected.
 */
public interface PeerConnectionEvents
{
    /**
     * Callback fired once local SDP is created and set.
     */
    void onLocalDescription(int callId, PeerConnection.CallState state, SessionDescription sdp);

    /**
     * Callback fired once connection is established (IceConnectionState is
     * CONNECTED).
     */
    void onIceConnected(boolean hasVideo);

    /**
     * Callback fired once connection is closed (IceConnectionState is
     * CLOSED).
     */
    void onIceDisconnected(int callId);

    /**
     * Callback fired once the peer connection is closed.
     */
    void onPeerConnectionClosed();

    /**
     * Callback fired once peer connection statistics is ready.
     */
    void onPeerConnectionStatsReady(final StatsReport[] reports);

    /**
     * Callback fired once peer connection error happened.
     */
    void onPeerConnectionError(final String description);

    /**
     * Video was turned on or off for the given call.
     */
    void onVideoStateChanged(int calleId, boolean isVideo);

    void onSetSdpFailure();

    enum MediaType {NONE, AUDIO, VIDEO}
    
    void endCall(int callId);
    
    void acceptPushCall(int callId, boolean withVideo);

    void onRemoteVideoAnswer(int callId, boolean isVideo);

    /**
     * Hands the call's parsed session description to a new peer connection.
     */
    void delegateToNewPeerConnection(int callId, SessionDescriptionParser parser);

    /**
     * No peer connection is left active. This may fire off the UI thread.
     */
    void noActivePeerConnections();

    /**
     * Sums up the session: whether it is active, the call id, and whether it is held locally or
     * remotely.
     */
    void onSessionStateChanged(boolean sessionActive, int callId, boolean localHold, boolean remoteHold);
}
