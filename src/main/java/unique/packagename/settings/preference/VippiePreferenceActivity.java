package unique.packagename.settings.preference;

/**
 * The settings screens' base under the name the settings package uses; the body is
 * unique.packagename.VippiePreferenceActivity.
 */
public class VippiePreferenceActivity extends unique.packagename.VippiePreferenceActivity {
}
