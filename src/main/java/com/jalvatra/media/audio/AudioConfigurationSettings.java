/*
 * Builds, in code, a settings screen for the per-device audio configuration. onCreate makes a root
 * screen with one category holding list preferences for audio mode, OpenSL, audio source and
 * recording channel, a nested screen of hack checkboxes, and an audio focus checkbox. Each list
 * and checkbox is seeded from AudioDeviceConfiguration.getConfigurationForThisDevice(), and its
 * change listener parses the new value and writes it back to that same configuration, returning
 * true so the widget accepts it. Entry labels and stored values sit in parallel arrays, so index i
 * of one matches index i of the other.
 */
package com.jalvatra.media.audio;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class AudioConfigurationSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys identify each preference; the matching titles are the text shown for it.
	 */
	public static final String HACKS_SCREEN_KEY = "key_hacks_screen";
	public static final String HACKS_SCREEN_TITLE = "Hacks";
	public static final String OPENSL_KEY = "key_opensl";
	public static final String OPENSL_TITLE = "OpenSL";
	public static final String MAIN_CATEGORY_KEY = "key_device_audio_configuration";
	public static final String MAIN_CATEGORY_TITLE = "Device Audio Configuration";
	public static final String AUDIO_MODES_KEY = "key_audio_modes";
	public static final String AUDIO_MODES_TITLE = "Audio mode";
	public static final String AUDIO_SOURCE_KEY = "key_audio_source";
	public static final String AUDIO_SOURCE_TITLE = "Audio source";
	public static final String REC_CHANNEL_KEY = "key_rec_channel";
	public static final String REC_CHANNEL_TITLE = "Rec channel";
	public static final String SAMPLE_RATE_KEY = "key_sample_rate";
	public static final String SAMPLE_RATE_TITLE = "Sample rate";
	public static final String AUDIO_FOCUS_KEY = "key_audio_focus";
	public static final String AUDIO_FOCUS_TITLE = "Audio focus";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createDeviceAudioConfigurationCategory();
	}

	/**
	 * Does nothing; changes reach the configuration through the listeners attached to each
	 * preference.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	private void createDeviceAudioConfigurationCategory() {
		// The screen is created through the activity's preference manager and set as the
		// activity's screen before any preference is added.
		PreferenceScreen rootPrefScreen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(rootPrefScreen);

		PreferenceCategory category = new PreferenceCategory(this);
		category.setKey(MAIN_CATEGORY_KEY);
		category.setTitle(MAIN_CATEGORY_TITLE);

		// The category joins the root screen before it receives children, since Android preference
		// groups hand their preference manager on to children as they are added.
		rootPrefScreen.addPreference(category);
		category.addPreference(createAudioModesPreference());
		category.addPreference(createOpenslPreference());
		category.addPreference(createHacksPreference());
		category.addPreference(createAudioSourcePreference());
		category.addPreference(createRecChannelPreference());
		category.addPreference(createAudioFocusPreference());
	}

	private ListPreference createAudioModesPreference() {
		// Choosing "Auto" stores the string of AudioManager.MODE_CURRENT, "MODE_IN_CALL" the
		// string of AudioManager.MODE_IN_CALL, and so on by index.
		final String[] modes = new String[] { "Auto", "MODE_IN_CALL", "MODE_NORMAL" };
		final String[] modeValues = new String[] { String.valueOf(AudioManager.MODE_CURRENT),
				String.valueOf(AudioManager.MODE_IN_CALL), String.valueOf(AudioManager.MODE_NORMAL) };

		ListPreference audioModes = new ListPreference(this);
		audioModes.setKey(AUDIO_MODES_KEY);
		audioModes.setTitle(AUDIO_MODES_TITLE);
		audioModes.setEntries(modes);
		audioModes.setEntryValues(modeValues);
		// If the stored mode matches none of the three values, no entry shows as selected.
		audioModes.setValue(String.valueOf(AudioDeviceConfiguration.getConfigurationForThisDevice().audioMode()));
		audioModes.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the chosen entry value string, so parseInt only sees the strings
				// built above.
				Integer audioMode = Integer.parseInt((String)newValue);
				AudioDeviceConfiguration.getConfigurationForThisDevice().audioMode(audioMode.intValue());
				return true;
			}
		});

		return audioModes;
	}

	private Preference createOpenslPreference() {
		final String[] values = new String[] { "Use if available", "Force use", "Dont use" };
		// Labels and values align by index: "Force use" stores OPENSL_FORCE as a string, which the
		// listener parses back to an int.
		final String[] entryValues = new String[] { String.valueOf(AudioDeviceConfiguration.OPENSL_USE_IF_AVAILABLE),
				String.valueOf(AudioDeviceConfiguration.OPENSL_FORCE), String.valueOf(AudioDeviceConfiguration.OPENSL_DONT_USE) };

		ListPreference pref = new ListPreference(this);
		pref.setKey(OPENSL_KEY);
		pref.setTitle(OPENSL_TITLE);
		pref.setEntries(values);
		pref.setEntryValues(entryValues);
		pref.setValue(String.valueOf(AudioDeviceConfiguration.getConfigurationForThisDevice().openSL()));
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Integer openSL = Integer.parseInt((String)newValue);
				AudioDeviceConfiguration.getConfigurationForThisDevice().openSL(openSL.intValue());
				return true;
			}
		});
		return pref;
	}

	private Preference createHacksPreference() {
		// Flag values are powers of two handed to isHackEnabled, addHacks and removeHacks;
		// AudioController tests flags 1 and 2 by the same numbers.
		final String[] keys = new String[] { "HACK_SGS", "HACK_TONE", "HACK_SPEAKER" };
		final String[] values = new String[] { String.valueOf(1),
				String.valueOf(2), String.valueOf(4) };

		// A nested screen groups the hack checkboxes; tapping it in the category opens them.
		PreferenceScreen hacks = getPreferenceManager().createPreferenceScreen(this);
		hacks.setKey(HACKS_SCREEN_KEY);
		hacks.setTitle(HACKS_SCREEN_TITLE);

		for (int i = 0; i < keys.length; i++) {

			final String key = keys[i];
			final String value = values[i];

			CheckBoxPreference pref = new CheckBoxPreference(this);
			// These checkboxes get no key; each is told apart only by its title and the summary
			// read in its listener.
			pref.setTitle(key);
			// the summary holds the hack flag value, read back in the listener
			pref.setSummary(value);
			// Starts checked when the flag is set, e.g. HACK_TONE when isHackEnabled(2) is true.
			pref.setChecked(AudioDeviceConfiguration.getConfigurationForThisDevice()
					.isHackEnabled(Integer.parseInt(value)));
			pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean checked = ((Boolean) newValue).booleanValue();
					String hackValue = preference.getSummary().toString();
					// Checking adds the flag and unchecking removes it, e.g. clearing HACK_SPEAKER
					// calls removeHacks(4).
					if (checked) {
						AudioDeviceConfiguration.getConfigurationForThisDevice().addHacks(Integer.parseInt(hackValue));
					} else {
						AudioDeviceConfiguration.getConfigurationForThisDevice().removeHacks(Integer.parseInt(hackValue));
					}
					return true;
				}
			});

			hacks.addPreference(pref);
		}
		return hacks;
	}

	private Preference createAudioSourcePreference() {
		final String[] entries = new String[] { "Auto", "MIC" };
		// "Auto" stores -1 and "MIC" stores 0; the listener writes the parsed int to audioSource.
		final String[] values = new String[] { String.valueOf(-1),
				String.valueOf(0) };

		ListPreference pref = new ListPreference(this);
		pref.setKey(AUDIO_SOURCE_KEY);
		pref.setTitle(AUDIO_SOURCE_TITLE);
		pref.setEntries(entries);
		pref.setEntryValues(values);
		pref.setValue(String.valueOf(AudioDeviceConfiguration.getConfigurationForThisDevice().audioSource()));
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Integer audioSource = Integer.parseInt((String)newValue);
				AudioDeviceConfiguration.getConfigurationForThisDevice().audioSource(audioSource.intValue());
				return true;
			}
		});
		return pref;
	}

	private Preference createRecChannelPreference() {
		final String[] entries = new String[] { "Default", "MONO" };
		// "Default" stores 0 and "MONO" stores 1.
		final String[] values = new String[] { String.valueOf(0),
				String.valueOf(1) };

		ListPreference pref = new ListPreference(this);
		pref.setKey(REC_CHANNEL_KEY);
		pref.setTitle(REC_CHANNEL_TITLE);
		pref.setEntries(entries);
		pref.setEntryValues(values);
		pref.setValue(String.valueOf(AudioDeviceConfiguration.getConfigurationForThisDevice().recChannel()));
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Integer recChannel = Integer.parseInt((String)newValue);
				AudioDeviceConfiguration.getConfigurationForThisDevice().recChannel(recChannel.intValue());
				return true;
			}
		});
		return pref;
	}

	private Preference createAudioFocusPreference() {
		CheckBoxPreference pref = new CheckBoxPreference(this);
		pref.setKey(AUDIO_FOCUS_KEY);
		pref.setTitle(AUDIO_FOCUS_TITLE);
		// AudioController reads this setting to decide whether to request and abandon audio focus.
		pref.setChecked(AudioDeviceConfiguration.getConfigurationForThisDevice().isAudioFocusEnabled());
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked = ((Boolean) newValue).booleanValue();
				AudioDeviceConfiguration.getConfigurationForThisDevice().audioFocus(checked);
				// Returning true lets the checkbox take the new state; every listener in this
				// screen accepts the change.
				return true;
			}
		});
		return pref;
	}
}
