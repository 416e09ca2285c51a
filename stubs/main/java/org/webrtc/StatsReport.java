/*
 * Stand-in for org.webrtc.StatsReport of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): one statistics report with its values.
 */
package org.webrtc;

public class StatsReport {

    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    public final double timestamp;
    public final Value[] values;

    public StatsReport(String id, String type, double timestamp, Value[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }
}
