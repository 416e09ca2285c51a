/*
 * Base for the per-kind helpers that fill in message notifications, declaring the title, text,
 * detail and tap intents each one must supply. The shared getContent turns an event into preview
 * text by its subtype.
 */
package unique.packagename.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.util.Pair;

import java.util.Set;

import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.util.EmojiMap;

abstract class TypedMessageSubBuilder {

    protected String getContent(Context context, EventData upcoming) {
        // Starts from the text EmojiMap gives for the subtype, which subtypes not listed below
        // keep unchanged.
        String content = EmojiMap.getContent(context, upcoming.getSubtype());
        switch (upcoming.getSubtype()) {
            case EventsContract.Message.CONTENT_ITEM_SUBTYPE:
                // Plain text messages replace that text with the message body.
                content = upcoming.getData("data1");
                break;
            case EventsContract.ContactVCard.CONTENT_ITEM_SUBTYPE:
                // A contact card appends a space and the card's data2 value.
                content += ' ' + upcoming
                        .getData("data2");
                break;
            case EventsContract.File.CONTENT_ITEM_SUBTYPE:
                // A file appends data5 directly, with no separator.
                content += upcoming
                        .getData("data5");
                break;
        }
        return content;
    }

    abstract PendingIntent getContentIntent(Context context, Set<Pair<String, Integer>> threadsSet, EventData upcoming);

    abstract String getContentText(Context context, EventData upcoming, IContactsDAO contactsDao);

    abstract String getContentTitle(Context context, EventData upcoming, IContactsDAO contactsDao);

    abstract PendingIntent getImageViewPendingIntent(Context context, ImageAttachmentEventData data);

    abstract String getMessageDetails(Context context, EventData upcoming, Set<Pair<String, Integer>> threadsSet, IContactsDAO contactsDao);
}
