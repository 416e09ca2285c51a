/*
 * Media backend whose audio and video handlers are anonymous implementations that do nothing:
 * their setters ignore input, the audio setters report 0, the queries report false and audio
 * statistics are null. The constructor hands the context to both handlers, and the synchronized
 * getters return them. release forwards to both handlers, audio first.
 */
package com.jalvatra.media;

import android.content.Context;
import android.view.SurfaceView;

import com.jalvatra.media.audio.AudioStreamStats;
import com.jalvatra.media.audio.backend.IAudioMediaBackend;
import com.jalvatra.media.video.backend.IVideoMediaBackend;
import com.jalvatra.media.video.renderer.IVideoRendererListener;

public class WebrtcMediaBackend implements IMediaBackend {
	/**
	 * Built as a field initializer, so it already exists when the constructor calls setContext on
	 * it.
	 */
	IAudioMediaBackend mAudioMediaHandler = new IAudioMediaBackend() {
		@Override
		public void setContext(Context context) {
		}

		@Override
		public void setInternetConnectionInfo(boolean wifi) {
		}

		@Override
		public boolean isLoudspeakerOn() {
			return false;
		}

		@Override
		public int setDtmfMode(boolean out) {
			return 0;
		}

		@Override
		public int setEchoCancellation(boolean enable) {
			return 0;
		}

		@Override
		public int setNoiseSuppresion(boolean enable) {
			return 0;
		}

		@Override
		public int setAutoGainControl(boolean enable) {
			return 0;
		}

		@Override
		public void release() {
		}

		@Override
		public int setCallMuted(int call, boolean mute) {
			return 0;
		}

		@Override
		public AudioStreamStats getCallAudioStreamStatistics(int call) {
			// Callers get null statistics for every call id and must allow for it.
			return null;
		}
	};

	IVideoMediaBackend mVideoMediaHandler;

	public WebrtcMediaBackend(Context context) {
		mAudioMediaHandler.setContext(context);
		// Assigned before the setContext call below, which would otherwise run on null.
		mVideoMediaHandler = new IVideoMediaBackend() {
			@Override
			public void setContext(Context context) {
			}

			@Override
			public void release() {
			}

			@Override
			public void setInternetConnectionType(boolean wifi) {
			}

			@Override
			public void setVideoSettings(int outWidth, int outHeight, int fps, int bitRate) {
			}

			@Override
			public void setVideoRenderListener(IVideoRendererListener videoRenderListener) {
			}

			@Override
			public void setDefaultDeviceOrientation(boolean portrait) {
			}

			@Override
			public void setDefaultCamera(boolean front) {
			}

			@Override
			public void setCameraPreview(SurfaceView argCameraPreview) {
			}

			@Override
			public boolean isCameraSwitchAvailable() {
				return false;
			}

			@Override
			public void switchCamera() {
			}
		};

		mVideoMediaHandler.setContext(context);
	}

	/**
	 * The getters and release share the backend's lock, so a handler is not returned while release
	 * is running.
	 */
	@Override
	synchronized public IAudioMediaBackend getAudioMediaHandler() {
		return this.mAudioMediaHandler;
	}

	@Override
	synchronized public IVideoMediaBackend getVideoMediaHandler() {
		return this.mVideoMediaHandler;
	}

	@Override
	synchronized public void release() {
		mAudioMediaHandler.release();
		mVideoMediaHandler.release();
	};
}
