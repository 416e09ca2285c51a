package com.jalvatra.media.audio;

import android.media.AudioManager;

/**
 * Audio settings of this device: audio mode, OpenSL use, workaround flags ("hacks"), recording
 * source and channel, and audio focus. AudioConfigurationSettings edits them and AudioController
 * applies them.
 */
public class AudioDeviceConfiguration {

	/** OpenSL values: 0 don't use, 1 use if available, 2 force use. */
	public static final int OPENSL_DONT_USE = 0;
	public static final int OPENSL_USE_IF_AVAILABLE = 1;
	public static final int OPENSL_FORCE = 2;

	public static class Configuration {
		private int mAudioMode = AudioManager.MODE_CURRENT;
		private int mOpenSL = OPENSL_USE_IF_AVAILABLE;
		private int mHacks = 0;
		private int mAudioSource = -1;
		private int mRecChannel = 0;
		private boolean mAudioFocus = true;

		/** The configured mode; MODE_CURRENT (-1) means automatic. */
		public synchronized int audioMode() {
			return mAudioMode;
		}

		public synchronized Configuration audioMode(int mode) {
			mAudioMode = mode;
			return this;
		}

		/** The mode to set during a call: automatic resolves to MODE_IN_COMMUNICATION. */
		public synchronized int getAudioMode() {
			return mAudioMode == AudioManager.MODE_CURRENT ? AudioManager.MODE_IN_COMMUNICATION : mAudioMode;
		}

		public synchronized int openSL() {
			return mOpenSL;
		}

		public synchronized Configuration openSL(int openSL) {
			mOpenSL = openSL;
			return this;
		}

		/** -1 is automatic, otherwise a MediaRecorder.AudioSource value. */
		public synchronized int audioSource() {
			return mAudioSource;
		}

		public synchronized Configuration audioSource(int audioSource) {
			mAudioSource = audioSource;
			return this;
		}

		/** 0 is the default channel setup, 1 mono. */
		public synchronized int recChannel() {
			return mRecChannel;
		}

		public synchronized Configuration recChannel(int recChannel) {
			mRecChannel = recChannel;
			return this;
		}

		/** True when every flag of hack (a power of two or a sum of them) is set. */
		public synchronized boolean isHackEnabled(int hack) {
			return (mHacks & hack) == hack;
		}

		public synchronized Configuration addHacks(int hacks) {
			mHacks |= hacks;
			return this;
		}

		public synchronized Configuration removeHacks(int hacks) {
			mHacks &= ~hacks;
			return this;
		}

		public synchronized boolean isAudioFocusEnabled() {
			return mAudioFocus;
		}

		public synchronized Configuration audioFocus(boolean enabled) {
			mAudioFocus = enabled;
			return this;
		}

		@Override
		public synchronized String toString() {
			return String.format("[audioMode=%d openSL=%d hacks=%d audioSource=%d recChannel=%d audioFocus=%b]",
					mAudioMode, mOpenSL, mHacks, mAudioSource, mRecChannel, mAudioFocus);
		}
	}

	private static Configuration sConfiguration;

	/**
	 * One configuration per process; changes made through it last until the process ends.
	 */
	public static synchronized Configuration getConfigurationForThisDevice() {
		if (sConfiguration == null) {
			sConfiguration = new Configuration();
		}
		return sConfiguration;
	}
}
