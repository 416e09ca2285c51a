/*
 * Do-nothing camera: it never records, reports a non-front camera and never calls its listener, so
 * a caller waiting for capture callbacks gets none.
 */
package com.jalvatra.media.video.camera;

public class FakeCamera implements IVippieCamera{

	@Override
	public void startRecording() {
		//empty
	}

	@Override
	public void stopRecording() {
		//empty
	}

	@Override
	public void setVippieCameraListener(IVippieCameraListener vippieCameraListener) {
		//empty
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public boolean isFrontCamera() {
		return false;
	}

	@Override
	public void release() {
		//empty
	}
}
