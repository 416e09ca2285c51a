/*
 * Stand-in for org.webrtc.AudioTrack of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): an audio track of a local stream.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
