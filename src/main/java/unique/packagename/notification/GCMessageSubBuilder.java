/*
 * Supplies the group-chat wording and intents used by the message notification. The title is the
 * group's subject, or a generic new-group-chat string when the group is unknown or has no subject.
 * Text and inbox lines name the sender (contact name, else thread name, else the event's display
 * name); for events whose subtype maps to a group-chat notification subtype, the whole line comes
 * from GroupChatUtils, otherwise it is the sender followed by the inherited message content. Tap
 * intents open GroupChatActivity for the group number with a back stack.
 */
package unique.packagename.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.util.Locale;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.EventsContract;
import unique.packagename.events.GroupChatUtils;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;

class GCMessageSubBuilder extends TypedMessageSubBuilder {

    @Override
    public String getContentTitle(Context context, EventData eventData, IContactsDAO contactsRepository) {
        return getGroupChatSubject(eventData, context);
    }

    @Override
    public String getContentText(Context context, EventData eventData, IContactsDAO contactsRepository) {
        String nameFrom = getContactNameForGcParticipants(eventData, contactsRepository);
        // A non-null subtype marks a group-chat notification event, whose description comes from
        // GroupChatUtils; null means an ordinary message line of sender plus content.
        EventsContract.GroupChatNotification.SubType subType = EventsContract.GroupChatNotification.SubType.fromSubtype(eventData.getSubtype());
        if (subType != null) {
            return GroupChatUtils.getNotificationDescription(context, eventData, nameFrom);
        } else {
            return nameFrom + ": " + getContent(context, eventData);
        }
    }

    private String getContactNameForGcParticipants(EventData eventData, IContactsDAO contactsRepository) {
        String displayName = eventData.getDisplayName();

        // Same fallback order as the base builder's getDisplayName: contact name, then thread
        // name, then the event's display name.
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
    public String getMessageDetails(Context context, EventData eventData, Set<Pair<String, Integer>> threadSet, IContactsDAO contactsRepository) {
        String nameFrom = getContactNameForGcParticipants(eventData, contactsRepository);
        String content;
        EventsContract.GroupChatNotification.SubType subType = EventsContract.GroupChatNotification.SubType.fromSubtype(eventData.getSubtype());
        if (subType != null) {
            content = GroupChatUtils.getNotificationDescription(context, eventData, nameFrom);
        } else {
            String GCNameAppendix = "";
            // With one thread the subject is already the title, so only the sender is shown; with
            // several, the subject is added so lines from different chats can be told apart, e.g.
            // sender Ann in group Team gives "Ann @ Team: hello".
            if (threadSet.size() == 1) {
                GCNameAppendix = nameFrom + ": ";
            } else {
                // Locale.US keeps the format independent of the device locale.
                GCNameAppendix = String.format(Locale.US, "%s @ %s: ", nameFrom, getGroupChatSubject(eventData, context));
            }

            content = GCNameAppendix + getContent(context, eventData);
        }
        return content;
    }

    @Override
    public PendingIntent getImageViewPendingIntent(Context context, ImageAttachmentEventData imageData) {
        Intent resultIntent = new Intent(context, AttachmentViewerActivity.class);
        AttachmentViewerActivity.addExtraDataToIntent(resultIntent, imageData);
        Intent parentIntent = GroupChatActivity.newInstance(context, imageData.getNumber());
        // GroupChatActivity is placed under the viewer so Back from the image returns to the chat;
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent under the shared message
        // notification request code and creates a new one.
        return TaskStackBuilder.create(context)
                               .addNextIntent(parentIntent)
                               .addNextIntent(resultIntent)
                               .getPendingIntent(MessageNotificationBuilder.MESSAGE_NOTIFICATION_ID, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private String getGroupChatSubject(EventData eventData, Context context) {
        GroupChatThreadData gc = GroupEntityImpl.getInstance().fetchGroup(context, eventData.getNumber());
        // Falls back to the generic string when the group is not found or its subject is empty.
        return (gc != null && !TextUtils.isEmpty(gc.getSubject())) ? gc.getSubject() : context.getString(R.string.push_notyfication_new_gc);
    }

    @Override
    public PendingIntent getContentIntent(Context context, Set<Pair<String, Integer>> threadSet, EventData eventData) {
        Intent intent = GroupChatActivity.newInstance(context, eventData.getNumber());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // addParentStack inserts the parent activities declared for GroupChatActivity in the
        // manifest ahead of the chat intent.
        stackBuilder.addParentStack(GroupChatActivity.class);
        stackBuilder.addNextIntent(intent);
        // The request code is the event id cast to int, so distinct events get distinct
        // PendingIntents, while FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        return stackBuilder.getPendingIntent((int)eventData.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
