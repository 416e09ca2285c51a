/*
 * Stand-in for org.webrtc.VideoRenderer of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): a renderer made on the callbacks that would draw its frames; none come.
 */
package org.webrtc;

public class VideoRenderer {

    public interface Callbacks {
    }

    public VideoRenderer(Callbacks callbacks) {
    }
}
