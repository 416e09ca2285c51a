/*
 * Declares how event rows map to EventEntry renderers by type and subtype, and which ViewMode they
 * are drawn in.
 */
package unique.packagename.events.entry;

import android.database.Cursor;
import android.support.annotation.DimenRes;

import java.util.Collection;

import unique.packagename.R;

public interface IEntryTypeProvider {

    /**
     * Each mode carries the dimension resource for the initial letters drawn on avatars; COMMON
     * and IN_THREAD share the big size, and STARRED uses the small one.
     */
    public static enum ViewMode {
        COMMON(R.dimen.initial_font_size_big),
        IN_THREAD(R.dimen.initial_font_size_big),
        STARRED(R.dimen.initial_font_size_small);

        @DimenRes
        private int photoInitialFontSizeDimen;

        private ViewMode(@DimenRes int photoInitialFontSizeDimen){
            this.photoInitialFontSizeDimen = photoInitialFontSizeDimen;
        }

        /**
         * @return dimen informing about initial font size in dp format on avatar picture in different modes
         */
        public int getPhotoInitialFontSizeDimen() {
            return photoInitialFontSizeDimen;
        }
    }

    EventEntry getEntryByType(Integer type, Integer subtype);

    ViewMode getViewMode();

    Collection<EventEntry> getEventTypeMap();

    int getIndexOfType(Integer type, Integer subtype, Cursor cursor);

    int getViewTypeCount();

}
