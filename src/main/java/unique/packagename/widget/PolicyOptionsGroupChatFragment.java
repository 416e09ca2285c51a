/*
 * Counts group-chat events in three categories and passes each count to the matching setter
 * inherited from the parent fragment. onCreateLoader builds a CursorLoader against the group-chat
 * content URI for each known loader id. The loader uses a single-column count projection and a
 * selection filtered by the group id in mNumber. onLoadFinished dispatches on the same loader id,
 * reads column 0 of the first row and hands the value to the setter for that id.
 */
package unique.packagename.widget;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import unique.packagename.events.EventsContract;

public class PolicyOptionsGroupChatFragment extends PolicyOptionsChatFragment {

    /**
     * Each selection starts with "number=?", so the selectionArgs array needs exactly one value,
     * which is always the group id.
     */
    private static final String RECENT_LOCATIONS_SELECTION = "number=? AND subtype in (1)";
    private static final String IMAGE_AND_DOCS_SELECTIONS = "number=? AND subtype in (2,3,6,7,4)";
    private static final String STARRED_MESSAGES_SELECTION = "number=? AND star=1 AND type in (4,4)";

    /**
     * A single aggregate column means the query returns one row, and onLoadFinished reads the
     * count from it with getInt(0).
     */
    private static final String[] PROJECTION = {
            "count(events._id)",
    };

    @SuppressWarnings("hiding")
    public static PolicyOptionsGroupChatFragment newInstance(String idGroup) {
        // For a group chat the login and the number are the same value, so the group id goes under
        // both argument keys.
        PolicyOptionsGroupChatFragment fragment = new PolicyOptionsGroupChatFragment();
        Bundle args = new Bundle();
        args.putString("login", idGroup);
        args.putString("number", idGroup);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ChatType getChatType() {
        return ChatType.GROUP_CHAT;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // Any other id returns a null loader.
        switch (id) {
            case MESSAGES_COUNT_LOADER:
                loader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, PROJECTION, IMAGE_AND_DOCS_SELECTIONS, new String[]{String.valueOf(mNumber)}, null);
                break;
            case STARRED_MESSAGES_COUNT:
                loader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, PROJECTION, STARRED_MESSAGES_SELECTION, new String[]{String.valueOf(mNumber)}, null);
                break;
            case RECENT_LOCATIONS_COUNT:
                loader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, PROJECTION, RECENT_LOCATIONS_SELECTION, new String[]{String.valueOf(mNumber)}, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case MESSAGES_COUNT_LOADER:
                // moveToFirst returns false on an empty cursor; the setter is then skipped and the
                // previously shown count stays as it was.
                if (cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    setMediaLinksAndDocsCount(count);
                }
                break;
            case STARRED_MESSAGES_COUNT:
                if (cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    setStarredMessagesCount(count);
                }
                break;
            case RECENT_LOCATIONS_COUNT:
                if (cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    setRecentLocationsCount(count);
                }

                break;
        }
    }
}
