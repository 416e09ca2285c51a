/*
 * Stand-in for org.webrtc.VideoRendererGui of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): renderers laid out in percent of one GLSurfaceView; draws nothing.
 */
package org.webrtc;

import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

public class VideoRendererGui {

    /** One renderer's place in the view, in percent, and how it scales. */
    public static class Renderer implements VideoRenderer.Callbacks {
        public int x;
        public int y;
        public int width;
        public int height;
        public RendererCommon.ScalingType scalingType;
        public boolean mirror;
        RendererCommon.RendererEvents events;

        void set(int x, int y, int width, int height, RendererCommon.ScalingType scalingType, boolean mirror) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }
    }

    private static GLSurfaceView sView;
    private static final ArrayList<Renderer> sRenderers = new ArrayList<Renderer>();

    public static synchronized void setView(GLSurfaceView view, Runnable eglContextReadyCallback) {
        sView = view;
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
        Renderer renderer = new Renderer();
        renderer.set(x, y, width, height, scalingType, mirror);
        sRenderers.add(renderer);
        return renderer;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
        if (renderer instanceof Renderer) {
            ((Renderer) renderer).set(x, y, width, height, scalingType, mirror);
        }
    }

    public static synchronized void setRendererEvents(VideoRenderer.Callbacks renderer,
            RendererCommon.RendererEvents events) {
        if (renderer instanceof Renderer) {
            ((Renderer) renderer).events = events;
        }
    }

    /** No EGL context exists without the native renderer. */
    public static synchronized EGLContext getEGLContext() {
        return null;
    }

    public static synchronized void dispose() {
        sRenderers.clear();
        sView = null;
    }
}
