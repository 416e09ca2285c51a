/*
 * Stand-in for org.webrtc.VideoTrack of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): a video track that keeps the renderers it feeds.
 */
package org.webrtc;

import java.util.LinkedList;

public class VideoTrack extends MediaStreamTrack {
    private final LinkedList<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    @Override
    public void dispose() {
        renderers.clear();
    }
}
