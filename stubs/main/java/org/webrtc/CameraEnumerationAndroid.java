/*
 * Stand-in for org.webrtc.CameraEnumerationAndroid of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): camera names from android.hardware.Camera.
 */
package org.webrtc;

import android.hardware.Camera;

public class CameraEnumerationAndroid {

    public static int getDeviceCount() {
        return Camera.getNumberOfCameras();
    }

    public static String getDeviceName(int index) {
        if (index < 0 || index >= getDeviceCount()) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        String facing = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    public static String getNameOfFrontFacingDevice() {
        return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static String getNameOfBackFacingDevice() {
        return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static String getNameOfDevice(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < getDeviceCount(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return getDeviceName(i);
            }
        }
        return null;
    }
}
