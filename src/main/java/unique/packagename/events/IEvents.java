package unique.packagename.events;

import android.net.Uri;

import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;

/**
 * History interface
 *
 *
 */
public interface IEvents {

    /**
     * History entry interface listener
     */
    public interface OnEventsChangeListener {
        /**
         * Listener notifying about history changes
         */
        void onEventsChanged();

        /**
         * Listener notifying about changed history entry
         *
         * @param eventType the changed entry
         */
        void onEventsEntryChanged(EventData eventType);
    }

    /**
     * Attach listener
     */
    void registerListener(OnEventsChangeListener listenerHistory);

    /**
     * Detach listener
     */
    void unregisterListener(OnEventsChangeListener listenerHistory);


    /**
     * Add list of {@link VoicemailEventData} into history
     */
    void addVoicemails(List<VoicemailEventData> voicemails);

    /**
     * Find history entries with statuses indicating that record are not synchronized
     * and remove them
     */
    int findAndRemoveUnsyncedRecords();

    /**
     * @return {@link Uri} to currently active conversation
     */
    Uri getActiveConversationUri();
}
