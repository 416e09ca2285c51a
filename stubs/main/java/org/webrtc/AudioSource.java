/*
 * Stand-in for org.webrtc.AudioSource of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): an audio source; no media engine.
 */
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
