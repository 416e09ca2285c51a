/*
 * Runs camera capture. startCapture picks the best-matching capability on the caller's thread,
 * while camera creation and teardown are queued onto a single-thread executor, so only that thread
 * creates, starts, stops or releases the IVippieCamera. When no preview view exists yet, it
 * registers with CameraPreviewHolder and starts once a view arrives, stopping again if the view
 * goes away. Captured frames go to native code when a capturer handle was supplied at
 * construction, and mStopCount lets a queued switch see whether capture was stopped after the
 * switch was requested.
 */
package com.jalvatra.media.video.camera;

import android.view.SurfaceView;

import com.jalvatra.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * usage: 
 *  1.startCapture()
 *  2.stopCapture()
 *  3.switchCamera()  if we have more than one camera you can switch while creating new camera with new params
 *  4.release()
 *  
 *  NOTE: camera operations are executed on a single executor thread.
 * 
 */
public class VippieCameraController implements IVippieCameraListener,
        CameraPreviewHolder.ICameraPreviewProviderListener {
    private ExecutorService mExecutor;
    private IVippieCameraUtils mVippieCameraUtils;
    private List<VippieCameraCapability> mCameraCapabilities;
    private IVippieCamera mVippieCamera;
    private VippieCameraCapability mLastRequestedCapability;
    /**
     * Handle passed back to the native code with every frame. Frames are forwarded only when the
     * handle constructor was used.
     */
    private long mNativeCapturer;
    private boolean mHasNativeCapturer = false;
    /**
     * Counts stopCapture calls, so a queued switch does not register for previews after a stop.
     */
    private int mStopCount = 0;

    public VippieCameraController() {
        init();
    }

    public VippieCameraController(long nativeCapturer) {
        Log.v("VippieCameraController(): nativeCapturer:" + nativeCapturer);
        this.mNativeCapturer = nativeCapturer;
        mHasNativeCapturer = true;
        init();
    }

    private void init() {
        Log.v("VippieCameraController(): init()");
        mVippieCameraUtils = new VippieCameraUtils();
        // first pass default param, updated on startCapture
        mLastRequestedCapability = new VippieCameraCapability(-1, true, 352, 288, 10, 270);
        mCameraCapabilities = mVippieCameraUtils.getCameraCapabilities();
        mExecutor = Executors.newSingleThreadExecutor();

    }

    public synchronized void release() {
        Log.v("VippieCameraController(): release()");
        stopCapture();
        
        CameraPreviewHolder.getInstance().setCameraPreviewListener(null);

        if (mExecutor != null) {
            // Shutdown still runs tasks already queued, so the stop queued above still takes
            // effect. The executor and helper are then dropped, so the controller must not be used
            // after release.
            mExecutor.shutdown();
            mExecutor = null;
        }

        mVippieCameraUtils = null;
        mLastRequestedCapability = null;
    }

    public synchronized void startCapture(boolean useFront, int frameWidth, int frameHeight, int fps) {
        Log.v("VippieCameraController(): startCapture() useFront: " + useFront 
                + " width: " + frameWidth + " height: " + frameHeight + " fps: " + fps);
        VippieCameraCapability requestedCap = new VippieCameraCapability(-1, useFront, frameWidth, 
                frameHeight, fps, -1);

        VippieCameraCapability bestMatchCap = mVippieCameraUtils.
                getBestMatchedCapability(mCameraCapabilities, requestedCap);

        // Kept for handleStartCamera and for switchCamera, which flips its facing.
        mLastRequestedCapability = bestMatchCap;

        final SurfaceView preview = CameraPreviewHolder.getInstance().getCameraPreview();

        if (preview != null) {

            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handleStartCamera(preview);
                }
            });
        } else {
            // With no preview yet, registering triggers an immediate onCameraPreviewDisabled,
            // which only queues a stop that does nothing without a camera. The real start comes
            // through onCameraPreviewProvided once a view is set.
            CameraPreviewHolder.getInstance().setCameraPreviewListener(this);
        }
    }

    public synchronized void stopCapture() {
        Log.v("VippieCameraController(): stopCapture()");
        // Counted and unregistered on the caller's thread before the queued stop runs, so a switch
        // already queued can tell it must not re-register.
        mStopCount++;
        CameraPreviewHolder.getInstance().setCameraPreviewListener(null);

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                handleStopCamera();
            }
        });
    }

    public synchronized void switchCamera() {
        Log.v("VippieCameraController(): switchCamera()");
        // Snapshot of the stop count at request time, compared inside the task under the
        // controller's lock.
        final int stopCount = mStopCount;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Any exception ends the task silently, so a failure after the stop leaves capture
                // stopped.
                try {
                    // The old camera is fully released before the flipped capability is matched
                    // and a new one opened.
                    handleStopCamera();
                    //update variables
                    // A flipped copy is matched, so the shared list entry is left as it is.
                    VippieCameraCapability lastCap = mLastRequestedCapability;
                    VippieCameraCapability requestedCap = new VippieCameraCapability(lastCap.cameraId,
                            !lastCap.isFront, lastCap.width, lastCap.height, lastCap.maxFPS, lastCap.orientation);
                    VippieCameraCapability newCap = mVippieCameraUtils.
                            getBestMatchedCapability(mCameraCapabilities, requestedCap);
                    mLastRequestedCapability = newCap;

                    final SurfaceView preview = CameraPreviewHolder.getInstance().getCameraPreview();

                    if (preview != null) {
                        handleStartCamera(preview);
                    } else {
                        synchronized (VippieCameraController.this) {
                            // Skips registering if stopCapture ran after this switch was
                            // requested. stopCapture already cleared the listener, and a late
                            // registration would restart capture when a preview appears.
                            if (stopCount == mStopCount) {
                                CameraPreviewHolder.getInstance().setCameraPreviewListener(VippieCameraController.this);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Does nothing when a camera already exists, so repeated start requests open only one camera.
     * It is called only from executor tasks, which keeps mVippieCamera on one thread.
     */
    protected void handleStartCamera(final SurfaceView preview) {
        if (mVippieCamera == null) {
            mVippieCamera = mVippieCameraUtils.createCamera(preview, mLastRequestedCapability);
            mVippieCamera.setVippieCameraListener(this);
            mVippieCamera.startRecording();
        }
    }

    private void handleStopCamera() {
        // Does nothing when no camera exists. Clearing the reference lets a later start create a
        // fresh camera.
        if (mVippieCamera != null) {
            mVippieCamera.stopRecording();
            mVippieCamera.release();
            mVippieCamera = null;
        }
    }

    public synchronized boolean isCameraSwitchAvailable() {
        Log.v("VippieCameraController(): isCameraSwitchAvailable: " + mVippieCameraUtils.isCameraSwitchAvailable());

        return mVippieCameraUtils.isCameraSwitchAvailable();
    }

    //==============================================================================================================
    @Override
    public void onCameraRecordingStarted(IVippieCamera vippieCamera) {
        //empty
    }

    native
    private void ProvideCameraFrame(byte[] frame, int frameSize, int width, int height, int rotation, long captureObject);

    @Override
    public void onCapturedFrame(IVippieCamera vippieCamera, byte[] frame, int width, int height,
                                int orientation) {
        if (mHasNativeCapturer) {

            // frame.length is the whole camera buffer, which VippieCamera re-queues as soon as
            // this returns, so the native side must be done with it by then.
            ProvideCameraFrame(frame, frame.length, width, height, orientation, mNativeCapturer);
        }
    }

    @Override
    public void onCameraRecordingStopped(IVippieCamera vippieCamera) {
        //empty
    }

    //==============================================================================================================
    @Override
    public void onCameraPreviewProvided(final SurfaceView preview) {
        Log.v("VippieCameraController: onCameraPreviewProvided() preview: "+preview);
        // Called on whatever thread sets the preview; the start itself is queued to the executor.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                handleStartCamera(preview);
            }
        });
    }

    @Override
    public void onCameraPreviewDisabled() {
        Log.v("VippieCameraController(): onCameraPreviewDisabled()");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                handleStopCamera();
            }
        });
    }
}
