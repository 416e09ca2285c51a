/*
 * Supplies the one-to-one chat wording and intents used by the message notification. The title is
 * the sender's name (contact, else thread name, else the event's display name), the text is the
 * inherited message content, and inbox lines prefix the sender only when several threads are
 * shown. Taps open MessagesFragmentActivity for the event's remote SIP URI, either directly while
 * the call screen runs or with its parent stack otherwise, and the image action opens the
 * attachment viewer above that chat.
 */
package unique.packagename.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.Pair;

import com.jalvatra.contacts.Contact;

import java.util.Set;

import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.MessagesFragmentActivity;

class MessageSubBuilder extends TypedMessageSubBuilder {

    @Override
    public String getContentTitle(Context context, EventData eventData, IContactsDAO contactsRepository) {
        return getDisplayName(eventData, contactsRepository);
    }

    private String getDisplayName(EventData eventData, IContactsDAO contactsRepository) {
        String displayName = eventData.getDisplayName();

        // Fallback order: contact name, then thread name, then the event's own display name.
        Contact contact = contactsRepository.fetchByEvent(eventData, false);
        if (null != contact) {
            displayName = contact.getDisplayName();
        } else {
            if (null != eventData.getThread()) {
                displayName = eventData.getThread().getName();
            }
        }
        return displayName;
    }

    @Override
    public String getContentText(Context context, EventData eventData, IContactsDAO contactsRepository) {
        return getContent(context, eventData);
    }

    @Override
    public String getMessageDetails(Context context, EventData eventData, Set<Pair<String, Integer>> threadSet, IContactsDAO contactsRepository) {
        String nameFrom = "";

        // With two threads a line reads "Bob: hi"; with one thread it is just "hi", since the
        // title already names the sender.
        if (threadSet.size() > 1) {
            nameFrom = getDisplayName(eventData, contactsRepository) + ": ";
        }
        String content = getContent(context, eventData);
        return nameFrom + content;
    }

    @Override
    public PendingIntent getImageViewPendingIntent(Context context, ImageAttachmentEventData imageData) {
        Intent resultIntent = new Intent(context, AttachmentViewerActivity.class);
        AttachmentViewerActivity.addExtraDataToIntent(resultIntent, imageData);
        // The chat screen sits under the viewer so Back from the image returns to the
        // conversation; FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent under
        // request code 12.
        Intent parentIntent = MessagesFragmentActivity.newInstance(context, imageData.getRemoteSipUri(), null);
        return TaskStackBuilder.create(context)
                               .addNextIntent(parentIntent)
                               .addNextIntent(resultIntent)
                               .getPendingIntent(MessageNotificationBuilder.MESSAGE_NOTIFICATION_ID, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public PendingIntent getContentIntent(Context context, Set<Pair<String, Integer>> threadSet, EventData eventData) {
        Intent intent = MessagesFragmentActivity.newInstance(context, eventData.getRemoteSipUri(),
                null);
        PendingIntent resultingIntent;

        // While CallActivity is running, the chat is launched as a single activity without a
        // synthetic parent stack; otherwise the manifest parents are added beneath it.
        if (CallActivity.isRunning()) {

            // The event id cast to int is the request code in both branches, so each event gets
            // its own PendingIntent, refreshed by FLAG_UPDATE_CURRENT.
            resultingIntent = PendingIntent.getActivity(context,
                    (int) eventData.getId(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MessagesFragmentActivity.class);
            stackBuilder.addNextIntent(intent);
            resultingIntent = stackBuilder.getPendingIntent((int) eventData.getId(),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return resultingIntent;
    }
}
