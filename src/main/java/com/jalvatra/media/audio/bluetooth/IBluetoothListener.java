package com.jalvatra.media.audio.bluetooth;

/**
 * Told when the Bluetooth headset audio link comes up or goes down.
 */
public interface IBluetoothListener {
	void onBluetoothConnected(boolean connected);
}
