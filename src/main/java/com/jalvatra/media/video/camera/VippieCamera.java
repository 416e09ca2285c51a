/*
 * Wraps one android.hardware.Camera for capture. The constructor opens the camera and hooks the
 * preview surface, startRecording configures it and streams preview frames to the listener,
 * stopRecording halts them, and release frees everything. An orientation sensor listener keeps
 * mCameraRotation, the rotation sent with each frame, in step with how the device is held, while
 * the preview display rotation is set only at start. The recording methods and the listener setter
 * synchronize on mLock. The preview view's context must be an Activity, since rotation is read
 * through its window manager.
 */
package com.jalvatra.media.video.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.jalvatra.util.Log;

@SuppressWarnings("deprecation")
public class VippieCamera implements IVippieCamera, SurfaceHolder.Callback {

    protected Context mContext;
    protected Camera mCamera;
    protected SurfaceView mCameraPreview;
    protected VippieCameraCapability mCameraCapability;

    private int mBufferSize;
    private boolean mStarted;
    private IVippieCameraUtils mVippieCameraUtils;
    private IVippieCameraListener mVippieCameraListener;
    private OrientationEventListener mOrientationEventListener;
    private int mDefaultRotation = 0;
    private int mDefaultCameraRotation = 0;
    private int mCameraRotation = 0;
    private int mOrientation = 0;
    private final Object mLock = new Object();


    /**
     * Registers for surface callbacks before opening, so a surface created afterwards is attached
     * to the camera in surfaceCreated.
     */
    protected VippieCamera(SurfaceView preview, IVippieCameraUtils camUtils, VippieCameraCapability bestMatchedCamera) {
        this.mCameraPreview = preview;
        this.mContext = preview.getContext();
        this.mCameraCapability = bestMatchedCamera;
        this.mVippieCameraUtils = camUtils;

        mCameraPreview.getHolder().addCallback(this);
        open();
    }

    /**
     * Any exception here, including a non-Activity context or a camera that fails to open, is
     * swallowed and leaves mCamera null. startRecording then throws before marking itself started,
     * logs it and stays stopped.
     */
    protected void open() {
        try {
            Log.v("VippieCamera: open()");
            mDefaultRotation = detectDefaultScreenRotation();
            // The initial frame rotation undoes the screen's default rotation: a default of 90
            // gives (-90 + 360) % 360 = 270, and 0 stays 0.
            mCameraRotation = (-mDefaultRotation + 360) % 360;

            mOrientationEventListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    int mNewOrientation = mOrientation;
                    // Negative values, the sensor's unknown-orientation report, are ignored.
                    // Readings snap to 0, 90 or 270 only within 15 degrees of them: 80 becomes 90,
                    // while 50 or 180 keep the previous value.
                    if (orientation >= 0) {
                        if (((orientation > 345) || (orientation < 15))) {
                            mNewOrientation = 0;
                        } else if (orientation > 75 && orientation < 105) {
                            mNewOrientation = 90;
                        } else if (orientation > 255 && orientation < 285) {
                            mNewOrientation = 270;
                        }

                        if (mNewOrientation != mOrientation) {
                            mOrientation = mNewOrientation;

                            // Only a change of bucket recomputes the frame rotation, not every
                            // sensor reading.
                            mCameraRotation = mVippieCameraUtils.calculateImageRotation(
                                    mCameraCapability.cameraId, mOrientation);
                        }
                    }
                }
            };

            if (mOrientationEventListener.canDetectOrientation()) {
                mOrientationEventListener.enable();
            }

            mCamera = mVippieCameraUtils.openCamera(mCameraCapability);

        } catch (Exception exception) {
            //failed to open camera
        }
    }

    @Override
    public void release() {
        Log.v("VippieCamera: release()");
        // Recording stops first, while the camera is still open, and the listener is cleared last
        // so it still gets onCameraRecordingStopped. The preview reference is nulled, so the
        // object is not reusable after release.
        stopRecording();

        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }

        mCameraPreview.getHolder().removeCallback(this);
        mCameraPreview = null;

        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        mVippieCameraListener = null;

    }


    private int detectDefaultScreenRotation() {
        Log.v("VippieCamera: detectDefaultScreenRotation()");
        // Maps the Surface rotation constant to degrees; unknown values count as 0.
        WindowManager wm = ((Activity) mContext).getWindowManager();
        int rotation = wm.getDefaultDisplay().getRotation();
        int degree;
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
            default:
                degree = 0;
        }
        return degree;
    }

    @Override
    public void setVippieCameraListener(IVippieCameraListener vippieCameraListener) {
        synchronized (mLock) {
            Log.v("VippieCamera: setVippieCameraListener(): " + vippieCameraListener);
            mVippieCameraListener = vippieCameraListener;
        }
    }

    @Override
    public void startRecording() {
        synchronized (mLock) {
            Log.v("VippieCamera: startRecording(), started: " + mStarted);

            // A second call while already started does nothing.
            if (!mStarted) {
                try {
                    mVippieCameraUtils.setupCameraParameters(mCamera, mCameraCapability);
                    //update default rotation
                    int defaultDisplayRotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
                    // The preview's on-screen rotation comes from the display rotation at this
                    // moment and is not updated later, unlike the per-frame rotation.
                    mDefaultCameraRotation = mVippieCameraUtils.getCameraDisplayOrientation(
                            mCameraCapability.cameraId, defaultDisplayRotation);

                    //update camera rotation
                    mCameraRotation = mVippieCameraUtils.calculateImageRotation(mCameraCapability.cameraId, mOrientation);
                    mCamera.setDisplayOrientation(mDefaultCameraRotation);

                    // Sized for 12 bits per pixel: 352x288 gives 352 * 288 * 12 / 8 = 152064
                    // bytes.
                    mBufferSize = mCameraCapability.width * mCameraCapability.height * 12 / 8;
                    // Three buffers circulate. With setPreviewCallbackWithBuffer the camera fills
                    // only queued buffers and skips frames when none is free, so each must be
                    // handed back after use.
                    mCamera.addCallbackBuffer(new byte[mBufferSize]);
                    mCamera.addCallbackBuffer(new byte[mBufferSize]);
                    mCamera.addCallbackBuffer(new byte[mBufferSize]);

                    mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] data, Camera camera) {
                            // Frames arriving after stop are not forwarded, and listener
                            // exceptions are logged so one bad frame does not end the stream.
                            if (mStarted) {
                                try {
                                    mVippieCameraListener.onCapturedFrame(VippieCamera.this, data,
                                            mCameraCapability.width, mCameraCapability.height, mCameraRotation);
                                } catch (Exception e) {
                                    Log.v(e);
                                }

                            }
                            // The buffer is re-queued on every path, so the listener must be done
                            // with data before returning, because the camera will refill it.
                            mCamera.addCallbackBuffer(data);
                        }

                    });

                    mCamera.setPreviewDisplay(mCameraPreview.getHolder());
                    mCamera.startPreview();

                    mStarted = true;
                    // The listener must be set before this call, since it is told here once the
                    // preview is running.
                    mVippieCameraListener.onCameraRecordingStarted(this);

                } catch (Exception e) {
                    //failed to start successfully
                    Log.v(e);
                }
            }
        }
    }

    @Override
    public void stopRecording() {
        synchronized (mLock) {
            try {
                Log.v("VippieCamera: stopRecording(), started: " + mStarted);
                // Callbacks are cleared after stopPreview so no further frames or errors arrive.
                // Failures in these calls are logged, and the state still becomes stopped and the
                // listener is told.
                if (mStarted) {
                    try {
                        mCamera.stopPreview();
                        mCamera.setErrorCallback(null);
                        mCamera.setPreviewCallback(null);
                        mCamera.setPreviewCallbackWithBuffer(null);
                    } catch (Exception e) {
                        Log.v(e);
                    }

                    mStarted = false;
                    mVippieCameraListener.onCameraRecordingStopped(this);

                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public boolean isRecording() {
        synchronized (mLock) {
            Log.v("VippieCamera: isRecording(): " + mStarted);
            return mStarted;
        }
    }

    @Override
    public boolean isFrontCamera() {
        Log.v("VippieCamera: isFrontCamera(): " + mCameraCapability.isFront);
        return mCameraCapability.isFront;
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v("VippieCamera: surfaceChanged ignored: " + format + ": " + width + "x" + height);
        // Does nothing
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        Log.v("VippieCamera: surfaceCreated");
        if (mCamera != null) {
            try {
                // A recreated surface is reattached to the open camera. On failure the preview
                // simply has no surface.
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
                // Cannot set the surface for the preview.
            }
        }
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("VippieCamera: surfaceDestroyed");
        if (mCamera != null) {
            try {
                // The camera is detached from a surface that is going away.
                mCamera.setPreviewDisplay(null);
            } catch (Exception e) {
                // Cannot unset the surface for the preview.
            }
        }
    }

}
