/*
 * Stand-in for org.webrtc.VideoRendererGui of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): renderer windows in percent of one GLSurfaceView,
 * checked when made; draws nothing.
 */
package org.webrtc;

import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;

public class VideoRendererGui {

    /** One renderer in the view. */
    public static class Renderer implements VideoRenderer.Callbacks {
    }

    public static synchronized void setView(GLSurfaceView view, Runnable eglContextReadyCallback) {
        if (eglContextReadyCallback != null) {
            eglContextReadyCallback.run();
        }
    }

    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
        if (x < 0 || x > 100 || y < 0 || y > 100 || width < 0 || width > 100 || height < 0 || height > 100
                || x + width > 100 || y + height > 100) {
            throw new RuntimeException("Incorrect window parameters.");
        }
        return new Renderer();
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
    }

    public static synchronized void setRendererEvents(VideoRenderer.Callbacks renderer,
            RendererCommon.RendererEvents events) {
    }

    /** No EGL context exists without the native renderer. */
    public static synchronized EGLContext getEGLContext() {
        return null;
    }

    public static synchronized void dispose() {
    }
}
