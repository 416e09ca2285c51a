/*
 * Stand-in for org.webrtc.VideoCapturerAndroid of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): the named camera, switched in turn through the others.
 */
package org.webrtc;

public class VideoCapturerAndroid {

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private String deviceName;

    private VideoCapturerAndroid(String deviceName) {
        this.deviceName = deviceName;
    }

    /** Null when no camera has that name. */
    public static VideoCapturerAndroid create(String name, Object eventsHandler) {
        for (int i = 0; i < CameraEnumerationAndroid.getDeviceCount(); i++) {
            if (CameraEnumerationAndroid.getDeviceName(i).equals(name)) {
                return new VideoCapturerAndroid(name);
            }
        }
        return null;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void switchCamera(CameraSwitchHandler handler) {
        int count = CameraEnumerationAndroid.getDeviceCount();
        if (count < 2) {
            if (handler != null) {
                handler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        int current = 0;
        for (int i = 0; i < count; i++) {
            if (CameraEnumerationAndroid.getDeviceName(i).equals(deviceName)) {
                current = i;
            }
        }
        deviceName = CameraEnumerationAndroid.getDeviceName((current + 1) % count);
        if (handler != null) {
            handler.onCameraSwitchDone(deviceName.equals(CameraEnumerationAndroid.getNameOfFrontFacingDevice()));
        }
    }
}
