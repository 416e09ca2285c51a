/*
 * Stand-in for org.webrtc.RendererCommon of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): renderer scaling types and events.
 */
package org.webrtc;

public class RendererCommon {

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
