/*
 * Base media manager that owns a media backend created at construction and forwards
 * render-listener, camera-preview and camera-switch calls to its video handler. As a SIP manager
 * listener it reacts only to onReady, where it pushes the current Wi-Fi state and the video
 * settings from Settings into the audio and video handlers; its other callbacks are empty.
 */
package com.jalvatra.sip;

import android.view.SurfaceView;

import com.jalvatra.media.IMediaBackend;
import com.jalvatra.media.MediaBackendFactory;
import com.jalvatra.media.video.renderer.IVideoRendererListener;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;

public abstract class
AbstractSipMediaManager
implements ISipMediaManager, ISipManager.SipManagerListener
{
	
	// media backend
	protected IMediaBackend mMediaBackend;
	
	protected AbstractSipMediaManager()
	{
		// The render-listener and preview setters check this for null, while onReady, switchCamera
		// and isCameraSwitchAvailable dereference it directly.
		mMediaBackend = MediaBackendFactory.createMediaBackend(VippieApplication.getContext());
	}
	
	public void setVideoRenderListener(IVideoRendererListener videoRenderListener)
	{
		if (mMediaBackend != null)
			mMediaBackend.getVideoMediaHandler().setVideoRenderListener(videoRenderListener);
		else
			Log.w("AbstractSipMediaManager error setting VideoRendererListener, mMediaBackend is null");
	}

	/* ISipManager.SipManagerListener methods */
	public void onOpen(ISipManager sipManager) {}

	public void onReady(ISipManager sipManger)
	{
		// pass network status to the media handlers
		boolean isWifiConnectionActive = VippieApplication.isWifiConectionActive();
		// The Wi-Fi flag is read once and given both to the audio handler here and to the video
		// handler at the end, so both see the same connection type.
		mMediaBackend.getAudioMediaHandler().setInternetConnectionInfo(isWifiConnectionActive);
		
		// get video settings
		Settings current = VippieApplication.getSettings();		
		// Only FRONT selects the front camera; DEFAULT and MAIN both pass false to
		// setDefaultCamera.
		boolean bFrontCamera = (current.getVideoCamera() == Settings.VideoCamera.FRONT);
		Settings.VideoSize videoSize = current.getVideoSize();
		int nVideoFPS = current.getVideoFPS();
		int nVideoBPS = current.getVideoBPS();
		
		// set video settings		
		mMediaBackend.getVideoMediaHandler().setVideoSettings(videoSize.width, videoSize.height, nVideoFPS, nVideoBPS);
		mMediaBackend.getVideoMediaHandler().setDefaultCamera(bFrontCamera);
		mMediaBackend.getVideoMediaHandler().setDefaultDeviceOrientation(true);
		mMediaBackend.getVideoMediaHandler().setInternetConnectionType(isWifiConnectionActive);
	}

	public void onClose(ISipManager sipManager) {}

	public void onRegistrationStarted(ISipManager sipManager) {}

	public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String regstateInfo) {}
	
	
	/* ISipMediaManager methods */
	
	@Override
	public void setCameraPreview(SurfaceView cameraPreview) {
		
		if (mMediaBackend != null)
			mMediaBackend.getVideoMediaHandler().setCameraPreview(cameraPreview);
		else
			Log.w("AbstractSipMediaManager error setting CameraPreview, mMediaBackend is null");
	}

	@Override
	public void switchCamera()
	{
		mMediaBackend.getVideoMediaHandler().switchCamera();
	}

	@Override
	public boolean isCameraSwitchAvailable()
	{
		return mMediaBackend.getVideoMediaHandler().isCameraSwitchAvailable();
	}
}
