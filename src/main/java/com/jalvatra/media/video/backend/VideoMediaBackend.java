/*
 * Abstract base for video backends that keeps the context and render listener and wraps incoming
 * RGB buffers into frames for that listener. Camera previews go to the shared CameraPreviewHolder
 * rather than being stored here.
 */
package com.jalvatra.media.video.backend;

import android.content.Context;
import android.view.SurfaceView;

import com.jalvatra.media.video.camera.CameraPreviewHolder;
import com.jalvatra.media.video.renderer.IVideoRendererListener;
import com.jalvatra.media.video.renderer.VideoRGBFrame;

import java.nio.ByteBuffer;

public abstract class VideoMediaBackend implements IVideoMediaBackend {

    protected Context mContext;
    protected IVideoRendererListener mVideoRendererListener = null;

    protected VideoMediaBackend() {

    }

    @Override
    public void release() {
        mVideoRendererListener = null;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void setVideoRenderListener(IVideoRendererListener videoRendererListener) {
        mVideoRendererListener = videoRendererListener;
    }

    @Override
    public void setCameraPreview(SurfaceView preview) {
        // Passing a view here notifies whatever listener the shared holder has, which can start a
        // waiting camera controller.
        CameraPreviewHolder.getInstance().setCameraPreview(preview);
    }

    public void renderVideoFrame(final ByteBuffer frame, int width, int height) {

        // Frames arriving with no listener, including after release, are dropped.
        if (mVideoRendererListener != null) {
            mVideoRendererListener.renderFrame(new VideoRGBFrame(frame, width, height));
        }
    }


}
