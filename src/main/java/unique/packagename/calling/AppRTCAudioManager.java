package unique.packagename.calling;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import com.jalvatra.sip.ISipMediaManager;
import com.jalvatra.sip.SipUri;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import unique.packagename.VippieApplication;
import unique.packagename.sip.SipMediaManager;

/**
 * AppRTCAudioManager manages audio device routing and call sounds.
 */
public class AppRTCAudioManager {
	private static final String TAG = AppRTCAudioManager.class.getSimpleName();

	public interface OnAudioDeviceStateChanged {
		void onSpeakerChanged(boolean activated);
	}

	/**
	 * AudioDevice is the names of possible audio devices that we currently
	 * support.
	 */
	public enum AudioDevice {
		SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
	};

	public enum AudioMode {
		NONE, RINGING, DIALING, ACTIVE, STOP, CLOSE
	};

	private boolean initialized = false;

	/**
	 * AudioManager state.
	 */
	private AudioManager audioManager;
	private OnAudioDeviceStateChanged onDeviceStateChanged;

	private int savedAudioMode = AudioManager.MODE_INVALID;

	private boolean savedIsSpeakerPhoneOn = false;
	private boolean savedIsMicrophoneMute = false;

	private AudioMode currentMode = AudioMode.NONE;
	private boolean playMusicOnHold = true;

	/**
	 * Each pending toggle flips this flag, so two toggles cancel out. init uses it to invert the
	 * default device.
	 */
	private boolean isModeChangedBeforeInit = false;

	/**
	 * Toggles only when exactly two devices are listed, which is speaker plus earpiece. On a fresh
	 * instance the set is empty until init, so the call does nothing. Pending toggles are recorded
	 * only when the set still holds two entries without initialization, as after a close.
	 */
	public void changeSpeaker() {
		if (audioDevices.size() == 2) {
			if (initialized) {
				AudioDevice desiredDevice;

				switch (selectedAudioDevice) {
				case SPEAKER_PHONE:
					desiredDevice = AudioDevice.EARPIECE;
					break;
				case EARPIECE:
					desiredDevice = AudioDevice.SPEAKER_PHONE;
					break;
				default:
					desiredDevice = selectedAudioDevice;
				}
				setAudioDevice(desiredDevice);
			} else {
				isModeChangedBeforeInit = !isModeChangedBeforeInit;
			}
		}
	}

	/**
	 * AudioDevice state.
	 */
	// Set of available audio devices.
	private final Set<AudioDevice> audioDevices = new HashSet<AppRTCAudioManager.AudioDevice>();
	// Selected audio device.
	private AudioDevice selectedAudioDevice;
	// Overrides the default behavior of audio device switching and uses
	// "defaultAudioDevice" instead.
	private AudioDevice defaultAudioDevice;

	// Broadcast receiver which detects when headset is plugged/unplugged.
	private BroadcastReceiver wiredHeadsetReceiver;

	/**
	 * Construction.
	 */
	static AppRTCAudioManager create(Context context, OnAudioDeviceStateChanged onDeviceStateChanged) {
		return new AppRTCAudioManager(context, onDeviceStateChanged);
	}

	private SipMediaManager mMediaManager;

	private AppRTCAudioManager(Context context, OnAudioDeviceStateChanged onDeviceStateChanged) {
		this.onDeviceStateChanged = onDeviceStateChanged;
		audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		AppRTCUtils.logDeviceInfo(TAG);
	}

	/**
	 * A second call returns early. The mode, speaker and mute state are saved so close can restore
	 * them. With useSpeaker the default device is the speaker, otherwise the earpiece.
	 */
	public void init(Context context, boolean useSpeaker) {
		if (initialized) {
			return;
		}
		Log.d(TAG, "init");

		// These must be read before setMode and setMicrophoneMute below change them.
		savedAudioMode = audioManager.getMode();
		savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
		savedIsMicrophoneMute = audioManager.isMicrophoneMute();

		// MODE_IN_COMMUNICATION gives the best possible VoIP performance.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		// Always disable microphone mute during a call.
		setMicrophoneMute(false);

		// A speaker toggle made before init inverts the initial choice.
		if (isModeChangedBeforeInit) {
			if (!useSpeaker) {
				useSpeaker = true;
			} else {
				useSpeaker = false;
			}
			isModeChangedBeforeInit = false;
		}

		if (useSpeaker) {
			defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
		} else {
			defaultAudioDevice = AudioDevice.EARPIECE;
		}

		// Do initial selection of audio device.
		selectedAudioDevice = null;
		updateAudioDeviceState(context, hasWiredHeadset());
		// Register receiver for broadcast intents related to adding/removing a
		// wired headset.

		registerForWiredHeadsetIntentBroadcast(context);

		mMediaManager = new SipMediaManager(context);

		initialized = true;

	}

	public void close(Context context) {
		Log.d(TAG, "close");

		// Setting currentMode to NONE first means the CLOSE branch below is never skipped. The
		// sounds stop and the short beep plays on every close, even a repeated one.
		setAudioMode(AudioMode.NONE, true, null);

		if (initialized) {
			unregisterForWiredHeadsetIntentBroadcast(context);

			// Restore previously stored audio states.
			setSpeakerphoneOn(savedIsSpeakerPhoneOn);
			setMicrophoneMute(savedIsMicrophoneMute);

			audioManager.setMode(savedAudioMode);

			initialized = false;
		}

		// Abandon audio focus. Gives the previous focus owner, if any, focus.
		audioManager.abandonAudioFocus(null);
		setAudioMode(AudioMode.CLOSE, true, null);
	}

	/**
	 * Changes selection of the currently active audio device.
	 */
	public boolean setAudioDevice(AudioDevice device) {
		// Three outcomes. Asking for the device already selected does nothing and returns false.
		// When exactly speaker and earpiece are available, the device is routed through the
		// speakerphone flag. Otherwise, with a headset only or a speaker only, the device is
		// recorded as both selected and default, and a headset also turns the speakerphone off.
		boolean result = false;
		if (selectedAudioDevice == device) {
			Log.d(TAG, "setAudioDevice device=" + device + " already set");
		} else

		if (audioDevices.size() == 2 && audioDevices.contains(AudioDevice.EARPIECE) && audioDevices.contains(AudioDevice.SPEAKER_PHONE)) {
			Log.d(TAG, "setAudioDevice device=" + device);

			switch (device) {
			case SPEAKER_PHONE:
				setSpeakerphoneOn(true);

				selectedAudioDevice = AudioDevice.SPEAKER_PHONE;
				break;
			case EARPIECE:
				setSpeakerphoneOn(false);

				selectedAudioDevice = AudioDevice.EARPIECE;
				break;
			case WIRED_HEADSET:
				setSpeakerphoneOn(false);
				selectedAudioDevice = AudioDevice.WIRED_HEADSET;
				break;

			default:
				Log.e(TAG, "Invalid audio device selection");

			}
			result = true;

		} else {
			Log.d(TAG, "setAudioDevice device=" + device + " as default");
			if (device == AudioDevice.WIRED_HEADSET) {
				setSpeakerphoneOn(false);
			}
			selectedAudioDevice = device;
			defaultAudioDevice = device;
			result = true;

		}
		return result;
	}

	/**
	 * Returns current set of available/selectable audio devices.
	 */
	public Set<AudioDevice> getAudioDevices() {
		// This is a snapshot copy, so later device changes do not show in it.
		return Collections.unmodifiableSet(new HashSet<AudioDevice>(audioDevices));
	}

	/**
	 * Returns the currently selected audio device.
	 */
	public AudioDevice getSelectedAudioDevice() {
		return selectedAudioDevice;
	}

	/**
	 * Helper method for receiver registration.
	 */
	private void registerForWiredHeadsetIntentBroadcast(Context context) {
		// Registers only once. ACTION_HEADSET_PLUG is sticky, so onReceive fires right after
		// registration with the current state.
		if (wiredHeadsetReceiver == null) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

			// Receiver which handles changes in wired headset availability.
			wiredHeadsetReceiver = new BroadcastReceiver() {
				private static final int STATE_UNPLUGGED = 0;
				private static final int STATE_PLUGGED = 1;
				private static final int HAS_NO_MIC = 0;
				private static final int HAS_MIC = 1;

				@Override
				public void onReceive(Context context, Intent intent) {
					int state = intent.getIntExtra("state", STATE_UNPLUGGED);
					int microphone = intent.getIntExtra("microphone", HAS_NO_MIC);
					String name = intent.getStringExtra("name");
					Log.d(TAG, "BroadcastReceiver.onReceive" + AppRTCUtils.getThreadInfo() + ": " + "a=" + intent.getAction() + ", s=" + (state == STATE_UNPLUGGED ? "unplugged" : "plugged") + ", m=" + (microphone == HAS_MIC ? "mic" : "no mic") + ", n=" + name + ", sb=" + isInitialStickyBroadcast());
					switch (state) {
					case STATE_UNPLUGGED:
						// state == STATE_PLUGGED is false here, so the set is rebuilt without the
						// headset.
						updateAudioDeviceState(context, state == STATE_PLUGGED);
						break;
					case STATE_PLUGGED:
						// A plug event is ignored while the headset is already selected. This
						// covers the sticky replay that arrives right after init when init already
						// found a headset.
						if (selectedAudioDevice != AudioDevice.WIRED_HEADSET) {
							updateAudioDeviceState(context, state == STATE_PLUGGED);
						}
						break;
					default:
						Log.e(TAG, "Invalid state");
					}
				}
			};
			context.registerReceiver(wiredHeadsetReceiver, filter);
		}

		// Note: the intent we register for here is sticky, so it'll tell us
		// immediately what the last action was (plugged or unplugged).
	}

	/**
	 * Helper method for unregistration of an existing receiver.
	 */
	private void unregisterForWiredHeadsetIntentBroadcast(Context context) {
		if (wiredHeadsetReceiver != null) {
			// The receiver is unregistered for any context; one that was already released is
			// tolerated. The reference is dropped in every case, so the next init registers a
			// fresh receiver.
			try {
				context.unregisterReceiver(wiredHeadsetReceiver);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Receiver was not registered", e);
			}
			wiredHeadsetReceiver = null;
		}
	}

	/**
	 * Sets the speaker phone mode.
	 */
	private void setSpeakerphoneOn(boolean on) {
		// The listener is told before the no-change check, so it hears every request, including
		// repeats.
		if (onDeviceStateChanged != null)
			onDeviceStateChanged.onSpeakerChanged(on);
		boolean wasOn = audioManager.isSpeakerphoneOn();
		if (wasOn == on) {
			return;
		}

		audioManager.setSpeakerphoneOn(on);
	}

	/**
	 * Sets the microphone mute state.
	 */
	public void setMicrophoneMute(boolean on) {
		boolean wasMuted = audioManager.isMicrophoneMute();
		if (wasMuted == on) {
			return;
		}

		audioManager.setMicrophoneMute(on);
	}

	public boolean isMicrophoneMute() {
		return audioManager.isMicrophoneMute();
	}

	/**
	 * Gets the current earpiece state.
	 */
	private boolean hasEarpiece(Context context) {
		// An earpiece is assumed on any device with telephony. Without telephony only the speaker
		// is listed.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Checks whether a wired headset is connected or not. This is not a valid
	 * indication that audio playback is actually over the wired headset as
	 * audio routing depends on other conditions. We only use it as an early
	 * indicator (during initialization) of an attached wired headset.
	 */
	@Deprecated
	private boolean hasWiredHeadset() {
		return audioManager.isWiredHeadsetOn();
	}

	/**
	 * Updates list of possible audio devices and make new device selection.
	 */
	private void updateAudioDeviceState(Context context, boolean hasWiredHeadset) {
		// Update the set of available audio devices.
		audioDevices.clear();

		// The set is rebuilt from scratch on every call. Selection order is the headset if
		// present, then the default if available, then the speaker.
		if (hasWiredHeadset) {
			// If a wired headset is connected, then it is the only possible
			// option.

			audioDevices.add(AudioDevice.WIRED_HEADSET);
		} else {
			// No wired headset, hence the audio-device list can contain
			// speaker phone
			// (on a tablet), or speaker phone and earpiece (on mobile phone).

			audioDevices.add(AudioDevice.SPEAKER_PHONE);
			if (hasEarpiece(context)) {
				audioDevices.add(AudioDevice.EARPIECE);
			}

		}

		Log.d(TAG, "audioDevices: " + audioDevices);

		// Update selected audio device.
		if (hasWiredHeadset) {
			// A plugged headset becomes the default. For example, plug in and the set is
			// {WIRED_HEADSET}, so the default is WIRED_HEADSET. Unplug and the set is
			// {SPEAKER_PHONE, EARPIECE}, which no longer contains the default, so the speaker is
			// chosen whatever the default was before.
			setAudioDevice(AudioDevice.WIRED_HEADSET);
		} else if (audioDevices.contains(defaultAudioDevice)) {
			setAudioDevice(defaultAudioDevice);
		} else {
			setAudioDevice(AudioDevice.SPEAKER_PHONE);
		}

	}

	public boolean isSpeakerOn() {
		return audioManager.isSpeakerphoneOn();
	}

	/**
	 * Entering ACTIVE from another mode stops every call sound. ACTIVE while already ACTIVE
	 * switches hold music: it starts if enabled and this is not a confirmation, and stops
	 * otherwise. currentMode is updated for every mode, including NONE.
	 */
	public void setAudioMode(AudioMode audioMode, boolean isCallInConfirmation, SipUri remoteUri) {

		ISipMediaManager mManager = VippieApplication.getSipManager().getMediaManager();
		Log.d(TAG, "setAudioMode: before:" + currentMode + " after:" + audioMode);

		switch (audioMode) {
		case ACTIVE:
			if (currentMode == AudioMode.ACTIVE) {
				if (playMusicOnHold && !isCallInConfirmation) {
					Log.d(TAG, "setAudioMode: start playing music on hold");
					mManager.startPlayOnHoldMusic();
				} else {
					Log.d(TAG, "setAudioMode: stop playing music on hold");
					mManager.stopPlayOnHoldMusic();
				}
			} else {
				mManager.stopRinging();
				mManager.stopKnocking();
				mManager.stopDialing();
				mManager.stopBeepBeep();
			}
			break;

		case RINGING:
			if (isCallInConfirmation) {
				mManager.startBeepBeep();
			} else {
				mManager.startRinging(remoteUri);

				// Focus is requested only for a real ring, not for the confirmation beep. close
				// abandons it.
				audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			}

			break;
		case DIALING:

			mManager.startDialing();

			break;
		case STOP:
			// STOP and CLOSE skip the stop sequence when that mode is already current.
			if (currentMode != AudioMode.STOP) {
				mManager.stopRinging();
				mManager.stopKnocking();
				mManager.stopDialing();
				mManager.stopBeepBeep();
			}
			break;
		case CLOSE:
			if (currentMode != AudioMode.CLOSE) {
				mManager.stopRinging();
				mManager.stopKnocking();
				mManager.stopDialing();
				mManager.stopBeepBeep();
				mManager.playBeepBeepShort();

			}
			break;

		default:
			break;
		}

		currentMode = audioMode;
	}

	public void setPlayMusicOnHold(boolean enable) {
		playMusicOnHold = enable;

		// Disabling stops any hold music at once. Enabling starts nothing until the next
		// ACTIVE-while-ACTIVE call.
		if (!enable) {
			Log.d(TAG, "stop playing music if current in progress");
			VippieApplication.getSipManager().getMediaManager().stopPlayOnHoldMusic();
		}
	}
}
