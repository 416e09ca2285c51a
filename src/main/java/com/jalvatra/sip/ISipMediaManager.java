/*
 * Media operations the SIP layer exposes: video preview, rendering and camera switching,
 * start/stop pairs for ringing, dialing, knocking, beep and on-hold sounds, and voice and ring
 * volume steps.
 */
package com.jalvatra.sip;

import android.view.SurfaceView;

import com.jalvatra.media.video.renderer.IVideoRendererListener;

public interface
ISipMediaManager
{
	void setVideoRenderListener(IVideoRendererListener videoRenderListener);

	void setCameraPreview(SurfaceView cameraPreview);
	
	void switchCamera();

	void playMessageSent();

	void playNotification(String contact, String txt);

	void startKnocking();

	void stopKnocking();

	void startBeepBeep();

	void playBeepBeepShort();

	void stopBeepBeep();

	void startRinging(SipUri uri);

	void stopRinging();

	void startDialing();

	void stopDialing();

	void startPlayOnHoldMusic();

	void stopPlayOnHoldMusic();

	boolean isCameraSwitchAvailable();

	void incVoiceVolume();

	void decVoiceVolume();

	void incRingVolume();

	void decRingVolume();
}
