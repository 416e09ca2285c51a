/*
 * Lists the modes a contacts screen can start in, and carries the chosen one in an Intent as the
 * "mode" int extra holding the constant's ordinal. setMode writes it through each constant's own
 * setupStartIntent, and getModeFromIntent reads it back, giving NORMAL for a null intent or a
 * missing extra. The enum also holds the type filter codes and extra keys that callers put in the
 * same intents.
 */
package unique.packagename.contacts;

import android.content.Intent;

public enum ContactMode {
    NORMAL {
        @Override
        void setupStartIntent(Intent startIntent) {
            startIntent.putExtra(ACTIVITY_MODE_INTENT_KEY, NORMAL.ordinal());
        }
    },

    PICK_MULTIPLE_VIPPIE_NUMBER {
        @Override
        void setupStartIntent(Intent startIntent) {
            startIntent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_MULTIPLE_VIPPIE_NUMBER.ordinal());
        }
    },

    PICK_PHONE_NUMBER_FOR_SHARE {
        @Override
        void setupStartIntent(Intent startIntent) {
            startIntent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER_FOR_SHARE.ordinal());
        }
    },

    PICK_PHONE_NUMBER {
        @Override
        void setupStartIntent(Intent startIntent) {
            startIntent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER.ordinal());
        }
    },

    PICK_CONTACT_ID {
        @Override
        void setupStartIntent(Intent startIntent) {
            startIntent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_CONTACT_ID.ordinal());
        }
    },

    PICK_PHONE_NUMBER_FOR_TELL {
        @Override
        void setupStartIntent(Intent startIntent) {
            startIntent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER_FOR_TELL.ordinal());
        }
    },

    PICK_PHONE_NUMBER_FOR_TELL_SMS {
        @Override
        void setupStartIntent(Intent startIntent) {
            startIntent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER_FOR_TELL_SMS.ordinal());
        }
    };

    /**
     * Filter codes 0 to 3, written as the "filter" extra by setTypeFilter.
     */
    public static final int TYPE_FILTER_NONE = 0;

    public static final int TYPE_FILTER_VIPPIE = 1;

    public static final int TYPE_FILTER_ALL = 2;

    public static final int TYPE_FILTER_FAVORITE = 3;

    public static final String ACTIVITY_MODE_INTENT_KEY = "mode";

    public static final String KEY_URI = "uri";

    public static final String INTENT_EXTRA_TYPE_FILTER = "filter";

    abstract void setupStartIntent(Intent startIntent);

    /**
     * The ordinal indexes values() directly, so the extra must lie in 0..6 or the lookup throws
     * ArrayIndexOutOfBoundsException. Example: 3 gives PICK_PHONE_NUMBER. Reordering the constants
     * changes what existing intents mean.
     */
    public static ContactMode getModeFromIntent(Intent startIntent) {
        ContactMode mode = ContactMode.NORMAL;
        if (startIntent != null) {
            int modeOrdinal = startIntent.getIntExtra(ACTIVITY_MODE_INTENT_KEY, NORMAL.ordinal());
            mode = ContactMode.values()[modeOrdinal];
        }
        return mode;
    }

    public static void setMode(ContactMode mode, Intent startIntent) {
        mode.setupStartIntent(startIntent);
    }

    /**
     * Stores typeFilter unchanged under the "filter" extra.
     */
    public static void setTypeFilter(Intent startIntent, int typeFilter) {
        startIntent.putExtra(INTENT_EXTRA_TYPE_FILTER, typeFilter);
    }
}
