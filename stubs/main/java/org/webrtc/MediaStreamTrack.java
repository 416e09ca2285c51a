/*
 * Stand-in for org.webrtc.MediaStreamTrack of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): a media track with its enabled flag; no native media behind it.
 */
package org.webrtc;

public class MediaStreamTrack {
    private static long sNextHandle = 1;

    public final long nativeTrack;
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        synchronized (MediaStreamTrack.class) {
            this.nativeTrack = sNextHandle++;
        }
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
