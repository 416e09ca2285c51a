/*
 * Builds outgoing group-chat notification events, with one static factory for each kind of change.
 * Each event is stamped with the current time and tagged with a subtype from
 * EventsContract.GroupChatNotification.SubType. Every factory goes through the private
 * constructor, which takes the group-chat type and chat id from GroupChatEventData. Notifications
 * therefore differ from plain group messages only by subtype and by how data1 and data2 are
 * filled. Member lists are stored as JSON text built by buildJSonMembers.
 */
package unique.packagename.events.data;

import android.util.Log;

import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;

public class GroupChatNotificationEventData extends GroupChatEventData {

    /* ========= Creators ========== */

    private static final String TAG = GroupChatNotificationEventData.class.getSimpleName();

    /**
     * data1 keeps the old subject and data2 the new one, and the attached thread is named after
     * the new subject.
     */
    public static GroupChatNotificationEventData newSubjectChange(String groupChatId, String newSubject, String oldSubject){
        GroupChatNotificationEventData data = new GroupChatNotificationEventData(groupChatId, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, EventsContract.GroupChatNotification.SubType.SUBJECT_CHANGE);
        data.setThread(new ThreadData(data, newSubject));
        data.setData("data1", oldSubject);
        data.setData("data2", newSubject);
        return data;
    }

    /**
     * data1 is set to the current time in milliseconds only when createdNewPhoto is true;
     * otherwise data1 is left unset.
     */
    public static GroupChatNotificationEventData newAvatarChange(String groupChatId, boolean createdNewPhoto){
        GroupChatNotificationEventData data = new GroupChatNotificationEventData(groupChatId, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, EventsContract.GroupChatNotification.SubType.PHOTO_CHANGE);
        if (createdNewPhoto){
            data.setData("data1", Long.toString(new Date().getTime()));
        }
        return data;
    }

    /**
     * Same layout as newAvatarChange, filed under the VIDEO_CHANGE subtype instead.
     */
    public static GroupChatNotificationEventData newVideoChange(String groupChatId, boolean createdNewPhoto){
        GroupChatNotificationEventData data = new GroupChatNotificationEventData(groupChatId, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, EventsContract.GroupChatNotification.SubType.VIDEO_CHANGE);
        if (createdNewPhoto){
            data.setData("data1", Long.toString(new Date().getTime()));
        }
        return data;
    }

    /**
     * The group is created under the given temporary id. data1 holds the member JSON array and
     * data2 the subject, which also names the thread.
     */
    public static GroupChatNotificationEventData newCreateGroupChat(String temporaryGcId, String subject, Collection<GroupChatMemberData> members){
        GroupChatNotificationEventData data = new GroupChatNotificationEventData(temporaryGcId, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, EventsContract.GroupChatNotification.SubType.NEW_GROUP);
        data.setThread(new ThreadData(data, subject));
        data.setData("data2", subject);
        data.setData("data1", buildJSonMembers(members).toString());

        return data;
    }

    /**
     * Join events, like leave events below, carry nothing beyond the chat id, time, direction and
     * subtype.
     */
    public static GroupChatNotificationEventData newJoinGroupChat(String groupChatId){
        GroupChatNotificationEventData data = new GroupChatNotificationEventData(groupChatId, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, EventsContract.GroupChatNotification.SubType.JOIN_GROUP);
        return data;
    }

    /**
     * Only data1 is filled, with the JSON array of the members to add, in the same shape used for
     * group creation.
     */
    public static GroupChatNotificationEventData newAddMember(String groupChatId, Collection<GroupChatMemberData> membersToAdd) {
        GroupChatNotificationEventData data = new GroupChatNotificationEventData(groupChatId, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, EventsContract.GroupChatNotification.SubType.ADD_MEMBER);
        data.setData("data1", buildJSonMembers(membersToAdd).toString());
        return data;
    }

    /**
     * Member removals and both admin changes below share one layout: data1 is the login and data2
     * the display name.
     */
    public static GroupChatNotificationEventData newDelMember(String groupChatId, String delLogin, String delDisplayName) {
        GroupChatNotificationEventData data = new GroupChatNotificationEventData(groupChatId, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, EventsContract.GroupChatNotification.SubType.DEL_MEMBER);
        data.setData("data1", delLogin);
        data.setData("data2", delDisplayName);
        return data;
    }

    public static GroupChatNotificationEventData newLeaveGroup(String groupChatId){
        GroupChatNotificationEventData data = new GroupChatNotificationEventData(groupChatId, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, EventsContract.GroupChatNotification.SubType.LEAVE_GROUP);
        return data;
    }
    public static GroupChatNotificationEventData newAddAdmin(String groupChatId, String addLogin, String addDisplayName) {
        GroupChatNotificationEventData data = new GroupChatNotificationEventData(groupChatId, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, EventsContract.GroupChatNotification.SubType.ADD_ADMINS);
        data.setData("data1", addLogin);
        data.setData("data2", addDisplayName);
        return data;
    }
    public static GroupChatNotificationEventData newDelAdmin(String groupChatId, String delLogin, String delDisplayName) {
        GroupChatNotificationEventData data = new GroupChatNotificationEventData(groupChatId, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, EventsContract.GroupChatNotification.SubType.DEL_ADMINS);
        data.setData("data1", delLogin);
        data.setData("data2", delDisplayName);
        return data;
    }

    /**
     * Unlike the other factories, this one also sets the event state to 2 before returning it.
     */
    public static GroupChatNotificationEventData newFake(String groupChatId){
        GroupChatNotificationEventData data = new GroupChatNotificationEventData(groupChatId, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, EventsContract.GroupChatNotification.SubType.FAKE);
        data.setState(2);
        return data;
    }

    /**
     * Calls the three-argument parent constructor, which sets the group-chat type, then stores the
     * numeric subtype taken from the enum.
     */
    private GroupChatNotificationEventData(String groupChatId, long dateInMilis, int direction, EventsContract.GroupChatNotification.SubType subtype) {
        super(groupChatId, dateInMilis, direction);
        setSubtype(subtype.getSubtype());
    }

    public GroupChatNotificationEventData(EventData eventData) {
        super(eventData);
    }

    /**
     * Turns each member, in iteration order, into an object with key l for the login and dn for
     * the display name. For example, two members give [{"l":"a","dn":"A"},{"l":"b","dn":"B"}], and
     * an empty collection gives []. A JSONException is logged, and null is returned instead of a
     * partial array.
     */
    public static JSONArray buildJSonMembers(Collection<GroupChatMemberData> membersList) {
        JSONArray membersJson;
        try {
            membersJson = new JSONArray();
            for (GroupChatMemberData member : membersList) {
                JSONObject memberJson = new JSONObject();
                memberJson.put("l", member.getLogin());
                memberJson.put("dn", member.getDisplayName());
                membersJson.put(memberJson);
            }
        } catch (JSONException ex){
            Log.e(TAG, "Cannot create json members", ex);
            membersJson = null;
        }
        return  membersJson;
    }
}
