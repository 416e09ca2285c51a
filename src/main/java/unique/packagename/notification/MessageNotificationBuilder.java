/*
 * Shows every pending chat and group-chat message in one notification under id 12. Per-type
 * wording and intents come from a sub-builder chosen by event type from a static map, while this
 * class chooses by the number of distinct threads and events held: several threads give an
 * app-level summary and open the messages tab, one thread with one image event gives a big picture
 * with a view action, and anything else gives an inbox of the last seven lines. A badge counter
 * counts each addEvent call, whether or not the policy admitted the event, and clear resets it.
 * notifyEvent posts when events exist and cancels otherwise.
 */
package unique.packagename.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.policies.Policy;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * This class is designed to customize event notifications and display inbox style notification for
 * multiple threads
 * 
 * 
 */
class MessageNotificationBuilder extends EventNotificationBuilder {

    public static final int MESSAGE_NOTIFICATION_ID = 12;

    public static final String THUMB_PREFIX = "thumb_";
    private int eventsCountForBadge = 0;

    /**
     * Only message and group-chat types are registered; callers use getSubBuilder's result without
     * a null check, so every held event must be one of these two types.
     */
    private static final HashMap<Integer, TypedMessageSubBuilder> sSubBuilders = new HashMap<>();

    static {
        sSubBuilders.put(EventsContract.Message.CONTENT_ITEM_TYPE, new MessageSubBuilder());
        sSubBuilders.put(EventsContract.GroupChat.CONTENT_ITEM_TYPE, new GCMessageSubBuilder());
    }

    static TypedMessageSubBuilder getSubBuilder(int eventType) {
        return sSubBuilders.get(eventType);
    }

    MessageNotificationBuilder(Context context, NotificationManager mm) {
        super(context, mm);
    }

    @Override
    void addEvent(EventData event) {
        super.addEvent(event);
        // Incremented after super.addEvent regardless of whether the policy admitted the event, so
        // it can exceed count().
        this.eventsCountForBadge++;
    }

    @Override
    public void clear() {
        super.clear();
        this.eventsCountForBadge = 0;
    }

    @Override
    int getSmallIcon() {
        return R.drawable.icon;
    }

    @Override
    protected Bitmap getLargeIcon(){
        // Chooses by the first event only: a group chat uses the group avatar file, anything else
        // uses the base class's contact photo lookup.
        return (EventsContract.GroupChat.CONTENT_ITEM_TYPE == getEvent().getType()) ? getGroupChatPhoto() : super.getLargeIcon();
    }

    private Bitmap getGroupChatPhoto() {
        Bitmap icon = null;
        // As in the base class, a large icon is produced only when exactly one thread is held.
        if (1 == mThreadsSet.size()) {
            Uri photoUri = null;
            String name = getEvent().getThread().getName();
            // Shares the base class's cache pair, keyed here by the group number.
            if (getEvent().getNumber().equals(currentRemotePartyPair.first)){
                photoUri = currentRemotePartyPair.second;
            } else {
                // The cache is updated only when the avatar file exists, so a group without a
                // saved avatar is checked on disk again on every build.
                if (getAvatarFilePath() != null && new File(getAvatarFilePath()).exists()) {
                    photoUri = Uri.parse(getAvatarFilePath());
                    currentRemotePartyPair = new Pair<>(getEvent().getNumber(),photoUri);
                }
            }
            if (photoUri != null) {
                icon = AppImageLoader.getInstance().loadPhotoSync(photoUri.toString(), mContext, name, true);
            } else {
                icon = AppImageLoader.getInstance().loadPhotoSync(null, mContext, name, true);
            }
        }
        return icon;
    }

    private String getAvatarFilePath() {
        // The avatar path is the avatars folder plus the group number plus ".jpg"; number "g1"
        // gives folder + "g1.jpg".
        return StorageUtils.getFolder("avatars/") + getEvent().getNumber() + ".jpg";
    }

    @Override
    String getContentTitle() {
        // Several threads show the app name; one thread shows the sub-builder's title, the contact
        // name or the group subject.
        return (mThreadsSet.size() > 1)
                ? mContext.getString(R.string.app_name)
                : getSubBuilder(getEvent()
                .getType())
                .getContentTitle(mContext, getEvent(), mContactsRepository);
    }

    @Override
    String getContentText() {
        // Five events across two threads give the multi-chat string with 5 and 2; one thread with
        // one event gives the sub-builder's text; one thread with three events gives the
        // multi-message string with 3.
        return (mThreadsSet.size() > 1)
                ? mContext.getString(R.string.notifications_new_multi_few_chats, count(), mThreadsSet.size())
                : ((1 == mThreadsSet.size()) && (1 == count()))
                ? getSubBuilder(getEvent().getType()).getContentText(mContext, getEvent(), mContactsRepository)
                : mContext.getString(R.string.notifications_new_multi, count());
    }

    @Override
    NotificationCompat.Style getInboxStyle() {
        NotificationCompat.Style style;
        // Requires that an event of the image subtype is an ImageAttachmentEventData, since it is
        // cast without a check.
        if ((1 == mThreadsSet.size()) && (1 == count()) && (EventsContract.Image.CONTENT_ITEM_SUBTYPE == getEvent().getSubtype())) {
            ImageAttachmentEventData imageData = (ImageAttachmentEventData) getEvent();
            Bitmap icon = null;
            String previewPath = imageData.getThumpPath();
            if (new File(previewPath).exists()) {
                // When the thumbnail file is missing, the icon stays null and the big picture is
                // set with null.
                icon = AppImageLoader.getInstance().loadImageSync(previewPath);
            }
            style = new NotificationCompat.BigPictureStyle().bigPicture(icon)
                    .setSummaryText(getMessageDetail(getEvent()));
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            style = inboxStyle;
            // Only the last seven events get lines; ten events give startIndex 3, so lines for
            // events 3 to 9.
            int startIndex = Math.max(count() - 7, 0);
            for (int i = startIndex; i < count(); i++) {
                inboxStyle.addLine(getMessageDetail(getEvents().get(i)));
            }
            inboxStyle.setSummaryText(getSummaryText());
        }
        return style;
    }

    @Override
    protected NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder nb = super.getNotificationBuilder();
        Integer light = getColorFromPolicy();
        if (light != null) {
            // The light is set only when the policy supplies a colour, blinking 100 ms on and 200
            // ms off.
            nb.setLights(light, 100, 200);
        }
        return nb;
    }

    @Nullable
    private Integer getColorFromPolicy() {
        // Only the first thread's policy decides the light, even when several threads are shown;
        // an empty set throws here.
        Pair<String, Integer> pairFromSet = mThreadsSet.iterator().next();
        Policy policy = policiesRepository.fetch(pairFromSet.first, Policy.EVENT_TYPE_MAP.get(pairFromSet.second));
        Integer light = null;
        // With a custom notification policy its own light setting is used and a disabled light
        // gives no light; without one, the global settings policy of the same type decides.
        if (policy.enableCustomNotification()) {
            if (policy.isEnableMessageLight()) {
                light = policy.getMessageLightColor();
            }
        } else { // load the global settings
            policy = policiesRepository.fetch("settings_global", policy.getType());
            if (policy.isEnableMessageLight()) {
                light = policy.getMessageLightColor();
            }
        }
        return light;
    }

    @Override
    List<NotificationCompat.Action> getActions() {
        List<NotificationCompat.Action> list = null;
        // Same single-image condition as getInboxStyle; any other case returns null, so no action
        // button is added.
        if ((1 == mThreadsSet.size()) && (1 == count()) && (EventsContract.Image.CONTENT_ITEM_SUBTYPE == getEvents().get(0).getSubtype())) {
            list = new ArrayList<>(1);
            list.add(getImageViewAction((ImageAttachmentEventData) getEvent()));
        }
        return list;
    }

    private NotificationCompat.Action getImageViewAction(ImageAttachmentEventData imageData) {
        return new NotificationCompat.Action(R.drawable.att_view_down,
                mContext.getString(R.string.message_notification_view_image),
                getSubBuilder(imageData.getType()).getImageViewPendingIntent(mContext, imageData));
    }

    private CharSequence getMessageDetail(EventData data) {
        return getSubBuilder(data.getType()).getMessageDetails(mContext, data, mThreadsSet, mContactsRepository);
    }

    private String getSummaryText() {
        // Several threads reuse the content text as summary; a single event says one new message;
        // otherwise the message count is shown.
        return  (mThreadsSet.size() > 1)
                ? getContentText()
                : ((1 == mThreadsSet.size()) && (1 == count()))
                ? mContext.getString(R.string.notifications_new_message)
                : mContext.getString(R.string.notifications_new_multi, count());
    }

    private EventData getEvent() {
        return getEvents().get(0);
    }

    @Override
    PendingIntent getContentIntent() {
        PendingIntent resultingIntent;
        // Several threads open the messages tab, with CLEAR_TOP removing activities above an
        // existing instance and FLAG_CANCEL_CURRENT replacing any earlier PendingIntent with
        // request code 12.
        if (mThreadsSet.size() > 1) {
            Intent intent = new Intent(mContext, TabsFragmentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            TabsFragmentActivity.addStartTabExtra(TabsFragmentActivity.Tabs.TAB_MESSAGES, intent);
            resultingIntent = PendingIntent.getActivity(mContext,
                                                        MESSAGE_NOTIFICATION_ID,
                                                        intent,
                                                        PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            EventData event = getEvent();
            // One thread delegates to the sub-builder using the first event.
            resultingIntent = getSubBuilder(event.getType()).getContentIntent(mContext, mThreadsSet, event);
        }
        return resultingIntent;
    }

    public int getEventsCountForBadge() {
        return eventsCountForBadge;
    }

    /**
     * Shows the notification, or cancels it when there are no events.
     *
     */
    @Override
    void notifyEvent() {
        // With no events the notification is cancelled rather than posted empty.
        if (count() > 0) {
            mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, build());
        } else {
            mNotificationManager.cancel(MESSAGE_NOTIFICATION_ID);
        }
    }
}
