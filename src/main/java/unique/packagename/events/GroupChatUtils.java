/*
 * Builds the readable text for a group chat notification event. The event's numeric subtype is
 * mapped to a SubType constant, and each branch fills a string resource with the sender's display
 * name and values kept in the event's data columns. Direction (incoming or local) and the error
 * flag choose between the sender-named, "you" and error variants. Added members arrive as a JSON
 * array that is reduced to one comma-joined list of names.
 */
package unique.packagename.events;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.R;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.StringUtils;

public class GroupChatUtils {

    /**
     * contactDisplayName is read only by the incoming variants and by DEL_YOU. The result is an
     * empty string for FAKE and otherwise a formatted resource string.
     */
    public static String getNotificationDescription(Context context, EventData data, String contactDisplayName) {
        // The event's subtype must be one of the codes registered in SubType (41 to 53). For any
        // other value the lookup yields null, and a switch on null throws NullPointerException
        // before any branch runs.
        EventsContract.GroupChatNotification.SubType notificationSubType = EventsContract.GroupChatNotification.SubType.fromSubtype(data.getSubtype());
        String message;

        switch (notificationSubType) {
            case NEW_GROUP:
                // TextUtils.isEmpty treats null as empty, so a missing or empty conference id
                // selects the creation-error text instead of the subject.
                if (TextUtils.isEmpty(data.getConfId())) {
                    message = context.getString(R.string.gc_notification_group_create_err);
                } else {
                    message = data.isIncoming() ? context.getString(R.string.gc_notification_group_create, contactDisplayName, data.getData(EventsContract.GroupChatNotification.NEW_SUBJECT)) : context.getString(R.string.gc_notification_group_create_you, data.getData(EventsContract.GroupChatNotification.NEW_SUBJECT));
                }
                break;
            case JOIN_GROUP:
                message = data.isIncoming() ? context.getString(R.string.gc_notification_join, contactDisplayName) : context.getString(R.string.gc_notification_join_you);
                break;
            case LEAVE_GROUP:
                message = data.isIncoming() ? context.getString(R.string.gc_notification_left, contactDisplayName) : context.getString(R.string.gc_notification_left_you);
                break;
            case DEL_GROUP:
                message = context.getString(R.string.gc_notification_group_del);
                break;
            case ADD_MEMBER:
                // Stays empty when there is no JSON or parsing fails, so the message still renders
                // with an empty member list.
                String memberList = "";
                String memberListJson = data.getData(EventsContract.GroupChatNotification.MEMBER_LIST_JSON);

                if (!TextUtils.isEmpty(memberListJson)) {
                    JSONArray membersArray = null;
                    try {
                        membersArray = new JSONArray(memberListJson);
                        // One slot per array element; each element is parsed as a MEMBER entry and
                        // contributes only its display name.
                        String[] namesArray = new String[membersArray.length()];
                        for (int i = 0; i < membersArray.length(); i++) {
                            GroupChatMemberData memberData = GroupChatMemberData.newInstance(membersArray.getJSONObject(i), GroupChatMemberData.Type.MEMBER);
                            namesArray[i] = memberData.getDisplayName();
                        }
                        memberList = StringUtils.join(",", namesArray);
                    } catch (JSONException e) {
                        // memberList is assigned only after the whole loop succeeds, so a bad
                        // element discards the names already collected.
                        Log.e("GroupChatBaseEventE", "", e);
                    }
                }

                message = data.isIncoming() ? context.getString(R.string.gc_notification_added, contactDisplayName, memberList) : context.getString(R.string.gc_notification_added_you, memberList);
                break;
            case DEL_MEMBER:
                // Removal of a single member reads MEMBER_DISPLAY_NAME (data2), not the JSON list
                // used for additions.
                message = data.isIncoming() ? context.getString(R.string.gc_notification_deleted, contactDisplayName, data.getData(EventsContract.GroupChatNotification.MEMBER_DISPLAY_NAME)) : context.getString(R.string.gc_notification_deleted_you, data.getData(EventsContract.GroupChatNotification.MEMBER_DISPLAY_NAME));
                break;
            case DEL_YOU:
                // Uses the same text whatever the direction; contactDisplayName is passed as the
                // resource's argument.
                message = context.getString(R.string.gc_notification_deleted_local, contactDisplayName);
                break;
            case SUBJECT_CHANGE:
                if (data.isIncoming()) {
                    // OLD_SUBJECT and NEW_SUBJECT live in data1 and data2, so both subjects come
                    // from the same event row.
                    message = context.getString(R.string.gc_notification_subject, contactDisplayName, data.getData(EventsContract.GroupChatNotification.OLD_SUBJECT), data.getData(EventsContract.GroupChatNotification.NEW_SUBJECT));
                } else {
                    // The error flag is consulted only for local changes; incoming changes always
                    // use the normal text.
                    message = data.isError() ? context.getString(R.string.gc_notification_subject_err, data.getData(EventsContract.GroupChatNotification.OLD_SUBJECT), data.getData(EventsContract.GroupChatNotification.NEW_SUBJECT)) : context.getString(R.string.gc_notification_subject_you, data.getData(EventsContract.GroupChatNotification.OLD_SUBJECT), data.getData(EventsContract.GroupChatNotification.NEW_SUBJECT));
                }
                break;
            case PHOTO_CHANGE:
                if (data.isIncoming()) {
                    // An empty PHOTO_CHANGE_TIMESTAMP (data1) selects the "avatar deleted" text,
                    // and any non-empty value selects the "avatar changed" text.
                    if (TextUtils.isEmpty(data.getData(EventsContract.GroupChatNotification.PHOTO_CHANGE_TIMESTAMP))) {
                        message = context.getString(R.string.gc_notification_avatar_deleted, contactDisplayName);
                    } else {
                        message = context.getString(R.string.gc_notification_avatar, contactDisplayName);
                    }
                } else {
                    if (data.isError()) {
                        message = context.getString(R.string.gc_notification_avatar_err);
                    } else {

                        if (TextUtils.isEmpty(data.getData(EventsContract.GroupChatNotification.PHOTO_CHANGE_TIMESTAMP))) {
                            message = context.getString(R.string.gc_notification_avatar_deleted_you);
                        } else {
                            message = context.getString(R.string.gc_notification_avatar_you);
                        }
                    }
                }
                break;
            case VIDEO_CHANGE:
                if (data.isIncoming()) {
                    // Same rule as the photo branch, reading VIDEO_CHANGE_TIMESTAMP, which is also
                    // data1.
                    if (TextUtils.isEmpty(data.getData(EventsContract.GroupChatNotification.VIDEO_CHANGE_TIMESTAMP))) {
                        message = context.getString(R.string.gc_notification_video_deleted, contactDisplayName);
                    } else {
                        message = context.getString(R.string.gc_notification_video, contactDisplayName);
                    }
                } else {
                    if (data.isError()) {
                        message = context.getString(R.string.gc_notification_video_err);
                    } else {

                        if (TextUtils.isEmpty(data.getData(EventsContract.GroupChatNotification.VIDEO_CHANGE_TIMESTAMP))) {
                            message = context.getString(R.string.gc_notification_video_deleted_you);
                        } else {
                            message = context.getString(R.string.gc_notification_video_you);
                        }
                    }
                }
                break;
            case FAKE:
                // FAKE events yield no visible text.
                message = "";
                break;
            case ADD_ADMINS:
                // Admin grants and removals reuse MEMBER_DISPLAY_NAME (data2) as the affected
                // member's name.
                message = data.isIncoming() ? context.getString(R.string.gc_notification_add_admin, contactDisplayName, data.getData(EventsContract.GroupChatNotification.MEMBER_DISPLAY_NAME)) : context.getString(R.string.gc_notification_add_admin_you, data.getData(EventsContract.GroupChatNotification.MEMBER_DISPLAY_NAME));
                break;
            case DEL_ADMINS:
                message = data.isIncoming() ? context.getString(R.string.gc_notification_del_admin, contactDisplayName, data.getData(EventsContract.GroupChatNotification.MEMBER_DISPLAY_NAME)) : context.getString(R.string.gc_notification_del_admin_you, data.getData(EventsContract.GroupChatNotification.MEMBER_DISPLAY_NAME));
                break;
            // Each current SubType constant has its own case, so this text is reached only by a
            // constant that has no case here; it also keeps message definitely assigned for the
            // compiler.
            default:
                message = context.getString(R.string.gc_notification_is_not_implemented);
        }
        return message;
    }

}
