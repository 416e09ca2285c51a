/*
 * Turns group-chat events into data objects, looks up stored ones, and carries each event through
 * its server exchange and local bookkeeping. Incoming and outgoing events split on whether their
 * subtype maps to a notification subtype: plain messages move through numeric states, and
 * notifications change the group record held by GroupEntityImpl. Server calls run synchronously
 * through HttpRequestAsyncTask.runInSyncMode. Most paths then end in saveAndFinishProcessing or
 * saveWithError on the event. Avatar and video files under the avatars folder are shared between
 * the incoming handlers, the outgoing senders and the image loader cache.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentUploader;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.parser.GroupChatEventDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.action.GcAddAdminsAction;
import unique.packagename.messages.groupchat.action.GcAddMembersAction;
import unique.packagename.messages.groupchat.action.GcConfMessageAction;
import unique.packagename.messages.groupchat.action.GcCreateAction;
import unique.packagename.messages.groupchat.action.GcDelAdminsAction;
import unique.packagename.messages.groupchat.action.GcDelAvatarAction;
import unique.packagename.messages.groupchat.action.GcDelMembersAction;
import unique.packagename.messages.groupchat.action.GcGetStatusAction;
import unique.packagename.messages.groupchat.action.GcJoinGroupAction;
import unique.packagename.messages.groupchat.action.GcLeaveGroupAction;
import unique.packagename.messages.groupchat.action.GcReadMessageAction;
import unique.packagename.messages.groupchat.action.GcSendMessageAction;
import unique.packagename.messages.groupchat.action.GcSubjectChangeAction;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.VersionManager;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Package-private and without instance fields; the only shared state is the static parser, so any
 * number of instances behave the same.
 */
class GroupChatEventFactory implements IBaseEventFactory {

    private static final String TAG = GroupChatEventFactory.class.getSimpleName();

    /**
     * getParser returns this one object on every call, so every instance of this factory, and
     * every thread that uses one, shares it.
     */
    private final static GroupChatEventDataParser NEW_INSTANCE_PARSER = new GroupChatEventDataParser();

    @Override
    public EventData newData() {
        return new GroupChatEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new GroupChatEventData(cursor);
    }

    @Override
    public EventData newData(EventData message) {
        return new GroupChatEventData(message);
    }

    @Override
    public EventEntry getEntry() {
        return new GroupChatEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        // Group-chat events have no tiny entry form here, so callers receive null and must allow
        // for it.
        return null;
    }

    @Override
    public List<EventData> findMatched(ContentResolver cr, EventData message) {
        // Only rows with the literal type=4 filter, the same conf id and the same direction match;
        // the two placeholders are filled in order, e.g. conf id "abc" and direction 1 give the
        // arguments ["abc", "1"].
        Cursor cursor = cr.query(EventsContract.GroupChat.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
                "type=4 AND conf_id=? AND direction=?",
                new String[]{message.getConfId(), Integer.toString(message.getDirection())}, null);
        List<EventData> l = new ArrayList<EventData>();
        // A null cursor yields an empty list, never null.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // columns 6 and 7 hold the base type and the sub type
                IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6),
                        cursor.getInt(7));
                // Each row is rebuilt by the factory its own type pair selects, which need not be
                // this one; rows with no known factory are skipped, so the list can be shorter
                // than the row count.
                if (factory != null) {
                    l.add(factory.newData(cursor));
                }
            }
            cursor.close();
        }
        return l;
    }

    @Override
    public EventData findReplayByConfirmationId(ContentResolver cr, EventData event) {
        EventData message = null;
        String confId = event.getConfIdReplay();
        if (!TextUtils.isEmpty(confId)) {
            Cursor cursor = cr.query(EventsContract.GroupChat.CONTENT_URI,
                    EventsContract.DataColumns.PROJECTION,
                    "conf_id=?",
                    new String[]{confId},
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6),
                            cursor.getInt(7));
                    if (factory != null) {
                        // Each match overwrites the previous one, so when several rows share the
                        // conf id the last row with a known factory is returned.
                        message = factory.newData(cursor);
                    }
                }
                cursor.close();
            }
        }
        return message;
    }

    @Override
    public void dispatchIncomingEvent(Context ctx, EventData event) {
        Log.d(TAG, "dispatchIncomingEvent:" + event);
        // A null result sends the event down the plain-message path; any other value is handled as
        // a group notification.
        EventsContract.GroupChatNotification.SubType subType = EventsContract.GroupChatNotification.SubType.fromSubtype(event.getSubtype());
        if (subType == null) {
            dispatchIncomingMessage(ctx, event);
        } else {
            // The group is read from the local store first; it is fetched from the server only
            // when missing or lacking a status. A fresh copy gets its photo and video thumbnail
            // downloaded before it is saved, so the local media matches the new record.
            GroupChatThreadData gData = GroupEntityImpl.getInstance().fetchGroup(ctx, event.getNumber());
            if (gData == null || gData.getStatus() == null) {
                gData = downloadGroupInfo(event, ctx);

                if (gData != null) {
                    if (gData.isPhotoExist()) {
                        downloadGCPhoto(event.getNumber());
                    }
                    if (gData.hasVideo()) {
                        downloadGCVideoThumb(event.getNumber());
                    }
                    GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
                }
            }
            // If the group could be neither read nor downloaded, the event is neither saved nor
            // finished here.
            if (gData != null) {
                switch (subType) {
                    case NEW_GROUP:
                        event.saveAndFinishProcessing(ctx);
                        break;
                    case SUBJECT_CHANGE:
                        // For a subject change the new subject travels in data2; the group is
                        // saved before the event so the stored subject is current when the event
                        // is finished.
                        gData.setSubject(event.getData("data2"));
                        GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
                        event.saveAndFinishProcessing(ctx);
                        break;
                    case PHOTO_CHANGE:
                        // Same path shape as getPhotoPath: avatars folder, group number, ".jpg",
                        // e.g. number "123" gives "<avatars folder>123.jpg".
                        String photoUri = StorageUtils.getFolder("avatars/") + event.getNumber() + ".jpg";
                        // An empty data1 means the avatar was removed: the local file is deleted
                        // and the image cache entry evicted, so the old picture no longer shows.
                        if (TextUtils.isEmpty(event.getData("data1"))) {
                            File file = new File(photoUri);
                            if (file.exists()) {
                                file.delete();
                            }
                            AppImageLoader.getInstance().removeFromCache(photoUri);
                            event.saveAndFinishProcessing(ctx);
                        } else {
                            int result = downloadGCPhoto(event.getNumber());
                            // Any result other than DOWNLOAD_OK is stored as
                            // the error code, as its decimal string.
                            if (result == AvatarManager.DOWNLOAD_OK) {
                                // The cache entry is evicted only after a successful download, so
                                // the loader rereads the new file instead of serving the old
                                // bitmap.
                                AppImageLoader.getInstance().removeFromCache(photoUri);
                                event.saveAndFinishProcessing(ctx);
                            } else {
                                event.saveWithError(ctx, Integer.toString(result));
                            }
                        }
                        break;
                    case VIDEO_CHANGE:
                        String groupChatUid = gData.getGcId();
                        String oldVideoUri = AvatarManager.getFileGroupVideoPath(groupChatUid);
                        String oldVideoThumbUri = AvatarManager.getFileGroupChatVideoThumbPath(groupChatUid);
                        // data1 carries the change time in milliseconds, as written by
                        // sendVideoChange, and is compared with the group's stored timestamp.
                        long videoChangeTimestamp = event.getDataLong("data1");
                        long videoNotChangedTimestamp = gData.getPhotoTimeStamp();
                        if (gData.hasVideo()) {
                            // Only a newer change replaces local media, e.g. data1 2000 against a
                            // stored 1500 deletes the old files and fetches a thumbnail, while
                            // 1000 just saves the event.
                            if (videoChangeTimestamp > videoNotChangedTimestamp) {
                                File videoFile = new File(oldVideoUri);
                                if (videoFile.exists()) {
                                    videoFile.delete();
                                }
                                AppImageLoader.getInstance().removeFromCache(oldVideoUri);

                                File videoThumbFile = new File(oldVideoThumbUri);
                                if (videoThumbFile.exists()) {
                                    videoThumbFile.delete();
                                }
                                // Only the thumbnail is downloaded again; the deleted video file
                                // itself is not fetched here.
                                int result = downloadGCVideoThumb(event.getNumber());
                                if (result == AvatarManager.DOWNLOAD_OK) {
                                    AppImageLoader.getInstance().removeFromCache(oldVideoThumbUri);
                                    event.saveAndFinishProcessing(ctx);
                                } else {
                                    event.saveWithError(ctx, Integer.toString(result));
                                }
                            } else {
                                event.saveAndFinishProcessing(ctx);
                            }
                            gData.setVideoSeen(false);
                        } else {
                            // With no video on the group, both the local video and its thumbnail
                            // are removed and evicted from the cache whatever the timestamp says.
                            File videoFile = new File(oldVideoUri);
                            if (videoFile.exists()) {
                                videoFile.delete();
                            }
                            AppImageLoader.getInstance().removeFromCache(oldVideoUri);
                            File videoThumbFile = new File(oldVideoThumbUri);
                            if (videoThumbFile.exists()) {
                                videoThumbFile.delete();
                            }
                            AppImageLoader.getInstance().removeFromCache(oldVideoThumbUri);
                            event.saveAndFinishProcessing(ctx);
                        }
                        break;
                    case JOIN_GROUP:
                        // The joining member is found by the event's sender; an unknown sender
                        // leaves the group unchanged, but the event is still saved.
                        GroupChatMemberData gmJoin = gData.getMember(event.getGcFrom());
                        if (gmJoin != null) {
                            gmJoin.setStatus(GroupChatMemberData.Status.JOINED);
                            GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
                        }
                        event.saveAndFinishProcessing(ctx);
                        break;
                    case ADD_ADMINS:
                        // For admin changes data1 holds the login of the affected member.
                        GroupChatMemberData addAdmin = gData.getMember(event.getData("data1"));
                        if (addAdmin != null) {
                            addAdmin.setAdmin(true);
                            GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
                        }
                        event.saveAndFinishProcessing(ctx);
                        break;
                    case DEL_ADMINS:
                        GroupChatMemberData delAdmin = gData.getMember(event.getData("data1"));
                        if (delAdmin != null) {
                            delAdmin.setAdmin(false);
                            GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
                        }
                        event.saveAndFinishProcessing(ctx);
                        break;
                    case DEL_YOU:
                        // Marks the whole group, not one member, as DELETED, since this notice
                        // concerns the local user.
                        gData.setStatus(GroupChatMemberData.Status.DELETED);
                        GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
                        event.saveAndFinishProcessing(ctx);
                        break;
                    case ADD_MEMBER:
                        // data1 holds a JSON array of members; each new member starts as WAITING
                        // until a join notice moves it to JOINED. Unparsable or empty data leaves
                        // the group unchanged.
                        Map<String, GroupChatMemberData> mmData = convertJSonMembersToMap(event.getData("data1"));
                        if (mmData != null) {
                            for (GroupChatMemberData gmd : mmData.values()) {
                                gmd.setStatus(GroupChatMemberData.Status.WAITING);
                            }
                            gData.addMembers(mmData);
                            GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
                        }
                        event.saveAndFinishProcessing(ctx);
                        break;
                    case DEL_MEMBER:
                        GroupChatMemberData delm = gData.getMember(event.getData("data1"));
                        if (delm != null) {
                            // Removal uses the login stored on the member record found, not the
                            // raw data1 string.
                            gData.removeMember(delm.getLogin());
                            GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
                        }
                        event.saveAndFinishProcessing(ctx);
                        break;
                    case LEAVE_GROUP:
                        // The member who left is identified by the sender, not by data1.
                        GroupChatMemberData leaveGc = gData.getMember(event.getGcFrom());
                        if (leaveGc != null) {
                            gData.removeMember(leaveGc.getLogin());
                            GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
                        }
                        event.saveAndFinishProcessing(ctx);
                        break;
                    default:
                        event.saveAndFinishProcessing(ctx);
                }
            }
        }
    }

    /**
     * State 0 is acknowledged to the server and becomes 1; state 1 becomes 2 through a read notice
     * once isNew reports false, and is only saved while it still reports true. For example, a
     * message arriving in state 0 is saved as 1, and a later dispatch after isNew turns false
     * saves it as 2.
     */
    protected void dispatchIncomingMessage(Context ctx, EventData event) {
        // Counting is done before the state switch so the byte count is stored by whichever save
        // call follows.
        saveTransferredBytes(event);
        switch (event.getState()) {
            case 0:
                sendGCConfirm(event, ctx);
                break;
            case 1:
                if (!event.isNew()) {
                    sendGCRead(event, ctx);
                } else {
                    event.saveAndFinishProcessing(ctx);
                }
                break;
            default:
                event.saveAndFinishProcessing(ctx);
        }
    }

    /**
     * Only content-item messages are counted, by the length of the body in the platform default
     * charset, e.g. "héllo" is 6 bytes in UTF-8 though 5 characters. Such messages need a non-null
     * body, since getBytes is called on it directly.
     */
    private void saveTransferredBytes(EventData event) {
        if (event.getSubtype() == EventsContract.GroupChat.CONTENT_ITEM_SUBTYPE) {
            String data = event.getMessageBody();
            long bytes = data.getBytes().length;
            event.setTransferredBytes(bytes);
        }
    }


    @Override
    public void dispatchOutgoingEvent(Context ctx, EventData event) {
        Log.d(TAG, "dispatchOutgoingEvent:" + event);

        //size
        saveTransferredBytes(event);

        // Every successful send below stores the server's returned id as conf id.
        EventsContract.GroupChatNotification.SubType subType = EventsContract.GroupChatNotification.SubType.fromSubtype(event.getSubtype());
        if (subType == null) {
            dispatchOutgoingMessage(ctx, event);
        } else if (TextUtils.isEmpty(event.getConfId())) {
            switch (subType) {
                case NEW_GROUP:
                    sendCreateGroup(event, ctx);
                    break;
                case SUBJECT_CHANGE:
                    sendSubjectChange(event, ctx);
                    break;
                case PHOTO_CHANGE:
                    sendAvatarChange(event, ctx);
                    break;
                case VIDEO_CHANGE:
                    sendVideoChange(event, ctx);
                    break;
                case JOIN_GROUP:
                    sendJoinGroup(event, ctx);
                    break;
                case ADD_ADMINS:
                    sendAddAdmins(event, ctx);
                    break;
                case DEL_ADMINS:
                    sendDelAdmins(event, ctx);
                    break;
                case ADD_MEMBER:
                    sendAddMember(event, ctx);
                    break;
                case DEL_MEMBER:
                    sendDelMember(event, ctx);
                    break;
                case LEAVE_GROUP:
                    sendLeaveGroup(event, ctx);
                    break;
                // FAKE events are never sent to the server, only stored.
                case FAKE:
                    event.saveAndFinishProcessing(ctx);
                    break;
                default:
                    event.saveAndFinishProcessing(ctx);
            }
        } else {
            event.saveAndFinishProcessing(ctx);
        }
    }


    /**
     * States -1 and 0 are sent, states 2 and 3 are only saved, and any other state, such as 1,
     * falls out of the switch with no save and no finish.
     */
    protected void dispatchOutgoingMessage(Context ctx, EventData event) {
        switch (event.getState()) {
            case -1:
            case 0:
                sendMessage(event, ctx);
                break;
            case 2:
                event.saveAndFinishProcessing(ctx);
                break;
            case 3:
                event.saveAndFinishProcessing(ctx);
                break;
        }
    }

    @Override
    public void dispatchEventConf(Context ctx, EventData event, IEventFactory.Status status, int statusCode) {

    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }

    @Override
    public void sendMessage(EventData event, Context ctx) {
        GcSendMessageAction sendMsgAction = new GcSendMessageAction(event.getNumber(), event.getHttpFormatedBody());
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(ctx);
        HttpActionResponse ar = task.runInSyncMode(sendMsgAction);
        if (HttpActionResponse.Status.OK == ar.getStatus()) {
            event.setConfId(ar.getResults()[0]);
            event.setState(1);
            event.saveAndFinishProcessing(ctx);
        } else {
            event.saveWithError(ctx, Integer.toString(ar.getStatusCode()));
        }
    }

    @Override
    public String uploadToServer(Context ctx, String gcid, String fpath, String contentType, String thumbpath, EventData event) {
        GroupChatThreadData gData = GroupEntityImpl.getInstance().fetchGroup(ctx, gcid);
        if (gData == null) {
            return "";
        }
        Collection<String> set = gData.getLoginMembersMap().keySet();
        AttachmentUploader.Result result = AttachmentUploader.uploadToServerSync(fpath, TextUtils.join(";", set), contentType, thumbpath, event);
        // The uploaded size is added to what saveTransferredBytes already stored, so the total
        // covers both body text and attachment.
        event.setTransferredBytes(event.getTransferredBytes() + result.size);
        return result.statusCode;
    }

    @Override
    public int uploadParticipantsToServer(Context ctx, String attachmentSourceId, String gcid) {
        GroupChatThreadData gData = GroupEntityImpl.getInstance().fetchGroup(ctx, gcid);
        String part = TextUtils.join(";", gData.getLoginMembersMap().keySet());
        return AttachmentUploader.uploadParticipantsToServer(part, attachmentSourceId);
    }


    /**
     * Acknowledges a received message by its conf id; success moves it from state 0 to 1.
     */
    private void sendGCConfirm(EventData event, Context ctx) {
        GcConfMessageAction action = new GcConfMessageAction(event.getNumber(), event.getConfId());
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(ctx);
        HttpActionResponse ar = task.runInSyncMode(action);
        if (HttpActionResponse.Status.OK == ar.getStatus()) {
            event.setState(1);
            event.saveAndFinishProcessing(ctx);
        } else {
            event.saveWithError(ctx, Integer.toString(ar.getStatusCode()));
        }
    }


    /**
     * Sends a read notice with an empty second argument; success moves the message to state 2.
     */
    private void sendGCRead(EventData event, Context ctx) {
        GcReadMessageAction action = new GcReadMessageAction(event.getNumber(), "", event.getConfId());
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(ctx);
        HttpActionResponse ar = task.runInSyncMode(action);
        if (HttpActionResponse.Status.OK == ar.getStatus()) {
            event.setState(2);
            event.saveAndFinishProcessing(ctx);
        } else {
            event.saveWithError(ctx, Integer.toString(ar.getStatusCode()));
        }
    }

    /**
     * data1 is the same JSON member array that the incoming ADD_MEMBER handler parses, so sender
     * and receivers mirror the change the same way.
     */
    private void sendAddMember(EventData event, Context ctx) {
        GcAddMembersAction action = new GcAddMembersAction(event.getNumber(), event.getData("data1"));
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(ctx);
        HttpActionResponse ar = task.runInSyncMode(action);
        if (HttpActionResponse.Status.OK == ar.getStatus()) {

            // The local group is changed only after the server accepts, so a failed request leaves
            // the stored members as they were.
            GroupChatThreadData gData = GroupEntityImpl.getInstance().fetchGroup(ctx, event.getNumber());
            if (gData != null) {
                Map<String, GroupChatMemberData> mmData = convertJSonMembersToMap(event.getData("data1"));
                if (mmData != null) {
                    for (GroupChatMemberData gmd : mmData.values()) {
                        gmd.setStatus(GroupChatMemberData.Status.WAITING);
                    }
                    gData.addMembers(mmData);
                    GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
                }
            }
            event.setConfId(ar.getResults()[0]);
            // State 3 is the final state for outgoing notifications; dispatchOutgoingMessage would
            // only save it again.
            event.setState(3);
            event.saveAndFinishProcessing(ctx);
        } else {
            event.saveWithError(ctx, Integer.toString(ar.getStatusCode()));
        }
    }

    private void sendDelMember(EventData event, Context ctx) {
        // data1 holds a single login, wrapped into a one-element list for the action.
        GcDelMembersAction action = new GcDelMembersAction(event.getNumber(), Arrays.asList(event.getData("data1")));
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(ctx);
        HttpActionResponse ar = task.runInSyncMode(action);
        if (HttpActionResponse.Status.OK == ar.getStatus()) {

            GroupChatThreadData gData = GroupEntityImpl.getInstance().fetchGroup(ctx, event.getNumber());
            if (gData != null) {
                gData.removeMember(event.getData("data1"));
                GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
            }

            event.setConfId(ar.getResults()[0]);
            event.setState(3);
            event.saveAndFinishProcessing(ctx);

        } else {
            event.saveWithError(ctx, Integer.toString(ar.getStatusCode()));
        }
    }

    private void sendAddAdmins(EventData event, Context ctx) {
        GcAddAdminsAction action = new GcAddAdminsAction(event.getNumber(), "", Arrays.asList(event.getData("data1")));
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(ctx);
        HttpActionResponse ar = task.runInSyncMode(action);
        if (HttpActionResponse.Status.OK == ar.getStatus()) {

            // The group is saved even when the login is not a known member, which leaves it
            // unchanged.
            GroupChatThreadData gData = GroupEntityImpl.getInstance().fetchGroup(ctx, event.getNumber());
            if (gData != null) {
                GroupChatMemberData addAdmin = gData.getMember(event.getData("data1"));
                if (addAdmin != null) {
                    addAdmin.setAdmin(true);
                }
                GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
            }


            event.setConfId(ar.getResults()[0]);
            event.setState(3);
            event.saveAndFinishProcessing(ctx);

        } else {
            event.saveWithError(ctx, Integer.toString(ar.getStatusCode()));
        }
    }

    private void sendDelAdmins(EventData event, Context ctx) {
        GcDelAdminsAction action = new GcDelAdminsAction(event.getNumber(), "", Arrays.asList(event.getData("data1")));
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(ctx);
        HttpActionResponse ar = task.runInSyncMode(action);
        if (HttpActionResponse.Status.OK == ar.getStatus()) {

            GroupChatThreadData gData = GroupEntityImpl.getInstance().fetchGroup(ctx, event.getNumber());
            if (gData != null) {
                GroupChatMemberData deladmin = gData.getMember(event.getData("data1"));
                if (deladmin != null) {
                    deladmin.setAdmin(false);
                }
                GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
            }


            event.setConfId(ar.getResults()[0]);
            event.setState(3);
            event.saveAndFinishProcessing(ctx);

        } else {
            event.saveWithError(ctx, Integer.toString(ar.getStatusCode()));
        }
    }

    private void sendCreateGroup(EventData event, Context ctx) {
        // data2 holds the subject and data1 the initial members, the same fields the incoming
        // handlers read.
        final String subject = event.getData("data2");
        GcCreateAction action = new GcCreateAction(subject, event.getData("data1"));
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(ctx);
        HttpActionResponse ar = task.runInSyncMode(action);
        if (HttpActionResponse.Status.OK == ar.getStatus()) {
            // The number is captured before the server ids are stored, so the avatar file saved
            // under the old number can later be moved to the path built from the event afterwards.
            String oldID = event.getNumber();


            //delete thread
            new ThreadData(event, "").delete(ctx);


            event.setConfId(ar.getResults()[0]);
            // The second result is the new chat id and the thread is rebuilt with the subject,
            // replacing the thread deleted just above.
            event.setChatId(ar.getResults()[1]);
            event.setThread(new ThreadData(event, subject));

            //load gc info data
            GroupChatThreadData gData = downloadGroupInfo(event, ctx);
            if (gData != null) {
                GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
            }

            //change status
            event.setState(3);
            event.saveAndFinishProcessing(ctx);

            //rename and upload avatar if exists
            renameAndTriggerPhotoChangeIfExist(event, oldID, ctx);
        } else {
            event.saveWithError(ctx, Integer.toString(ar.getStatusCode()));
        }
    }

    private void sendJoinGroup(EventData event, Context ctx) {
        GcJoinGroupAction action = new GcJoinGroupAction(event.getNumber());
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(ctx);
        HttpActionResponse ar = task.runInSyncMode(action);
        // Unlike the other senders, the event is saved first and the group is marked JOINED
        // afterwards.
        if (HttpActionResponse.Status.OK == ar.getStatus()) {
            event.setConfId(ar.getResults()[0]);
            event.setState(3);
            event.saveAndFinishProcessing(ctx);


            GroupChatThreadData gData = GroupEntityImpl.getInstance().fetchGroup(ctx, event.getNumber());
            if (gData != null) {
                gData.setStatus(GroupChatMemberData.Status.JOINED);
                GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
            }
        } else {
            event.saveWithError(ctx, Integer.toString(ar.getStatusCode()));
        }
    }

    /**
     * Returns the server's group object cast to GroupChatThreadData, or null when the request does
     * not report OK.
     */
    private GroupChatThreadData downloadGroupInfo(EventData event, Context ctx) {
        GcGetStatusAction action = new GcGetStatusAction(event.getNumber());
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(ctx);
        HttpActionResponse ar = task.runInSyncMode(action);
        return (HttpActionResponse.Status.OK == ar.getStatus()) ? (GroupChatThreadData) ar.getObj() : null;
    }

    /**
     * An avatar chosen before the group existed is stored under the old number; if it exists it is
     * moved to the new path and a new avatar-change notification is queued for processing, so the
     * upload runs as its own event.
     */
    private void renameAndTriggerPhotoChangeIfExist(EventData event, String oldCgid, Context ctx) {
        String oldPhotoUri = StorageUtils.getFolder("avatars/") + oldCgid + ".jpg";
        File pfile = new File(oldPhotoUri);
        if (pfile.exists()) {
            String path = getPhotoPath(event);
            StorageUtils.renameFile(oldPhotoUri, path);
            GroupChatNotificationEventData.newAvatarChange(event.getNumber(), true).saveForProcessing(ctx);
        }
    }

    private void sendLeaveGroup(EventData event, Context ctx) {
        GcLeaveGroupAction action = new GcLeaveGroupAction(event.getNumber());
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(ctx);
        HttpActionResponse ar = task.runInSyncMode(action);
        if (HttpActionResponse.Status.OK == ar.getStatus()) {

            GroupChatThreadData gData = GroupEntityImpl.getInstance().fetchGroup(ctx, event.getNumber());
            if (gData != null) {
                // Marks the whole group LEFT locally, only after the server accepts.
                gData.setStatus(GroupChatMemberData.Status.LEFT);
                GroupEntityImpl.getInstance().saveGroup(ctx, event.getNumber(), gData);
            }

            event.setConfId(ar.getResults()[0]);
            event.setState(3);
            event.saveAndFinishProcessing(ctx);
        } else {
            event.saveWithError(ctx, Integer.toString(ar.getStatusCode()));
        }
    }


    private void sendSubjectChange(EventData event, Context ctx) {
        // Only the server is told; the stored group subject is not updated here.
        GcSubjectChangeAction action = new GcSubjectChangeAction(event.getNumber(), event.getData("data2"));
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(ctx);
        HttpActionResponse ar = task.runInSyncMode(action);
        if (HttpActionResponse.Status.OK == ar.getStatus()) {
            event.setConfId(ar.getResults()[0]);
            event.setState(3);
            event.saveAndFinishProcessing(ctx);
        } else {
            event.saveWithError(ctx, Integer.toString(ar.getStatusCode()));
        }
    }

    private void sendAvatarChange(EventData event, Context ctx) {
        // An empty data1 is a removal request, mirroring the incoming PHOTO_CHANGE rule.
        if (TextUtils.isEmpty(event.getData("data1"))) {
            GcDelAvatarAction action = new GcDelAvatarAction(event.getNumber());
            HttpRequestAsyncTask task = new HttpRequestAsyncTask(ctx);
            HttpActionResponse ar = task.runInSyncMode(action);
            if (HttpActionResponse.Status.OK == ar.getStatus()) {
                event.setConfId(ar.getResults()[0]);
                event.setState(3);
                event.saveAndFinishProcessing(ctx);
            } else {
                event.saveWithError(ctx, Integer.toString(ar.getStatusCode()));
            }
        } else {
            JSONObject data = new JSONObject();
            try {
                // The group number must be numeric; a NumberFormatException is not caught by
                // either catch below and leaves this method.
                data.put("id", Long.parseLong(event.getNumber()));
                data.put("dn", VippieApplication.getSettings().getDisplayName());
                data.put("mid", true);
                String path = getPhotoPath(event);
                String gcInfo = AvatarManager.sendGroupChatAvatar(path, data.toString());
                JSONObject jsonResponse = new JSONObject(gcInfo);
                event.setConfId(jsonResponse.getString("mid"));
                // The server's "at" time is parsed with VersionManager.SDF and stored in data1 as
                // epoch milliseconds, which also makes data1 non-empty, the marker receivers use
                // for a new photo.
                event.setData("data1", Long.toString(VersionManager.SDF.parse(jsonResponse.getString("at")).getTime()));
                event.setState(3);
                event.saveAndFinishProcessing(ctx);
            } catch (JSONException e) {
                Log.d(TAG, "sendAvatarChange cannot create json", e);
                event.saveWithError(ctx, e.toString());
            } catch (ParseException e) {
                Log.d(TAG, "sendAvatarChange cannot parse date", e);
                event.saveWithError(ctx, e.toString());
            }

        }

    }

    private void sendVideoChange(EventData event, Context ctx) {
        JSONObject data = new JSONObject();
        try {
            data.put("id", Long.parseLong(event.getNumber()));
            data.put("dn", VippieApplication.getSettings().getDisplayName());

            // Nothing is sent, saved or finished when no local video exists for the group.
            String fileVideoUri = AvatarManager.getFileGroupVideoPath(event.getNumber());

            File videoFile = new File(fileVideoUri);
            if (videoFile.exists()) {
                String fileVideoThumbUri = AvatarManager.getFileGroupChatVideoThumbPath(event.getNumber());
                // The thumbnail is written resized next to the video, and the path returned by
                // that call is the one uploaded.
                fileVideoThumbUri = StorageUtils.createResizedVideoThumbnail(fileVideoUri, fileVideoThumbUri);

                String gcInfo = AvatarManager.sendGroupChatAvatarVideo(fileVideoUri, fileVideoThumbUri, data.toString());
                JSONObject jsonResponse = new JSONObject(gcInfo);
                event.setConfId(jsonResponse.getString("mid"));
                // The "vt" time becomes data1 in milliseconds, the value the incoming VIDEO_CHANGE
                // handler compares with the group's stored timestamp.
                event.setData("data1", Long.toString(VersionManager.SDF.parse(jsonResponse.getString("vt")).getTime()));
                event.setState(3);
                event.saveAndFinishProcessing(ctx);
            }
        } catch (JSONException e) {
            Log.d(TAG, "sendVideoChange cannot create json", e);
            event.saveWithError(ctx, e.toString());
        } catch (ParseException e) {
            Log.d(TAG, "sendVideoChange cannot parse date", e);
            event.saveWithError(ctx, e.toString());
        }


    }

    /**
     * Builds "<avatars folder><number>.jpg"; the value of getNumber at the time of the call
     * decides the file, which matters after sendCreateGroup stores new ids.
     */
    private String getPhotoPath(EventData event) {
        return StorageUtils.getFolder("avatars/") + event.getNumber() + ".jpg";
    }

    /**
     * Returns the avatar manager's status code, which callers compare with
     * AvatarManager.DOWNLOAD_OK.
     */
    private int downloadGCPhoto(String id) {
        return VippieApplication.getSipManager().getAvatarsManager().getGCAvatar(id, AvatarManager.AvatarType.FULL_SIZE);
    }

    private int downloadGCVideoThumb(String id) {
        return VippieApplication.getSipManager().getAvatarsManager().getGCVideoAvatarThumbnail(id);
    }

    /**
     * Returns null for empty data or JSON that fails to parse, discarding any members read before
     * the failure. Members are keyed by login, so a repeated login keeps the last entry, e.g.
     * three objects with logins a, b, a give a map of two.
     */
    private Map<String, GroupChatMemberData> convertJSonMembersToMap(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray mts = new JSONArray(json);
                Map<String, GroupChatMemberData> members = new HashMap<>();
                for (int i = 0; i < mts.length(); i++) {
                    GroupChatMemberData gmd = GroupChatMemberData.newInstance(mts.getJSONObject(i), GroupChatMemberData.Type.MEMBER);
                    members.put(gmd.getLogin(), gmd);
                }
                return members;
            } catch (JSONException e) {
                Log.e(TAG, "", e);
            }
        }
        return null;
    }
}
