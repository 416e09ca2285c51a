/*
 * Offers a list preference of three privacy choices (everyone, contacts, nobody) whose summary
 * always shows the selected entry's label. Stored values are enum ordinals as strings, and the
 * labels come from the settings_privacy_type array; each constructor sets the default choice so
 * the summary is filled from the start.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.google.gson.annotations.SerializedName;

import unique.packagename.R;

public class PreferencePrivacy extends AbstractTypeListPreference {
    /**
     * The SerializedName values are the names Gson reads and writes for each choice.
     */
    public enum Type implements AbstractTypeListPreference.Type {
        @SerializedName("everyone")
        TYPE_EVERYONE,
        @SerializedName("contacts")
        TYPE_CONTACTS,
        @SerializedName("nobody")
        TYPE_NOBODY;

        /**
         * The value stored for a choice is its position, for example TYPE_CONTACTS gives "1".
         */
        public String getStringValue() {
            return String.valueOf(ordinal());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferencePrivacy(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Starting from the default sets the value and summary before any saved value is applied.
        setType(getTypeDefault());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferencePrivacy(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setType(getTypeDefault());
    }

    public PreferencePrivacy(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(getTypeDefault());
    }

    public PreferencePrivacy(Context context) {
        super(context);
        setType(getTypeDefault());
    }

    @Override protected int getEntriesResourcesId() {
        return R.array.settings_privacy_type;
    }

    @Override protected int ordinal(AbstractTypeListPreference.Type type) {
        return ((PreferencePrivacy.Type) type).ordinal();
    }

    @Override protected PreferencePrivacy.Type[] allValues() {
        return PreferencePrivacy.Type.values();
    }

    @Override protected PreferencePrivacy.Type getTypeDefault() {
        return PreferencePrivacy.Type.TYPE_EVERYONE;
    }

    public PreferencePrivacy.Type getType() {
        String value = getValue();
        // Maps the stored string back to a choice through the base class lookup.
        return (PreferencePrivacy.Type) getType(value);
    }

    @Override
    public void setType(@Nullable AbstractTypeListPreference.Type type) {
        super.setType(type);
        // Every set refreshes the summary so it matches the new value.
        updateSummary();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Refreshes the summary after the choice dialog closes, when the user may have picked a
        // new entry.
        updateSummary();
    }

    private void updateSummary() {
        setSummary(getEntry());
    }
}
