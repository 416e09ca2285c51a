/*
 * Mutable description of one camera mode or of a capture request: camera id, facing, frame size,
 * maximum frame rate and orientation in degrees. Callers use -1 for a camera id or orientation not
 * yet known.
 */
package com.jalvatra.media.video.camera;

public class VippieCameraCapability {

    public int cameraId;
    public boolean isFront;
    public int width;
    public int height;
    public int maxFPS;
    public int orientation;


    public VippieCameraCapability(int cameraId, boolean isFrontCamera, int width, int height, int maxFPS,
                                  int cameraDegrees) {
        this.cameraId = cameraId;
        this.isFront = isFrontCamera;
        this.width = width;
        this.height = height;
        this.maxFPS = maxFPS;
        this.orientation = cameraDegrees;
    }

}
