/*
 * List preference for when automatic downloads happen, choosing one of three Type values. Their
 * ordinals "0", "1" and "2" are the stored entry values and match the labels of the array resource
 * in order. The summary shows the chosen label after setType and after the dialog closes.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import unique.packagename.R;

public class AutoDownloadPreference extends AbstractTypeListPreference {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoDownloadPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoDownloadPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoDownloadPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoDownloadPreference(Context context) {
        super(context);
    }


    @Override
    protected int getEntriesResourcesId() {
        return R.array.settings_autodownload;

    }

    @Override
    protected int ordinal(AbstractTypeListPreference.Type type) {
        return ((AutoDownloadPreference.Type) type).ordinal();
    }

    @Override
    protected AbstractTypeListPreference.Type[] allValues() {
        return AutoDownloadPreference.Type.values();
    }

    @Override
    protected AbstractTypeListPreference.Type getTypeDefault() {
        return AutoDownloadPreference.Type.AUTODOWNLOAD_WIFI;
    }

    /**
     * Maps a stored index back to its Type; an index outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Type getTypeByIndex(int id) {
        return Type.values()[id];
    }

    public enum Type implements AbstractTypeListPreference.Type {

        AUTODOWNLOAD_WIFI,
        AUTODOWNLOAD_WIFI_AND_3G,
        AUTODOWNLOAD_NEVER;
    }


    @Override
    public void setType(@Nullable AbstractTypeListPreference.Type type) {
        super.setType(type);
        updateSummary();
    }

    /**
     * The cast holds because allValues and getTypeDefault return only this enum. For example, a
     * stored "1" yields AUTODOWNLOAD_WIFI_AND_3G, and no value yields AUTODOWNLOAD_WIFI.
     */
    public Type getType() {
        String valueI = getValue();
        return (Type) super.getType(valueI);
    }

    private void updateSummary() {
        // getEntry is the label for the current value, or null when no entry matches.
        setSummary(getEntry());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        updateSummary();
    }
}
