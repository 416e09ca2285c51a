/*
 * Builds the device audio configuration settings screen in code. onCreate installs a root screen
 * holding one category, into which list, checkbox and nested-screen preferences are added. Each
 * preference is initialised from PJSIPAudioDevices.getConfigurationForThisDevice(), and its change
 * listener writes the chosen value straight back to that configuration object. Every listener
 * returns true so the widget keeps the new value.
 */
package com.jalvatra.pjsipwrapper;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class AudioConfigurationSettings extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys and titles for the preferences built below; titles are literal strings, not resource
     * lookups.
     */
    public static final String MAIN_CATEGORY_KEY = "key_device_audio_configuration";
    public static final String MAIN_CATEGORY_TITLE = "Device Audio Configuration";

    public static final String AUDIO_MODES_KEY = "key_audio_modes";
    public static final String AUDIO_MODES_TITLE = "Audio mode";

    public static final String OPENSL_KEY = "key_opensl";
    public static final String OPENSL_TITLE = "OpenSL";

    public static final String HACKS_SCREEN_KEY = "key_hacks_screen";
    public static final String HACKS_SCREEN_TITLE = "Hacks";

    public static final String AUDIO_SOURCE_KEY = "key_audio_source";
    public static final String AUDIO_SOURCE_TITLE = "Audio source";

    public static final String SAMPLE_RATE_KEY = "key_sample_rate";
    public static final String SAMPLE_RATE_TITLE = "Sample rate";

    public static final String REC_CHANNEL_KEY = "key_rec_channel";
    public static final String REC_CHANNEL_TITLE = "Rec channel";

    public static final String AUDIO_FOCUS_KEY = "key_audio_focus";
    public static final String AUDIO_FOCUS_TITLE = "Audio focus";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createDeviceAudioConfigurationCategory();
    }

    private void createDeviceAudioConfigurationCategory() {
        // The category is added to the screen before its children, so it is attached to the
        // screen's preference manager when they are added.
        PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(ps);
        PreferenceCategory pc = new PreferenceCategory(this);
        pc.setKey(MAIN_CATEGORY_KEY);
        pc.setTitle(MAIN_CATEGORY_TITLE);
        ps.addPreference(pc);

        // Children appear in this order; the hacks entry is a nested screen that opens its own
        // page of checkboxes.
        pc.addPreference(createAudioModesPreference());
        pc.addPreference(createOpenslPreference());
        pc.addPreference(createHacksPreference());
        pc.addPreference(createAudioSourcePreference());
        pc.addPreference(createRecChannelPreference());
        pc.addPreference(createAudioFocusPreference());
    }

    private ListPreference createAudioModesPreference() {
        String[] entries = new String[] {
                "Auto",
                "MODE_IN_CALL",
                "MODE_NORMAL"
        };

        // Values are the AudioManager mode integers as strings, index-aligned with entries, so
        // "Auto" stores MODE_CURRENT.
        String[] values = new String[] {
                String.valueOf(AudioManager.MODE_CURRENT),
                String.valueOf(AudioManager.MODE_IN_CALL),
                String.valueOf(AudioManager.MODE_NORMAL),
        };

        ListPreference audioModes = new ListPreference(this);
        audioModes.setKey(AUDIO_MODES_KEY);
        audioModes.setTitle(AUDIO_MODES_TITLE);
        audioModes.setEntries(entries);
        audioModes.setEntryValues(values);
        // Shows the current mode; a stored mode matching none of the values leaves no entry
        // selected.
        audioModes.setValue(String.valueOf(PJSIPAudioDevices.getConfigurationForThisDevice()
                .audioMode()));
        audioModes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // ListPreference delivers the chosen entry value as a String, so it is parsed back
                // to the integer stored in the configuration.
                int audioMode = Integer.parseInt((String) newValue);
                PJSIPAudioDevices.getConfigurationForThisDevice().audioMode(audioMode);
                return true;
            }
        });
        return audioModes;
    }

    private Preference createOpenslPreference() {
        String[] entries = new String[] {
                "Use if available",
                "Force use",
                "Dont use"
        };
        // Values are the PJSIPAudioDevices OpenSL constants, aligned by index with the three
        // labels.
        String[] values = new String[] {
                String.valueOf(PJSIPAudioDevices.OPENSL_USE_IF_AVAILABLE),
                String.valueOf(PJSIPAudioDevices.OPENSL_FORCE),
                String.valueOf(PJSIPAudioDevices.OPENSL_DONT_USE)
        };
        ListPreference list = new ListPreference(this);
        list.setKey(OPENSL_KEY);
        list.setTitle(OPENSL_TITLE);
        list.setEntries(entries);
        list.setEntryValues(values);
        list.setValue(String.valueOf(PJSIPAudioDevices.getConfigurationForThisDevice().openSL()));
        list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int opensl = Integer.parseInt((String) newValue);
                PJSIPAudioDevices.getConfigurationForThisDevice().openSL(opensl);
                return true;
            }
        });
        return list;
    }

    private Preference createHacksPreference() {
        String[] entries = new String[] {
                "HACK_SGS",
                "HACK_TONE",
                "HACK_SPEAKER"
        };
        // each summary holds the hack value that is parsed back on change
        String[] summaries = new String[] {
                String.valueOf(1),
                String.valueOf(2)
        };

        // Hacks use a nested screen of checkboxes rather than a list, since several can be enabled
        // at once.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.setKey(HACKS_SCREEN_KEY);
        screen.setTitle(HACKS_SCREEN_TITLE);

        for (int i = 0; i < Math.min(entries.length, summaries.length); i++) {
            String entry = entries[i];
            String summary = summaries[i];
            CheckBoxPreference p = new CheckBoxPreference(this);
            p.setTitle(entry);
            p.setSummary(summary);
            // Each box starts checked when the configuration reports that hack value enabled.
            p.setChecked(PJSIPAudioDevices
                    .getConfigurationForThisDevice().isHackEnabled(
                            Integer.parseInt(summary)));

            p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = (Boolean) newValue;
                    // The hack value is read back from the clicked preference's summary, so the
                    // toggle adds or removes exactly that value.
                    String summary = preference.getSummary().toString();
                    if (checked) {
                        PJSIPAudioDevices.getConfigurationForThisDevice()
                                .addHacks(Integer.parseInt(summary));
                    } else {
                        PJSIPAudioDevices.getConfigurationForThisDevice()
                                .removeHacks(Integer.parseInt(summary));
                    }
                    return true;
                }
            });
            screen.addPreference(p);
        }

        return screen;
    }

    private Preference createAudioSourcePreference() {
        String[] entries = new String[] {
                "Auto",
                "MIC"
        };
        // Index-aligned with entries: -1 pairs with "Auto" and 0 with "MIC"; the chosen integer is
        // passed to audioSource as is.
        String[] values = new String[] {
                String.valueOf(-1),
                String.valueOf(0),
        };
        ListPreference list = new ListPreference(this);
        list.setKey(AUDIO_SOURCE_KEY);
        list.setTitle(AUDIO_SOURCE_TITLE);
        list.setEntries(entries);
        list.setEntryValues(values);
        list.setValue(String.valueOf(PJSIPAudioDevices
                .getConfigurationForThisDevice().audioSource()));
        list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int audioSource = Integer.parseInt((String) newValue);
                PJSIPAudioDevices.getConfigurationForThisDevice().audioSource(audioSource);
                return true;
            }
        });
        return list;
    }

    private Preference createRecChannelPreference() {
        String[] entries = new String[] {"Default", "MONO"};
        // "Default" maps to 0 and "MONO" to 1.
        String[] values = new String[] {
                String.valueOf(0),
                String.valueOf(1)
        };
        ListPreference list = new ListPreference(this);
        list.setKey(REC_CHANNEL_KEY);
        list.setTitle(REC_CHANNEL_TITLE);
        list.setEntries(entries);
        list.setEntryValues(values);
        list.setValue(String.valueOf(PJSIPAudioDevices.getConfigurationForThisDevice().recChannel()));
        list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int recChannel = Integer.parseInt((String) newValue);
                PJSIPAudioDevices.getConfigurationForThisDevice().recChannel(recChannel);
                return true;
            }
        });
        return list;
    }

    private Preference createAudioFocusPreference() {
        CheckBoxPreference p = new CheckBoxPreference(this);
        p.setKey(AUDIO_FOCUS_KEY);
        p.setTitle(AUDIO_FOCUS_TITLE);
        // Audio focus is an on/off flag, so a checkbox is used and the boolean from the event is
        // stored directly.
        p.setChecked(PJSIPAudioDevices.getConfigurationForThisDevice().isAudioFocusEnabled());
        p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (Boolean) newValue;
                PJSIPAudioDevices.getConfigurationForThisDevice().audioFocus(checked);
                return true;
            }
        });
        return p;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
