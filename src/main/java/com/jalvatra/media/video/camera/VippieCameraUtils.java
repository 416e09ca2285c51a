/*
 * Wraps the legacy android.hardware.Camera API to list, pick, open and configure cameras, and to
 * work out rotation angles for preview and captured images. getCameraCapabilities lists each
 * camera's size and frame-rate pairs, getBestMatchedCapability picks one for a request, openCamera
 * resolves it to a camera index, and setupCameraParameters applies its size, rate and NV21 format.
 * The rotation methods combine the camera's mounting angle with the screen or phone angle, and
 * adjust front-camera results by settings flags.
 */
package com.jalvatra.media.video.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;

public class VippieCameraUtils implements IVippieCameraUtils {

    /**
     * Read once from settings in the constructor; only calculateImageRotation uses it, to turn
     * front-camera image rotation by a further 180 degrees.
     */
    private boolean isTablet;
    public VippieCameraUtils() {
        Settings settings = VippieApplication.getSettings();
        isTablet = settings.isVideoTabletFixEnabled();
        Log.i("VippieCameraApiL9: isTablet: " + isTablet);
    }

    @Override
    public IVippieCamera createCamera(SurfaceView preview, VippieCameraCapability capability) {
        // Passes itself into each real camera; with zero cameras reported no real camera is built
        // and a FakeCamera is returned.
        return getNumberOfCameras() > 0 ? new VippieCamera(preview, this,
                capability) : new FakeCamera();
    }

    @Override
    public void setupCameraParameters(Camera camera, VippieCameraCapability cap) {
        Camera.Parameters parameters = camera.getParameters();
        // The format comes from getPixelFormat, so a subclass overriding it changes the format
        // here; maxFPS is used as the fixed preview rate.
        parameters.setPreviewFormat(getPixelFormat());
        parameters.setPreviewSize(cap.width, cap.height);
        parameters.setPreviewFrameRate(cap.maxFPS);
        camera.setParameters(parameters);
    }

    @Override
    public Camera openCamera(VippieCameraCapability capability) {
        int camIdx = findCameraIndex(capability.isFront);
        // The capability is updated in place, so callers reading its cameraId afterwards see the
        // index actually opened.
        if (camIdx != capability.cameraId) {
            capability.cameraId = camIdx;
        }
        Camera camera = Camera.open(camIdx);

        return camera;
    }

    /**
     * When useFront is false, or no camera reports front facing, index 0 is returned without
     * checking its facing.
     */
    private int findCameraIndex(boolean useFront) {
        if (useFront) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public boolean isCameraSwitchAvailable() {
        return Camera.getNumberOfCameras() > 1;
    }

    protected int getPixelFormat() {
        return ImageFormat.NV21;
    }

    @Override
    public int getCameraDisplayOrientation(int cameraId, int defaultDisplayRotation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int degrees = 0;
        switch (defaultDisplayRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        // Example: front camera mounted at 270, display ROTATION_90: (270 + 90) % 360 = 0, then
        // (360 - 0) % 360 = 0; with the horizontal fix degrees becomes 270, giving 180 and then
        // 180.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Settings settings = VippieApplication.getSettings();
            if (settings.isPreviewHorizontalFixEnabled()) {
                degrees += 180;
            }
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            // Adding 360 keeps the remainder non-negative: sensor 90, display 180 give (90 - 180 +
            // 360) % 360 = 270.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }
    @Override
    public int calculateImageRotation(int cameraId, int phoneOrientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: sensor at 270 and phone at 90 give 180, or 0 on a tablet. A negative
            // remainder is wrapped, so -90 becomes 270.
            result = info.orientation - phoneOrientation;
            if (isTablet) {
                result -= 180;
            }
            result = ((result % 360) + 360) % 360;
            Settings settings = VippieApplication.getSettings();
            if (settings.isPreviewHorizontalFixEnabled()) {
                result = (result - 180) % 360;
            }
        } else { // back-facing
            result = (info.orientation + phoneOrientation + 360) % 360;
        }
        return result;
    }

    @Override
    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public ArrayList<VippieCameraCapability> getCameraCapabilities() {
        ArrayList<VippieCameraCapability> allCapabilities = new ArrayList<VippieCameraCapability>();
        try {
            // Each camera is opened only to read its parameters and is released before the next
            // one is opened.
            for (int camIdx = 0; camIdx < getNumberOfCameras(); ++camIdx) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(camIdx, cameraInfo);
                boolean isFront = false;
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    isFront = true;
                }
                Camera camera = Camera.open(camIdx);
                Camera.Parameters cameraParameters = camera.getParameters();
                // A camera whose preview-size list is null adds no entries.
                List<Camera.Size> supportedVideoSizes = cameraParameters.getSupportedPreviewSizes();
                if (supportedVideoSizes != null) {
                    // Default fps is 10
                    ArrayList<VippieCameraCapability> capabilities = new ArrayList<VippieCameraCapability>();
                    for (Camera.Size size : supportedVideoSizes) {
                        capabilities.add(new VippieCameraCapability(camIdx, isFront, size.width,
                                size.height, 10, cameraInfo.orientation));
                    }

                    // Sizes are the outer loop: two sizes and rates [15, 30] give four entries,
                    // size A at 15 and 30, then size B at 15 and 30; with no rate list the 10 fps
                    // entries are kept.
                    List<Integer> suppportedFps = cameraParameters.getSupportedPreviewFrameRates();
                    if (suppportedFps != null) {
                        for (VippieCameraCapability cap : capabilities) {
                            for (Integer fps : suppportedFps) {
                                allCapabilities.add(new VippieCameraCapability(camIdx, isFront,
                                        cap.width, cap.height, fps, cap.orientation));
                            }
                        }
                    } else {
                        allCapabilities.addAll(capabilities);
                    }
                }
                camera.release();
            }
        } catch (Exception e) {
            // on camera failure the capabilities collected so far are returned
        }
        return allCapabilities;
    }

    /**
     * Returns the closest same-facing capability, or requested unchanged when the list is null or
     * none matches its facing; the best starts as 0x0 at 0 fps.
     */
    @Override
    public VippieCameraCapability getBestMatchedCapability(List<VippieCameraCapability> capabilities,
            VippieCameraCapability requested) {
        if (capabilities != null) {
            int numberOfCapabilities = capabilities.size();
            int bestCapIndex = -1;
            int bestWidth = 0;
            int bestHeight = 0;
            int bestFrameRate = 0;
            for (int i = 0; i < numberOfCapabilities; i++) {
                VippieCameraCapability capability = capabilities.get(i);
                if (capability.isFront == requested.isFront) {
                    int diffWidth = capability.width - requested.width;
                    int diffHeight = capability.height - requested.height;
                    int diffFrameRate = capability.maxFPS - requested.maxFPS;
                    int currentbestDiffWith = bestWidth - requested.width;
                    int currentbestDiffHeight = bestHeight - requested.height;
                    int currentbestDiffFrameRate = bestFrameRate - requested.maxFPS;

                    // Height rule: accepted if at or above the requested height and no farther
                    // above than the current best is from it, or if the current best is below the
                    // request and the candidate is no lower; an accepted different height replaces
                    // the best.
                    if (((diffHeight >= 0) && (diffHeight <= Math.abs(currentbestDiffHeight))) || (((currentbestDiffHeight < 0) && (diffHeight >= currentbestDiffHeight)))) {
                        if (diffHeight == currentbestDiffHeight) {
                            // Only on an equal height does width decide, by the same rule; an
                            // accepted different width replaces the best.
                            if (((diffWidth >= 0) && (diffWidth <= Math.abs(currentbestDiffWith))) || (((currentbestDiffWith < 0) && (diffWidth >= currentbestDiffWith)))) {
                                if (diffWidth == currentbestDiffWith && diffHeight == currentbestDiffHeight) {
                                    // With equal size, a best below the requested rate is replaced
                                    // by a higher rate; otherwise only the index moves, for an
                                    // exact size at or above the requested rate, leaving
                                    // bestFrameRate unchanged.
                                    if (((diffFrameRate >= 0) && (diffFrameRate <= currentbestDiffFrameRate)) || (((currentbestDiffFrameRate < 0) && (diffFrameRate >= currentbestDiffFrameRate)))) {
                                        if (currentbestDiffFrameRate != diffFrameRate && currentbestDiffFrameRate < 0) {
                                            bestWidth = capability.width;
                                            bestHeight = capability.height;
                                            bestFrameRate = capability.maxFPS;
                                            bestCapIndex = i;
                                        } else {
                                            if (capability.height == requested.height && capability.width == requested.width && capability.maxFPS >= requested.maxFPS) {
                                                bestCapIndex = i;
                                            }
                                        }
                                    }

                                }
                                else
                                {
                                    bestWidth = capability.width;
                                    bestHeight = capability.height;
                                    bestFrameRate = capability.maxFPS;
                                    bestCapIndex = i;
                                }
                            }

                        }
                        else
                        {
                            bestWidth = capability.width;
                            bestHeight = capability.height;
                            bestFrameRate = capability.maxFPS;
                            bestCapIndex = i;
                        }
                    }

                }
            }
            // Example: request 640x480 at 15, list 320x240@15, 640x480@10, 640x480@30,
            // 1280x720@30: the first becomes best, 640x480@10 replaces it on height, 640x480@30
            // replaces that because 10 is below 15, and 720 is rejected, so 640x480@30 is
            // returned.
            if (bestCapIndex >= 0) {
                requested = capabilities.get(bestCapIndex);
            }
        }
        return requested;
    }
}
