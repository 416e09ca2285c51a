/*
 * Stand-in for org.webrtc.VideoRenderer of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): a renderer wrapping the callbacks that draw its frames.
 */
package org.webrtc;

public class VideoRenderer {

    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
