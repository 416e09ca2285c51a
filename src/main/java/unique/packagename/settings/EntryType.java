/*
 * Value types a setting can hold, as reported by ISettingDefault.getType.
 */
package unique.packagename.settings;

public enum EntryType {
    INT,
    STRING,
    BOOLEAN,
    LONG
}
