/*
 * Stand-in for org.webrtc.VideoTrack of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): a video track; the renderers added to it get no frames.
 */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
    }

    public void removeRenderer(VideoRenderer renderer) {
    }

    @Override
    public void dispose() {
    }
}
