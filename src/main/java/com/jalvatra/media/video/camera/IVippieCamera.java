/*
 * Contract for a capture camera that starts, stops and releases recording and reports frames to
 * one listener.
 */
package com.jalvatra.media.video.camera;

public interface IVippieCamera {

    void startRecording();

    void stopRecording();

    void release();

    void setVippieCameraListener(IVippieCameraListener vippieCameraListener);

    boolean isRecording();

    boolean isFrontCamera();
}
