/*
 * Package-private helper contract that lists camera capabilities, picks the closest match to a
 * request, opens and configures cameras, and computes rotations.
 */
package com.jalvatra.media.video.camera;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.List;

interface IVippieCameraUtils {

    void setupCameraParameters(Camera camera, final VippieCameraCapability requestedCapability);

    List<VippieCameraCapability> getCameraCapabilities();

    int getNumberOfCameras();

    VippieCameraCapability getBestMatchedCapability(List<VippieCameraCapability> capabilities,
                                                    VippieCameraCapability requested);

    /**
     * VippieCamera uses this for the on-screen preview rotation, while calculateImageRotation
     * gives the rotation reported with each captured frame.
     */
    int getCameraDisplayOrientation(int cameraId, int displayRotation);

    int calculateImageRotation(int cameraId, int screenRotation);

    IVippieCamera createCamera(SurfaceView preview, VippieCameraCapability bestMatchedCamera);

    Camera openCamera(VippieCameraCapability mBestMatchedCamera);

    boolean isCameraSwitchAvailable();
}
