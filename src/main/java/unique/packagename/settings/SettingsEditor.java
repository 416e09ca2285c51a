package unique.packagename.settings;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the app settings by key. Values set through get(key).setValue(..) or setSetting(..) are
 * pending until commit() writes them; reads see the pending value, else the stored one. There is
 * one editor per settings instance, so callers may fetch it again between setting and commit.
 */
public class SettingsEditor {

    /**
     * One setting as seen by the editor. Values are kept as text and parsed for the typed getters.
     */
    public class Entry {
        private final SettingsEntry mSetting;
        private String mPendingValue;

        Entry(SettingsEntry setting) {
            mSetting = setting;
        }

        public String getKey() {
            return mSetting.getKey();
        }

        public EntryType getType() {
            return mSetting.getType();
        }

        public String getValue() {
            synchronized (SettingsEditor.this) {
                return mPendingValue != null ? mPendingValue : storedValue(mSetting);
            }
        }

        public int getValueInt() {
            return Integer.parseInt(getValue().trim());
        }

        public long getValueLong() {
            return Long.parseLong(getValue().trim());
        }

        public boolean getValueBoolean() {
            return Boolean.parseBoolean(getValue().trim());
        }

        /**
         * @throws NumberFormatException when an INT or LONG setting gets text that is no number
         */
        public void setValue(String value) {
            String text = value == null ? "" : value;
            if (mSetting.getType() == EntryType.INT) {
                Integer.parseInt(text.trim());
            } else if (mSetting.getType() == EntryType.LONG && !text.isEmpty()) {
                Long.parseLong(text.trim());
            }
            synchronized (SettingsEditor.this) {
                mPendingValue = text;
            }
        }

        public void setValue(int value) {
            setValue(String.valueOf(value));
        }

        public void setValue(long value) {
            setValue(String.valueOf(value));
        }

        public void setValue(boolean value) {
            setValue(String.valueOf(value));
        }
    }

    private final SettingsManagerImpl mManager;
    private final Map<SettingsEntry, Entry> mEntries = new HashMap<SettingsEntry, Entry>();

    SettingsEditor(SettingsManagerImpl manager) {
        mManager = manager;
    }

    /**
     * @throws IllegalArgumentException when no setting has this key
     */
    public synchronized Entry get(String key) {
        SettingsEntry setting = SettingsEntry.forKey(key);
        if (setting == null) {
            throw new IllegalArgumentException("Unknown setting: " + key);
        }
        return entry(setting);
    }

    private Entry entry(SettingsEntry setting) {
        Entry entry = mEntries.get(setting);
        if (entry == null) {
            entry = new Entry(setting);
            mEntries.put(setting, entry);
        }
        return entry;
    }

    public void setSetting(String key, String value) {
        get(key).setValue(value);
    }

    public void setSetting(String key, int value) {
        get(key).setValue(value);
    }

    public void setSetting(String key, boolean value) {
        get(key).setValue(value);
    }

    /**
     * Writes the pending values to the settings file (synchronously) and clears them.
     */
    public synchronized void commit() {
        SharedPreferences.Editor editor = mManager.getStorage().getEditor();
        for (Entry entry : mEntries.values()) {
            if (entry.mPendingValue != null) {
                put(editor, entry.mSetting, entry.mPendingValue);
                entry.mPendingValue = null;
            }
        }
        editor.commit();
    }

    /**
     * Writes one setting at once (for the settings' own setters), replacing its pending value.
     */
    synchronized void store(SettingsEntry setting, String value) {
        Entry entry = entry(setting);
        entry.setValue(value);
        SharedPreferences.Editor editor = mManager.getStorage().getEditor();
        put(editor, setting, entry.mPendingValue);
        entry.mPendingValue = null;
        editor.commit();
    }

    /**
     * Drops the pending values and switches the settings to another file (a settings profile),
     * which gets the defaults when it is new.
     */
    public synchronized void changeFilenameTo(String filename) {
        mEntries.clear();
        mManager.changeFilename(filename);
    }

    /**
     * Copies every setting into preferences that a preference screen edits: INT and LONG values
     * as text (as ListPreference and EditTextPreference keep them), BOOLEAN as boolean.
     */
    public synchronized void saveToPreferences(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        for (SettingsEntry setting : SettingsEntry.values()) {
            String value = entry(setting).getValue();
            if (setting.getType() == EntryType.BOOLEAN) {
                editor.putBoolean(setting.getKey(), Boolean.parseBoolean(value));
            } else {
                editor.putString(setting.getKey(), value);
            }
        }
        editor.commit();
    }

    /**
     * Takes the settings found in preferences as pending values, whatever type the preference
     * stored them with; commit() keeps them.
     */
    public synchronized void loadFromPreferences(SharedPreferences preferences) {
        for (Map.Entry<String, ?> stored : preferences.getAll().entrySet()) {
            SettingsEntry setting = SettingsEntry.forKey(stored.getKey());
            if (setting != null && stored.getValue() != null) {
                try {
                    entry(setting).setValue(String.valueOf(stored.getValue()));
                } catch (NumberFormatException e) {
                    // a number field left with text that is no number keeps the stored value
                }
            }
        }
    }

    private String storedValue(SettingsEntry setting) {
        SettingsStorage storage = mManager.getStorage();
        switch (setting.getType()) {
            case INT:
                return String.valueOf(storage.getInt(setting));
            case BOOLEAN:
                return String.valueOf(storage.getBoolean(setting));
            default:
                return storage.getString(setting);
        }
    }

    private static void put(SharedPreferences.Editor editor, SettingsEntry setting, String value) {
        switch (setting.getType()) {
            case INT:
                editor.putInt(setting.getKey(), Integer.parseInt(value.trim()));
                break;
            case BOOLEAN:
                editor.putBoolean(setting.getKey(), Boolean.parseBoolean(value.trim()));
                break;
            default:
                editor.putString(setting.getKey(), value);
                break;
        }
    }
}
