/*
 * Stand-in for org.webrtc.StatsObserver of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): the callback that receives statistics reports.
 */
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
