package org.webrtc;

/**
 * Callbacks for creating and setting session descriptions.
 */
public interface SdpObserver {
    // Called on success of Create{Offer,Answer}().
    void onCreateSuccess(SessionDescription sdp);

    // Called on success of Set{Local,Remote}Description().
    void onSetLocalSuccess();

    /**
     * Called on success of setRemoteDescription(); onSetLocalSuccess covers setLocalDescription().
     */
    void onSetRemoteSuccess();

    // Called on error of Create{Offer,Answer}().
    void onCreateFailure(String error);

    // Called on error of Set{Local,Remote}Description().
    void onSetFailure(String error);

    /**
     * Gives the observer its PeerConnection after construction.
     */
    void setPeerConnection(PeerConnection peer);
}
