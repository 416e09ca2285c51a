/*
 * Stand-in for org.webrtc.VideoSource of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): a camera video source that can be stopped and restarted.
 */
package org.webrtc;

public class VideoSource {
    private boolean running = true;

    VideoSource() {
    }

    public void stop() {
        running = false;
    }

    public void restart() {
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    public void dispose() {
        running = false;
    }
}
