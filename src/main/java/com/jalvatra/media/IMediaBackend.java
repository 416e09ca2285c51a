/*
 * Contract for a media backend: separate audio and video handlers and one release call.
 */
package com.jalvatra.media;

import com.jalvatra.media.audio.backend.IAudioMediaBackend;
import com.jalvatra.media.video.backend.IVideoMediaBackend;

public interface IMediaBackend {
	IAudioMediaBackend getAudioMediaHandler();
	IVideoMediaBackend getVideoMediaHandler();
	void release();
}
