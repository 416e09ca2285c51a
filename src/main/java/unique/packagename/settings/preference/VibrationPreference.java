/*
 * Offers a list preference of four vibration choices, each carrying a fixed array of millisecond
 * timings. Stored values are enum ordinals as strings, labels come from the vibration_strings
 * array, TYPE_DEFAULT is the fallback, and getTypeByIndex maps a stored index back to a choice.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import unique.packagename.R;

/**
 * Return type with value of Vibration time (length)
 * <p/>
 * Order of Array R.array.vibration_strings in arrays.xml should match to the order of Types
 */
public class VibrationPreference extends AbstractTypeListPreference {
    public enum Type implements AbstractTypeListPreference.Type {
        /**
         * All zero timings, so this choice produces no vibration.
         */
        @SuppressWarnings("SpellCheckingInspection") TYPE_OFF(new long[] { 0, 0, 0 }),
        TYPE_DEFAULT(new long[] { 0, 400, 400 }),
        TYPE_SHORT(new long[] { 0, 300, 300, 300, 300 }),
        TYPE_LONG(new long[] { 0, 600, 600, 600, 600 });

        /**
         * Timing values for this choice, for example TYPE_SHORT holds five values: 0 then four
         * 300s.
         */
        long[] vibrationTimeParrent;

        Type(long[] vibrationTimeParrent) {
            this.vibrationTimeParrent = vibrationTimeParrent;
        }

        public long[] getVibrationTime() {
            // Returns the enum's own array, not a copy, so changes by a caller affect every later
            // use of this choice.
            return vibrationTimeParrent;
        }

        /**
         * The stored value is the position, for example TYPE_LONG gives "3".
         */
        public String getStringValue() {
            return String.valueOf(ordinal());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VibrationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VibrationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VibrationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VibrationPreference(Context context) {
        super(context);
    }

    @Override protected int getEntriesResourcesId() {
        return R.array.vibration_strings;
    }

    @Override protected int ordinal(AbstractTypeListPreference.Type type) {
        return ((VibrationPreference.Type) type).ordinal();
    }

    @Override protected AbstractTypeListPreference.Type[] allValues() {
        return VibrationPreference.Type.values();
    }

    @Override protected AbstractTypeListPreference.Type getTypeDefault() {
        return VibrationPreference.Type.TYPE_DEFAULT;
    }

    public static VibrationPreference.Type getTypeByIndex(int value) {
        // Indexes values() directly: 2 gives TYPE_SHORT, while a negative index or one above 3
        // throws ArrayIndexOutOfBoundsException.
        return VibrationPreference.Type.values()[value];
    }

    public VibrationPreference.Type getType() {
        String value = getValue();
        // Maps the stored string back to a choice through the base class lookup.
        return (VibrationPreference.Type) getType(value);
    }
}
