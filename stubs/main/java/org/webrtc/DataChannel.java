/*
 * Stand-in for org.webrtc.DataChannel of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): a named data channel.
 */
package org.webrtc;

public class DataChannel {

    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated = false;
        public int id = -1;
    }

    private final String label;

    public DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
