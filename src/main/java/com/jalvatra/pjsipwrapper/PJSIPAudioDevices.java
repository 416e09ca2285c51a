package com.jalvatra.pjsipwrapper;

import com.jalvatra.media.audio.AudioDeviceConfiguration;

/**
 * The PJSIP side's name for the device audio configuration: the same per-process configuration
 * as AudioDeviceConfiguration (getConfigurationForThisDevice() is inherited).
 */
public class PJSIPAudioDevices extends AudioDeviceConfiguration {
}
