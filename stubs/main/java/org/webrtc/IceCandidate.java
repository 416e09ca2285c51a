/*
 * Stand-in for org.webrtc.IceCandidate of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): one ICE candidate line of an SDP media section.
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
