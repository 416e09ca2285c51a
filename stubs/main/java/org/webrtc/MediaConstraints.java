/*
 * Stand-in for org.webrtc.MediaConstraints of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): a plain list of key/value constraints.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

    @Override
    public String toString() {
        return "mandatory: " + mandatory + ", optional: " + optional;
    }
}
