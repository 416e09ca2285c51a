/*
 * Wraps one named, private SharedPreferences file and reads typed settings. Each setting is
 * described by an ISettingDefault that gives the key, the stored type and a default as a string.
 * The constructor that takes defaults seeds the file once, and clearToDefaultValues wipes and
 * reseeds it. The getters fall back to the descriptor's default when a key is absent.
 */
package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SettingsStorage {

    private SharedPreferences mSharedPreferences;

    public SettingsStorage(Context context, String name) {
        mSharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SettingsStorage(Context context, String name, ISettingDefault[] defaults) {
        this(context, name);
        fillDefaults(defaults);
    }

    /**
     * Only the first descriptor's key is checked, as a marker: if it is present, nothing is
     * written, so keys added to the array later are not seeded. The array must hold at least one
     * entry. INT and BOOLEAN defaults are parsed from their strings, any other type is skipped,
     * and commit writes synchronously.
     */
    private void fillDefaults(ISettingDefault[] defaults) {

        if (!mSharedPreferences.contains(defaults[0].getKey())) {
            SharedPreferences.Editor edit = mSharedPreferences.edit();
            for (ISettingDefault entry : defaults) {
                switch (entry.getType()) {
                    case STRING:
                        edit.putString(entry.getKey(), entry.getDefaultValue());
                        break;
                    case INT:
                        edit.putInt(entry.getKey(), Integer.parseInt(entry.getDefaultValue()));
                        break;
                    case BOOLEAN:
                        edit.putBoolean(entry.getKey(), Boolean.parseBoolean(entry.getDefaultValue()));
                        break;
                    default:
                        break;
                }
            }
            edit.commit();
        }
    }

    public SharedPreferences.Editor getEditor() {
        return mSharedPreferences.edit();
    }

    public void clearToDefaultValues(ISettingDefault[] defaults) {
        // Clearing is committed before reseeding, so the contains check in fillDefaults sees an
        // empty file and writes every default.
        mSharedPreferences.edit().clear().commit();
        fillDefaults(defaults);
    }

    public String getString(ISettingDefault key) {
        return mSharedPreferences.getString(key.getKey(), key.getDefaultValue());
    }

    public int getInt(ISettingDefault key) {
        return mSharedPreferences.getInt(key.getKey(), Integer.parseInt(key.getDefaultValue()));
    }

    public long getLong(ISettingDefault key) {
        // Longs are kept as strings, so this key must hold a string. An empty stored or default
        // value yields -1, and other non-numeric text throws NumberFormatException.
        String string = mSharedPreferences.getString(key.getKey(), key.getDefaultValue());
        return TextUtils.isEmpty(string) ? -1 : Long.parseLong(string);
    }

    public boolean getBoolean(ISettingDefault key) {
        return mSharedPreferences.getBoolean(key.getKey(), Boolean.parseBoolean(key.getDefaultValue()));
    }

    public SharedPreferences getSharedPreference() {
        return mSharedPreferences;
    }

}
