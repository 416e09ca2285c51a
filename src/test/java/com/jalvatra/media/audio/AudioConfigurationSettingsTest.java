/*
 * Opens the audio settings activity under Robolectric and drives its two preferences by calling
 * their change listeners directly, as a user's choice would. It then checks that each change lands
 * in the configuration returned for this device. The focus checkbox starts checked and is turned
 * off, and the mode list is set to the in-call mode.
 */
package com.jalvatra.media.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The device audio settings screen opens from the manifest and edits the device configuration. */
@RunWith(RobolectricTestRunner.class)
public class AudioConfigurationSettingsTest {
    @Test
    public void screenShowsAndChangesTheDeviceConfiguration() {
        AudioConfigurationSettings screen = Robolectric.setupActivity(AudioConfigurationSettings.class);
        // The configuration is fetched before any change, so the assertions read the object that
        // the screen's listeners must write into.
        AudioDeviceConfiguration.Configuration configuration = AudioDeviceConfiguration.getConfigurationForThisDevice();

        CheckBoxPreference focus = (CheckBoxPreference) screen.findPreference(AudioConfigurationSettings.AUDIO_FOCUS_KEY);
        assertTrue(focus.isChecked());
        focus.getOnPreferenceChangeListener().onPreferenceChange(focus, Boolean.FALSE);
        assertFalse(configuration.isAudioFocusEnabled());

        ListPreference mode = (ListPreference) screen.findPreference(AudioConfigurationSettings.AUDIO_MODES_KEY);
        // Both accessors, audioMode and getAudioMode, must report the new mode for the assertion
        // to pass.
        mode.getOnPreferenceChangeListener().onPreferenceChange(mode, String.valueOf(AudioManager.MODE_IN_CALL));
        assertTrue(configuration.audioMode() == AudioManager.MODE_IN_CALL && configuration.getAudioMode() == AudioManager.MODE_IN_CALL);
    }
}
