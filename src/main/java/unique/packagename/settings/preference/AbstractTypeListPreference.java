/*
 * Base for list preferences whose choices come from an enum: a string-array resource gives the
 * labels, and each entry value is the ordinal of the matching Type as a string. Every constructor
 * runs init, which sets the entries and then the values. Subclasses map between a Type and the
 * stored string through ordinal, allValues and getTypeDefault. Callers use setType or a subclass's
 * getType instead of the raw string value.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public abstract class AbstractTypeListPreference extends ListPreference {

    public interface Type {
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AbstractTypeListPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AbstractTypeListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AbstractTypeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbstractTypeListPreference(Context context) {
        super(context);
        init();
    }

    /**
     * Runs during construction, before subclass fields are set, so the abstract methods must not
     * rely on subclass instance state.
     */
    private void init() {
        setupEntries();
        setupValue();
    }

    private void setupEntries() {

        String[] entries = getContext().getResources().getStringArray(getEntriesResourcesId());
        setEntries(entries);

    }

    private void setupValue() throws UnsupportedOperationException {
        Type[] types = allValues();

        // Labels and types pair by index, so their counts must match; a mismatch fails
        // construction with IllegalArgumentException.
        if (getEntries().length != types.length) {
            throw new IllegalArgumentException("Values and entries length must be the same. "
                    + "Entries: " + getEntries().length + " values: " + types.length);
        }

        String[] values = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = String.valueOf(ordinal(types[i]));
        }
        setEntryValues(values);
    }

    /**
     * Searches the ordinal strings in order: for example, "2" gives the third type, while null or
     * an unknown value gives getTypeDefault.
     */
    protected Type getType(String value) {
        Type[] types = allValues();
        for (int i = 0; i < types.length; i++) {
            String valueI = String.valueOf(ordinal(types[i]));
            if (valueI.equals(value)) {
                return types[i];
            }
        }
        return getTypeDefault();
    }

    @Deprecated
    @Override
    public String getValue() {
        return super.getValue();
    }

    @Deprecated
    @Override
    public void setValue(String value) {
        super.setValue(value);
    }

    public void setType(@Nullable Type type) {
        if (type != null) {
            setValue(String.valueOf(ordinal(type)));
        }
    }

    protected abstract Type[] allValues();

    protected abstract int getEntriesResourcesId();

    protected abstract Type getTypeDefault();

    protected abstract int ordinal(Type type);
}
