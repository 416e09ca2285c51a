/*
 * Plays the sounds and vibrations for calls and messages. Incoming calls use a ring thread that
 * loops a ringtone and vibrates. Knocks use the same kind of thread with vibration only. Dialing,
 * hold music and busy beeps use looping players, and notifications and sent messages use one-shot
 * sounds. The call ringtone and vibration come from the Policy stored for the caller's login, or
 * from the global policy when that caller's custom notification is off; when mute is on, the ring
 * has no sound and vibration is off. The dialing, hold and beep loops share mMediaPlayer, so the
 * first one started keeps playing until one of the stop methods releases and clears it.
 */
package unique.packagename.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jalvatra.sip.AbstractSipMediaManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.io.IOException;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.service.SipService;
import unique.packagename.settings.preference.VibrationPreference;

public class SipMediaManager extends AbstractSipMediaManager {
	
	/**
	 * Thread of the current incoming-call ring; while it is non-null, startRinging returns at
	 * once.
	 */
	protected MediaPlayerRingtoneThread mRingingThread;
	/**
	 * Set by startKnocking, or by startRinging to the same thread as mRingingThread; while it is
	 * non-null, startKnocking starts nothing.
	 */
	protected MediaPlayerRingtoneThread mKnockingThread;
	/**
	 * Player shared by the dialing tone, hold music and beep loop; each start method fills it only
	 * when it is null.
	 */
	protected MediaPlayer mMediaPlayer;
	protected AudioManager mAudioManager;
	protected Vibrator mVibrator;
	protected Context mContext;

	/**
	 * Caches the audio and vibrator services; the context is also used for every player data
	 * source and resource URI.
	 */
	public SipMediaManager(Context ctx) {
		mContext = ctx;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onAccounts(ISipManager manager) {
	}

	@Override
	public void incVoiceVolume() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
				AudioManager.FLAG_SHOW_UI);
	}

	@Override
	public void decVoiceVolume() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_SHOW_UI);
	}

	@Override
	public void incRingVolume() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE,
				AudioManager.FLAG_SHOW_UI);
	}

	@Override
	public void decRingVolume() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_SHOW_UI);
	}

	private Uri getVippieRingtoneUri() {
		return getRawResource(R.raw.incoming_call);
	}
	
	private Uri getVippieSmsRingtoneUri() {
		return getRawResource(R.raw.incoming_sms);
	}
	
	private Uri getVippieOutgoingSmsRingtoneUri() {
		return getRawResource(R.raw.sent_sms);
	}
	
	@Override
	public void startRinging(SipUri sipUri) {
		if(null != mRingingThread) {
			return;
		}
		
		Log.d("SipAudioManager: is default vippie ringtone enabled?: "
				+VippieApplication.getSettings().isVippieRingtoneOn());
		
		Uri defaultRingtoneUri = null;
		VibrationPreference.Type type = VibrationPreference.Type.TYPE_OFF;
		
		PoliciesRepository policyRepository = new PoliciesRepository();
		
		// The caller's user part is the key for the per-contact SIP-login policy.
		Policy policy = policyRepository.fetch(sipUri.getUser(), Policy.TYPE_SIP_LOGIN);		
		
		// When mute is on, the URI stays null and the type stays TYPE_OFF, so the thread plays no
		// sound.
		if (!policy.isMuteEnabledAndValidate()) {
			if (policy.enableCustomNotification()) {
				defaultRingtoneUri = policy.getCallRingtoneUri();
				type = policy.getCallVibrateType();
			}
			else {
				//Global settings(default)
				policy = policyRepository.fetch("settings_global", Policy.TYPE_SIP_LOGIN);
				defaultRingtoneUri = policy.getCallRingtoneUri();
				type = policy.getCallVibrateType();				
			}
		}
		
		// start begins the vibration at once; the sound only begins inside run.
		mRingingThread = new MediaPlayerRingtoneThread(defaultRingtoneUri, type);
		mRingingThread.start();
		mKnockingThread = mRingingThread;
	}

	@Override
	public void stopRinging() {
		// Only clears the thread's flag; the thread releases its player and cancels vibration once
		// its next 100 ms poll sees the change.
		if (null != mRingingThread) {
			mRingingThread.stopPlaying();
			mRingingThread = null;
		}		
	}
	
	@Override synchronized
	public void startKnocking() {
		if(mKnockingThread == null) {
			// No ringtone URI, so startMediaPlayer skips playback and a knock only vibrates with
			// the default type.
			mKnockingThread = new MediaPlayerRingtoneThread(null, VibrationPreference.Type.TYPE_DEFAULT);
			mKnockingThread.start();
		}
	}
	
	@Override
	public synchronized void stopKnocking() {
		if(mKnockingThread == null) {
			return;
		}
		mKnockingThread.stopPlaying();
		mKnockingThread = null;
	}
	
	/**
	 * Runs one ring or knock. start sets the flag and begins repeating vibration unless the ringer
	 * is silent. run then polls the ringer mode every 100 ms and starts the looping player
	 * whenever the mode changes to normal. When stopPlaying clears the flag, run releases the
	 * player and cancels the vibration.
	 */
	private class MediaPlayerRingtoneThread extends Thread {
		
		/**
		 * Set true in start before the thread runs, so that run does not exit at once.
		 */
		private boolean mPlaying = false;
		private Uri mRingtoneUri = null;
		private MediaPlayer mMediaPlayer = null;
		private VibrationPreference.Type mVibrationType;
		
		public MediaPlayerRingtoneThread(Uri ringtoneUri,@NonNull  VibrationPreference.Type vibrationType) {
			mRingtoneUri = ringtoneUri;
			mVibrationType = vibrationType;
		}
		
		public synchronized void stopPlaying() {
			mPlaying = false;
	    }
		
		@Override
		public synchronized void start() {
			mPlaying = true;
			final int mode = mAudioManager.getRingerMode();
			
			if (mode != AudioManager.RINGER_MODE_SILENT) {
				// Repeat index 0 loops the vibration pattern from its start until stopMediaPlayer
				// calls cancel.
				mVibrator.vibrate(mVibrationType.getVibrationTime(), 0);
			}
			super.start();
		}
		
		public void run() {
			if (mPlaying) {
				// Remembers the mode, so sound starts again only on a change into normal mode, for
				// example from vibrate to normal.
				int audoManagerMode = mAudioManager.getRingerMode();
				if (audoManagerMode == AudioManager.RINGER_MODE_NORMAL) {
					startMediaPlayer();
				}
				// The outer loop resumes polling after an exception is logged, so only a cleared
				// flag ends the ring.
				while (mPlaying) {
					try {
						while (mPlaying) {
							sleep(100);
							int mode = mAudioManager.getRingerMode();
							if (audoManagerMode != mode) {
								// Leaving normal mode does not stop a player that is already
								// playing; it keeps sounding until the ring ends.
								if (mode ==  AudioManager.RINGER_MODE_NORMAL) {
									startMediaPlayer();
								}
								audoManagerMode = mode;
							}
						}
					} catch (IllegalStateException le) {
						Log.e(le);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				stopMediaPlayer();
			}
		}
		
		private void startMediaPlayer() {
			// A null URI plays nothing, and an existing player is kept, so repeated mode switches
			// never stack players.
			if (mRingtoneUri != null && mMediaPlayer == null) {
				int streamType = AudioManager.STREAM_RING;
				// With the Bluetooth setting on, the ring is played on the voice-call stream
				// instead of the ring stream.
				if (VippieApplication.getSettings().isBluetoothEnable()) {
					streamType = AudioManager.STREAM_VOICE_CALL;
				}
				mMediaPlayer = playWithMediaPlayer(mRingtoneUri, streamType, true);
			}
		}
		
		/**
		 * Cancelling here also stops the vibration that start began, even when no sound was ever
		 * played.
		 */
		private void stopMediaPlayer() {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			if (mVibrator != null) {
				mVibrator.cancel();
			}
		}
	}

	/**
	 * Loops a raw resource on the voice-call stream at 80% volume. If setting the source or
	 * preparing throws an IOException, it releases the player and returns null. Callers store the
	 * result in mMediaPlayer, so a failed start leaves the field null and a later start can try
	 * again.
	 */
	private MediaPlayer startLoopingPlayer(int rawResource) {
		final MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		try {
			Uri beep = getRawResource(rawResource);
			mediaPlayer.setDataSource(mContext, beep);
			mediaPlayer.prepare();
			mediaPlayer.setVolume(0.8f, 0.8f);
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		} catch (IOException ignore) {
			Log.e(ignore);
			mediaPlayer.release();
			return null;
		}
		return mediaPlayer;
	}

	@Override
	public synchronized void startDialing() {
		Log.d("SipAudioManager - Start dialing");
		if(null == mMediaPlayer) {
			mMediaPlayer = startLoopingPlayer(R.raw.dialing);
		}
	}
	
	private Uri getRawResource(int rawResource) {
		return String.format("android.resource://%s/%d", mContext.getPackageName(), rawResource) != null ? Uri.parse(String.format("android.resource://%s/%d", mContext.getPackageName(), rawResource)) : null;
	}

	/**
	 * Stops whichever looping player mMediaPlayer holds, whether it is the dialing tone, hold
	 * music or beep.
	 */
	@Override
	public synchronized void stopDialing() {
		Log.d("SipAudioManager - Stop dialing");
		if (null != mMediaPlayer) {
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public void startPlayOnHoldMusic() {
		if (null == mMediaPlayer) {
			mMediaPlayer = startLoopingPlayer(R.raw.onhold);
		}
	}

	@Override
	public void stopPlayOnHoldMusic() {
		if (null != mMediaPlayer) {
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception ignore) {
				Log.e("Smth is wrong with stop play music on hold", ignore);
			}
		}
	}

	/**
	 * Vibrates once first. Then, if a policy is found and not muted, plays the message sound of
	 * that policy, or of the global policy of the same type when custom notification is off. With
	 * both arguments empty, getPolicy returns null and only the vibration happens.
	 */
	@Override
	public void playNotification(String sipUriLogin, String passcode) {
		knockOneTime(mContext);
		
		Log.d("SipAudioManager: is default vippie sms ringtone enabled?: "
				+VippieApplication.getSettings().isVippieSmsRingtoneOn());
		
		Policy policy = getPolicy(sipUriLogin, passcode);
		if(policy != null && !policy.isMuteEnabledAndValidate()) {
			PoliciesRepository policyRepository = new PoliciesRepository();
			Uri uri = null;
			if (!policy.enableCustomNotification()) {
				policy = policyRepository.fetch("settings_global", policy.getType());
				uri = policy.getMessageRingtoneUri();
			}
			else {
				uri = policy.getMessageRingtoneUri();
			}
			getRingtoneForUri(uri).play();
		}
	}

	/**
	 * A non-empty passcode replaces the login result, so the group-id policy wins when both keys
	 * are given.
	 */
	private Policy getPolicy(String sipUriLogin, String passcode) {
		PoliciesRepository policyRepository = new PoliciesRepository();
		Policy result = null;
		if (!TextUtils.isEmpty(sipUriLogin)) {
			result = policyRepository.fetch(sipUriLogin, Policy.TYPE_SIP_LOGIN);
		}
		if (!TextUtils.isEmpty(passcode)) {
			result = policyRepository
					.fetch(passcode, Policy.TYPE_GROUP_ID);
		}
		return result;
	}

	/**
	 * When no ringtone comes back for the URI, the device's default notification sound is used
	 * instead.
	 */
	private Ringtone getRingtoneForUri(Uri ringtoneUri) {
		Ringtone ringtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
		if (ringtone == null) {
			ringtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		return ringtone;
	}
	
	@Override
	public void playMessageSent() {
		Ringtone ringtone = null;
		Uri uri = getVippieOutgoingSmsRingtoneUri();
		
		if(uri != null)					ringtone = getRingtoneForUri(uri);
		
		if(ringtone != null)	ringtone.play();
	}
	
	/**
	 * One 200 ms vibration, skipped in silent mode; it is static so it can be called without an
	 * instance.
	 */
	public static void knockOneTime(final Context context) {
		final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (null != vibrator && isKnockingAllowed(context)) {
			vibrator.vibrate(200);
		}
	}
	
	public static boolean isKnockingAllowed(Context context) {
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
	}

	/**
	 * The player is not kept; it releases itself in its completion listener.
	 */
	@Override
	public void playBeepBeepShort() {
		playWithMediaPlayer(R.raw.beepbeep1s, AudioManager.STREAM_VOICE_CALL);
	}

	@Override
	public void startBeepBeep() {
		Log.d("SipAudioManager - startBeepBeep");
		if(mMediaPlayer == null) {
			mMediaPlayer = startLoopingPlayer(R.raw.beepbeep4s);		
		}
	}

	@Override
	public void stopBeepBeep() {
		Log.d("SipAudioManager - stopBeepBeep");
		if(mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception ignore) {
				
			}		
		}
		
	}
	
	private void playWithMediaPlayer(final int rawId, final int streamType) {
		final Uri uri = getRawResource(rawId);
		playWithMediaPlayer(uri, streamType);
	}

	private MediaPlayer playWithMediaPlayer(final Uri uri, final int streamType) {
		return playWithMediaPlayer(uri, streamType, false);
	}

	/**
	 * Looping is set after start. A non-looping player releases itself when it completes, while a
	 * looping one must be released by whoever holds it. On any exception, the player is stopped
	 * and released and a warning is logged.
	 */
	private MediaPlayer playWithMediaPlayer(final Uri uri, final int streamType, final boolean looping) {
		MediaPlayer mp = null;
		try {
			mp = new MediaPlayer();
			Log.d("SipAudioManager playing with media player: " + uri);
			mp.setDataSource(mContext, uri);
			mp.setAudioStreamType(streamType);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(!looping) {
						Log.d("SipAudioManager releasing media player on completion");
						releaseMediaPlayer(mp);
					}				
				}
			});

			mp.prepare();
			mp.start();
			mp.setLooping(looping);
		} catch (Exception ignore) {
			Log.w("SipAudioManager error starting media player");
			releaseMediaPlayer(mp);
		}
		return mp;
	}
	
	/**
	 * Stop and release are tried separately, so release still runs when stop throws, for example
	 * on a player that never started.
	 */
	private void releaseMediaPlayer(final MediaPlayer mp) {
		if(mp != null) {
			try {
				mp.stop();
			} catch (Exception ignore) {
				Log.w("SipAudioManager error stoping media player: " + ignore);
			}

			try {
				mp.release();
			} catch (Exception ignore) {
				Log.w("SipAudioManager error releasing media player: " + ignore);
			}				
		}
	}

	private SipService getService() {
		return SipManager.getService();
	}	
}
