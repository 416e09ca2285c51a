/*
 * Extends the event factory contract with the server calls the sub-factories make through
 * getBaseFactory: uploading an attachment with an optional thumbnail path, registering
 * participants for an uploaded attachment, and sending the message.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.support.annotation.Nullable;

import unique.packagename.events.data.EventData;

public interface IBaseEventFactory extends IEventFactory {
    String uploadToServer(Context context, String participants, String path, String orgContentType, String thumbPath,
                          @Nullable EventData eventData);

    int uploadParticipantsToServer(Context context, String attachmentSourceId, String participants);

    void sendMessage(EventData messageEventData, Context context);

}
