package com.jalvatra.media.audio.backend;

import android.content.Context;

import com.jalvatra.media.audio.AudioStreamStats;

/**
 * Audio side of a media backend. The int setters return 0 on success.
 */
public interface IAudioMediaBackend {

	void setContext(Context context);

	void setInternetConnectionInfo(boolean wifi);

	boolean isLoudspeakerOn();

	int setDtmfMode(boolean out);

	int setEchoCancellation(boolean enable);

	int setNoiseSuppresion(boolean enable);

	int setAutoGainControl(boolean enable);

	void release();

	int setCallMuted(int call, boolean mute);

	AudioStreamStats getCallAudioStreamStatistics(int call);
}
