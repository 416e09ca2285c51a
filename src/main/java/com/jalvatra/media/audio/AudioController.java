/*
 * Drives the device audio state for calls in answer to three app broadcasts: ringing, in call and
 * normal. The static broadcast helpers send them; the receiver registered in init hands each
 * action to a single-thread executor, which records it in mLastAction and applies the matching
 * setup. Ringing connects Bluetooth when supported and enabled; in call mutes music, unmutes the
 * microphone and call stream, requests focus and sets the configured mode; normal abandons focus,
 * sets MODE_NORMAL, unmutes music and disconnects Bluetooth. Settings come from
 * AudioDeviceConfiguration, whose hack flags add or skip steps. init must run before actions are
 * handled, and release stops Bluetooth, the receiver and the executor.
 */
package com.jalvatra.media.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.ToneGenerator;

import com.jalvatra.media.audio.AudioDeviceConfiguration.Configuration;
import com.jalvatra.media.audio.bluetooth.Bluetooth;
import com.jalvatra.media.audio.bluetooth.IBluetoothListener;
import com.jalvatra.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;
import unique.packagename.util.VersionManager;

public class AudioController
{
	private Context mContext;
	/**
	 * The last action handled; null counts as normal. Read and written only on the executor
	 * thread.
	 */
	private String mLastAction;

	private Bluetooth mBluetooth;
	private AudioManager mAudioManager;
	private ScheduledExecutorService mExecutor;
	/**
	 * True only while this controller has muted STREAM_MUSIC, so music is muted once and unmuted
	 * only if it was muted here.
	 */
	private boolean mMusicMuted;

	/**
	 * The same listener instance is passed to request and abandon, so the abandon matches the
	 * earlier request.
	 */
	private final OnAudioFocusChangeListener mAudioFocusListener = new OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			Log.d("AudioController onAudioFocusChange: " + focusChange);
		}
	};

	public AudioController(Context context)
	{
		this.mContext = context;
		this.mBluetooth = new Bluetooth(context);
		this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void init()
	{
		Log.d("AudioController initializing...");
		// With a single thread, handled actions run one at a time, in the order the broadcasts
		// arrived.
		this.mExecutor = Executors.newScheduledThreadPool(1);
		// The executor exists before the receiver is registered, so every delivered action finds
		// it.
		this.registerBroadcastReceiver();
		this.mBluetooth.init();
		this.mBluetooth.setListener(this.bluetoothListener);
		Log.d("AudioController initialized");
	}

	public void release()
	{
		Log.d("AudioController releasing...");
		if(this.mBluetooth != null) {
			// The listener is cleared first so a disconnect reported during release schedules no
			// more actions.
			this.mBluetooth.setListener(null);
			this.mBluetooth.release();
		}

		this.unregisterBroadcastReceiver();
		// shutdownNow drops queued tasks, including a pending MODE_NORMAL recheck.
		this.releaseExecutor();
		Log.d("AudioController released");
	}

	private void releaseExecutor()
	{
		try {
			this.mExecutor.shutdownNow();
		} catch(Exception e) {
			Log.w("AudioController release executor error: " + e);
		}
	}

	private void setAudioInCall()
	{
		Configuration configuration = AudioDeviceConfiguration.getConfigurationForThisDevice();
		Log.i(String.format("AudioController device %s model: %s (%s)", VersionManager.getManufacturer(), VersionManager.getModel(), VersionManager.getPlatformVersion()));
		Log.i("AudioController configuration " + configuration);
		this.muteNonCallStreams(configuration);
		this.unmuteMicrophone(configuration);
		this.requestAudioFocus(configuration);
		this.setAudioMode(configuration);
		this.unmuteCallStream(configuration);
	}

	private void unmuteMicrophone(Configuration configuration)
	{
		// With hack flag 8 set, this method and the other mute helpers leave the mute state
		// untouched.
		if (!configuration.isHackEnabled(8)) {
			this.mAudioManager.setMicrophoneMute(false);
		}
	}

	private void unmuteCallStream(Configuration configuration)
	{
		if (!configuration.isHackEnabled(8)) {
			this.mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
		}
	}

	private void requestAudioFocus(Configuration configuration)
	{
		if(configuration.isAudioFocusEnabled()) {
			try {
				Log.d("AudioController requesting audio focus");

				// Any exception from the request is logged, and the in-call setup carries on.
				int result = this.mAudioManager.requestAudioFocus(this.mAudioFocusListener,  AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

				Log.d("AudioController requested audio focus result: " + result);

			} catch (Exception e) {
				Log.w("AudioController request audio focus error: " + e);
			}
		}
	}

	private void abandonAudioFocus(Configuration configuration)
	{
		if(configuration.isAudioFocusEnabled()) {
			int result = this.mAudioManager.abandonAudioFocus(this.mAudioFocusListener);
			Log.d("AudioController abandoned audio focus result: " + result);
		}
	}

	/**
	 * Runs on the executor thread, from submitted action tasks.
	 */
	private void setAudioModeBasingOnLastAction()
	{
		String action = this.mLastAction;
		// Example: a Bluetooth disconnect during a call passes null, keeping IN_CALL here, so the
		// in-call setup runs again.
		if(action == null)
			action = AudioController.ACTION_AUDIO_NORMAL;

		if(ACTION_AUDIO_IN_CALL.equals(action)) {
			this.setAudioInCall();
		}

		if(ACTION_AUDIO_NORMAL.equals(action)) {
			this.setAudioNormal();
			this.disableBluetooth();
		}

		if(ACTION_AUDIO_RINGING.equals(action)) {
			this.setAudioRinging();
		}
	}

	private void setAudioNormal()
	{
		AudioDeviceConfiguration.Configuration configuration = AudioDeviceConfiguration.getConfigurationForThisDevice();
		this.abandonAudioFocus(configuration);
		// Normal always uses MODE_NORMAL rather than the configured mode.
		this.setAudioMode(AudioManager.MODE_NORMAL);
		this.unmuteNonCallStreams(configuration);

		// After 5000 ms, if the last action is still normal, MODE_NORMAL is applied again, and set
		// once more if the mode still differs.
		// This runs only if the executor is still alive.
		this.mExecutor.schedule(new Runnable() {
			@Override
			public void run()
			{
				// Example: normal at 0 s, in call at 2 s; the check at 5 s sees IN_CALL and
				// returns without changing the mode.
				if(mLastAction != null && !ACTION_AUDIO_NORMAL.equals(mLastAction))
					return;
				int mode = AudioManager.MODE_NORMAL;
				setAudioMode(mode);
				// setAudioMode already called setMode; this second call runs only if getMode still
				// reports another mode.
				if(mode != mAudioManager.getMode()) {
					mAudioManager.setMode(mode);
				}

			}
		}, 5000, TimeUnit.MILLISECONDS);
	}

	private void setAudioRinging()
	{
		enableBluetoothIfAvailable();
	}

	private void muteNonCallStreams(AudioDeviceConfiguration.Configuration configuration)
	{
		if (!configuration.isHackEnabled(8) && !this.mMusicMuted) {
			this.mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			this.mMusicMuted = true;
		}
	}

	private void unmuteNonCallStreams(AudioDeviceConfiguration.Configuration configuration)
	{
		if (!configuration.isHackEnabled(8) && this.mMusicMuted) {
			this.mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			this.mMusicMuted = false;
		}
	}

	private void setAudioMode(AudioDeviceConfiguration.Configuration configuration)
	{
		Log.d("AudioController set audio mode for configuration");
		this.applyToneHackIfNeeded(configuration);
		// While Bluetooth is connected the mode is left alone, though the tone hack above still
		// runs.
		if(!this.mBluetooth.connected()) {
			int mode = configuration.getAudioMode();

			// Example: configured MODE_NORMAL with flag 1 set gives setMode(MODE_IN_CALL) and then
			// setMode(MODE_NORMAL).
			this.applyGalaxyHackIfNeeded(configuration);
			this.setAudioMode(mode);
		}
		else
			Log.d("AudioController set audio mode for configuration skipped (bluetooth connected)");
	}

	private void applyGalaxyHackIfNeeded(AudioDeviceConfiguration.Configuration configuration)
	{
		int mode = configuration.getAudioMode();
		boolean sgsHackEnabled = configuration.isHackEnabled(1);
		if(mode != AudioManager.MODE_IN_CALL && sgsHackEnabled) {
			Log.i("AudioController applying galaxy hack");
			this.setAudioMode(AudioManager.MODE_IN_CALL);
		}
	}

	private void applyToneHackIfNeeded(AudioDeviceConfiguration.Configuration configuration)
	{
		boolean toneHackEnabled = configuration.isHackEnabled(2);
		if(toneHackEnabled) {
			// Plays a confirm tone on the voice call stream at volume 1, stops it at once, and
			// frees the generator.
			ToneGenerator gen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 1);
			gen.startTone(ToneGenerator.TONE_CDMA_CONFIRM);
			gen.stopTone();
			gen.release();
		}
	}

	/************************************************************************************************/
	/* Action handle																				*/
	/************************************************************************************************/

	private void scheduleActionHandle(final String action)
	{
		try {
			// Each action becomes one task; the single thread runs tasks in submission order,
			// alongside the delayed normal recheck.
			this.mExecutor.submit(new Runnable() {
				@Override
				public void run()
				{
					// A null action, sent on Bluetooth disconnect, keeps the previous action and
					// reapplies it.
					if(action != null)
						mLastAction = action;
					setAudioModeBasingOnLastAction();
				}
			});

		} catch(Exception e) {
			Log.w("AudioController submit action error: " + e);
		}
	}

	/************************************************************************************************/
	/* Action Listener																				*/
	/************************************************************************************************/

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.d("AudioController action: " + action);
			scheduleActionHandle(action);
		}
	};

	private void registerBroadcastReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_AUDIO_RINGING);
		filter.addAction(ACTION_AUDIO_IN_CALL);
		filter.addAction(ACTION_AUDIO_NORMAL);

		try {
			// If registration fails it is only logged, and no actions will be handled.
			this.mContext.registerReceiver(this.receiver, filter);

		} catch (Exception e) {
			Log.w("AudioController error registering broadcast receiver: " + e);
		}
	}

	private void unregisterBroadcastReceiver()
	{
		try {
			this.mContext.unregisterReceiver(this.receiver);
		} catch (Exception e) {
			Log.w("AudioController error unregistering broadcast receiver: " + e);
		}
	}

	/************************************************************************************************/
	/* Broadcasts																					*/
	/************************************************************************************************/

	public static final String ACTION_AUDIO_RINGING = "com.jalvatra.audio.RINGING";
	public static final String ACTION_AUDIO_IN_CALL = "com.jalvatra.audio.IN_CALL";
	public static final String ACTION_AUDIO_NORMAL = "com.jalvatra.audio.NORMAL";

	/**
	 * Static helpers send the broadcast through the given context, so callers need no controller
	 * instance; send failures are logged.
	 */
	public static void broadcastAudioRinging(Context context)
	{
		sendBroadcast(context, new Intent(ACTION_AUDIO_RINGING));
	}

	public static void broadcastAudioInCall(Context context)
	{
		sendBroadcast(context, new Intent(ACTION_AUDIO_IN_CALL));
	}

	public static void broadcastAudioNormal(Context context)
	{
		sendBroadcast(context, new Intent(ACTION_AUDIO_NORMAL));
	}

	private static void sendBroadcast(Context context, Intent intent)
	{
		try {
			context.sendBroadcast(intent);

		} catch(Exception e) {
			Log.w(String.format("AudioController error sending broadcast:%s e:%s", intent.getAction(), e));
		}
	}

	/************************************************************************************************/
	/* Bluetooth																					*/
	/************************************************************************************************/

	private IBluetoothListener bluetoothListener = new IBluetoothListener()
	{
		@Override
		public void onBluetoothConnected(boolean connected)
		{
			if(connected)
				handleBluetoothConnected();
			else
				handleBluetoothDisconnected();
		}
	};

	private void handleBluetoothConnected()
	{
		// Connection only logs; the mode is set again only on disconnect.
		Log.i("AudioController handle bluetooth connected");
	}

	private void setAudioMode(int mode)
	{
		Log.v("AudioController setting audio manager mode: " + mode);
		this.mAudioManager.setMode(mode);
	}

	private void handleBluetoothDisconnected()
	{
		Log.w("AudioController handle bluetooth disconnected");
		// Reapplies the last action now that the link is down, so setAudioMode no longer skips the
		// mode change during a call.
		this.scheduleActionHandle(null);
	}

	private void enableBluetoothIfAvailable()
	{
		Log.d("Bluetooth checking...");

		boolean supported = Bluetooth.isBluetoothSupported();
		boolean enable = VippieApplication.getSettings().isBluetoothEnable();
		Log.d(String.format("Bluetooth supported:%b enabled:%b", supported, enable));

		// Connects only when the device supports Bluetooth and the app setting enables it.
		if(supported && enable)
			this.mBluetooth.connect(true);
	}

	private void disableBluetooth()
	{
		// Disconnects only if currently connected.
		if(this.mBluetooth.connected())
			this.mBluetooth.connect(false);
	}
}
