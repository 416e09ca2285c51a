/*
 * Process-wide holder of the local camera preview view that tells one listener whether a preview
 * is available. Both setters notify. A listener registered late still hears the current state at
 * once, and a preview set later reaches the listener already registered.
 */
package com.jalvatra.media.video.camera;

import android.view.SurfaceView;

public class CameraPreviewHolder {
    public interface ICameraPreviewProviderListener {
        void onCameraPreviewProvided(SurfaceView preview);
        void onCameraPreviewDisabled();
    }

    private static CameraPreviewHolder sInstance = null;

    protected ICameraPreviewProviderListener mCameraPreviewListener = null;
    protected SurfaceView mLocalCameraPreview = null;

    public static synchronized CameraPreviewHolder getInstance() {
        if (sInstance == null) {
            sInstance = new CameraPreviewHolder();
        }
        return sInstance;
    }

    public void setCameraPreview(final SurfaceView preview) {
        mLocalCameraPreview = preview;
        if (mCameraPreviewListener != null) {
            if (mLocalCameraPreview != null) {
                mCameraPreviewListener.onCameraPreviewProvided(mLocalCameraPreview);
            } else {
                mCameraPreviewListener.onCameraPreviewDisabled();
            }
        }
    }

    public SurfaceView getCameraPreview() {
        return mLocalCameraPreview;
    }

    /**
     * A new listener replaces the old one, and passing null unregisters without any callback. A
     * non-null listener is called back immediately, with onCameraPreviewDisabled when no preview
     * is set.
     */
    public void setCameraPreviewListener(ICameraPreviewProviderListener listener) {
        mCameraPreviewListener = listener;

        if (mCameraPreviewListener != null) {
            if (mLocalCameraPreview != null) {
                mCameraPreviewListener.onCameraPreviewProvided(mLocalCameraPreview);
            } else {
                mCameraPreviewListener.onCameraPreviewDisabled();
            }
        }
    }
}
