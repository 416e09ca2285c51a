/*
 * Contract for a video backend: callers configure frame size, rate, bitrate, camera and
 * orientation, attach a render listener and preview surface, switch cameras, and release it when
 * done.
 */
package com.jalvatra.media.video.backend;

import android.content.Context;
import android.view.SurfaceView;

import com.jalvatra.media.video.renderer.IVideoRendererListener;

public interface IVideoMediaBackend {

	void setVideoSettings(int frameWidth, int frameHeight, int frameRate, int maxKbps);
	void setContext(Context context);
	void setVideoRenderListener(IVideoRendererListener videoRendererListener);
	void setCameraPreview(SurfaceView view);
	void setInternetConnectionType(boolean isHighInternetConnectionType);
	void setDefaultCamera(boolean defaultCamera);
	void setDefaultDeviceOrientation(boolean portrait);
	void switchCamera();
	void release();
	boolean isCameraSwitchAvailable();
}
