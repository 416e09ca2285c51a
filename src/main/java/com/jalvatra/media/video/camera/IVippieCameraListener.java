/*
 * Receives a camera's start, stop and per-frame callbacks, each frame with its size and rotation.
 */
package com.jalvatra.media.video.camera;

public interface IVippieCameraListener {
    void onCameraRecordingStarted(IVippieCamera vippieCamera);

    void onCapturedFrame(IVippieCamera vippieCamera, byte[] frame, int width, int height, int orientation);

    void onCameraRecordingStopped(IVippieCamera vippieCamera);
}
