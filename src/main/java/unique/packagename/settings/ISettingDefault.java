package unique.packagename.settings;

/**
 * Entry describing a setting and its default value
 */
public interface ISettingDefault {
    /**
     * @return The key of the setting (to be passed to Android's preferences system)
     */
    String getKey();

    /**
     * @return The default value of the setting
     */
    String getDefaultValue();

    /**
     * @return The type of the setting
     */
    EntryType getType();
}
