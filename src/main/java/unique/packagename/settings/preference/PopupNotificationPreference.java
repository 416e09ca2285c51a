/*
 * List preference for when a notification popup appears, over four Type values stored as their
 * ordinal strings, with TYPE_NO_POPUP as the fallback. The static showPopup combines a chosen Type
 * with the current screen state to decide whether to show a popup.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.AttributeSet;

import unique.packagename.R;

public class PopupNotificationPreference extends AbstractTypeListPreference {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PopupNotificationPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PopupNotificationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PopupNotificationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupNotificationPreference(Context context) {
        super(context);
    }

    @Override
    protected int getEntriesResourcesId() {
        return R.array.popup_notification_strings;

    }

    /**
     * A stored value that matches no ordinal, or no value at all, gives TYPE_NO_POPUP.
     */
    public Type getType() {
        String valueI = getValue();
        return (Type) super.getType(valueI);
    }

    @Override
    protected int ordinal(AbstractTypeListPreference.Type type) {
        return ((Type) type).ordinal();
    }

    @Override
    protected AbstractTypeListPreference.Type[] allValues() {
        return Type.values();
    }

    @Override
    protected AbstractTypeListPreference.Type getTypeDefault() {
        return Type.TYPE_NO_POPUP;
    }

    public enum Type implements AbstractTypeListPreference.Type {

        TYPE_NO_POPUP,
        TYPE_ONLY_WHEN_SCREEN_ON,
        TYPE_ONLY_WHEN_SCREEN_OFF,
        TYPE_ALWAYS_SHOW_POPUP;

        /**
         * Gives the same string the base class stores as the entry value, so it can be compared
         * with, or written as, the preference value.
         */
        public String getStringValue() {
            return String.valueOf(this.ordinal());
        }
    }

    /**
     * A null type is not TYPE_NO_POPUP but matches no branch, so it returns false. For example,
     * TYPE_ONLY_WHEN_SCREEN_OFF with the screen on returns false, and TYPE_ALWAYS_SHOW_POPUP
     * returns true whatever the screen state.
     */
    public static boolean showPopup(Context context, Type type) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();

        boolean showPopup = false;

        if (type != Type.TYPE_NO_POPUP) {
            if (type == Type.TYPE_ALWAYS_SHOW_POPUP) {
                showPopup = true;
            } else if (type == Type.TYPE_ONLY_WHEN_SCREEN_ON && isScreenOn) {
                showPopup = true;
            } else if (type == Type.TYPE_ONLY_WHEN_SCREEN_OFF && !isScreenOn) {
                showPopup = true;
            }
        }

        return showPopup;
    }

    /**
     * The index must be 0 to 3; other values throw ArrayIndexOutOfBoundsException.
     */
    public static Type getTypeByIndex(int id) {
        return Type.values()[id];
    }
}
