/*
 * init registers a receiver for SCO audio state broadcasts, and connect asks AudioManager to start
 * or stop SCO. The link state is recorded only when a broadcast reports it, and the listener is
 * then told. connected() therefore follows the last broadcast, not the last connect call. release
 * stops a live link and unregisters the receiver.
 */
package com.jalvatra.media.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.jalvatra.util.Log;

/**
 * Routes call audio to a Bluetooth headset over SCO and follows the SCO link state.
 */
public class Bluetooth {

	private final Context mContext;
	private final AudioManager mAudioManager;
	private IBluetoothListener mListener;
	private boolean mConnected;
	private boolean mReceiverRegistered;

	public Bluetooth(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static boolean isBluetoothSupported() {
		try {
			return BluetoothAdapter.getDefaultAdapter() != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The flag makes repeated init calls register the receiver only once.
	 */
	public void init() {
		if (!mReceiverRegistered) {
			mContext.registerReceiver(mScoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
			mReceiverRegistered = true;
		}
	}

	public void release() {
		if (mConnected) {
			connect(false);
		}
		if (mReceiverRegistered) {
			// Tolerates a receiver that is already unregistered; the flag is cleared either way.
			try {
				mContext.unregisterReceiver(mScoReceiver);
			} catch (IllegalArgumentException e) {
				Log.w("Bluetooth receiver was not registered");
			}
			mReceiverRegistered = false;
		}
	}

	public void setListener(IBluetoothListener listener) {
		mListener = listener;
	}

	/**
	 * Starts (true) or stops (false) the SCO link; the listener hears when its state changes.
	 */
	public void connect(boolean connect) {
		Log.d("Bluetooth connect: " + connect);
		if (connect) {
			mAudioManager.startBluetoothSco();
			mAudioManager.setBluetoothScoOn(true);
		} else {
			mAudioManager.setBluetoothScoOn(false);
			mAudioManager.stopBluetoothSco();
		}
	}

	public boolean connected() {
		return mConnected;
	}

	private final BroadcastReceiver mScoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
			boolean connected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;
			// CONNECTING and repeated states are dropped, so the listener hears only real changes;
			// any other state, including a missing extra read as ERROR, counts as disconnected.
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING || connected == mConnected) {
				return;
			}
			mConnected = connected;
			IBluetoothListener listener = mListener;
			if (listener != null) {
				listener.onBluetoothConnected(connected);
			}
		}
	};
}
