/*
 * Stand-in for org.webrtc.SessionDescription of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): the SDP text with its type and the SIP call it belongs to.
 */
package org.webrtc;

public class SessionDescription {

    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase();
        }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase());
        }
    }

    public final int callId;
    public final Type type;
    public String description;

    public SessionDescription(int callId, Type type, String description) {
        this.callId = callId;
        this.type = type;
        this.description = description;
    }
}
