/*
 * Stand-in for org.webrtc.AudioSource of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): an audio source built from constraints.
 */
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
    }
}
