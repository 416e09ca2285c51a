/*
 * Base preference fragment that copies the application's settings into the default
 * SharedPreferences when created and copies them back and commits them when stopped. Helpers let
 * subclasses write a value straight to storage; the string version also updates an
 * EditTextPreference's shown text.
 */
package unique.packagename.settings.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.settings.SettingsEditor;

public class VippiePrefenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
        // Written before super.onCreate, so preferences built afterwards read the current
        // application values.
        settingsEditor.saveToPreferences(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        AndroidSettings settings = VippieApplication.getSettings();
        SettingsEditor settingsEditor = settings.getEditor();
        // Reads back whatever the screen changed and commits it to the application settings; this
        // needs a preference screen to be set.
        settingsEditor.loadFromPreferences(getPreferenceScreen().getSharedPreferences());
        settingsEditor.commit();
        super.onStop();
    }

    protected void setPreferenceValue(String preferenceKey, String value) {
        SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
        editor.putString(preferenceKey, value);
        // Commits at once; the matching EditTextPreference is then updated below so its shown text
        // agrees with storage.
        editor.commit();
        PreferenceScreen ps = getPreferenceScreen();
        Preference p = ps.findPreference(preferenceKey);
        if (p != null) {
            updateEditTextPreferenceText(p, value);
        }
    }

    protected void updateEditTextPreferenceText(Preference p, String text) {
        // Only EditTextPreference text is updated; other preference types keep their shown value.
        if (p instanceof EditTextPreference) {
            try {
                EditTextPreference edtp = (EditTextPreference) p;
                edtp.setText(text);
            } catch (Exception e) {
                // A failure while setting the text is logged and not passed on.
                Log.w(e);
            }
        }
    }

    /**
     * Writes and commits an int; unlike the string version, no preference widget is updated.
     */
    protected void setPreferenceValue(String preferenceKey, int value) {
        SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
        editor.putInt(preferenceKey, value);
        editor.commit();
        PreferenceScreen ps = getPreferenceScreen();
    }
}
