/*
 * Holds one group chat thread: the group id is kept as the number and the subject as the name,
 * while the owner, timestamps and avatar flags sit in th_data slots, alongside a map of members
 * keyed by login. Data arrives from server JSON through updateData, from cursor rows through
 * parse, from parcels, and from SIP info messages through updateViaSipInfo. save writes the thread
 * and then reconciles member rows against the members already stored locally.
 * requestRefreshDataAsync fetches status, conference status or both over HTTP and reports through
 * OnRefreshResponse.
 */
package unique.packagename.events.data.thread;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.data.thread.params.ThreadParamData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.GroupVideoSeenHashSet;
import unique.packagename.messages.groupchat.action.GcGetConferenceStatusAction;
import unique.packagename.messages.groupchat.action.GcGetStatusAction;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VersionManager;

public class GroupChatThreadData extends ThreadData {
    /**
     * "gg" and "gm" key the guest and member arrays in the group JSON; the other short keys below
     * name fields that updateData reads.
     */
    private static final String GROUP_CHAT_GUEST = "gg";
    private static final String GROUP_CHAT_MEMBER = "gm";
    /**
     * These two action names are the only ones updateViaSipInfo acts on.
     */
    public static final String CONFERENCE_STATUS_PARAM = "conference-status";
    private static final String OWNER_PARAM = "go";
    private static final String SUBJECT_PARAM = "gs";
    private static final String PHOTO_TIME_STAMP_PARAM = "at";
    private static final String VIDEO_TIMESTAMP_PARAM = "vt";
    private static final String PHOTO_EXIST_PARAM = "ae";
    private static final String TIME_STAMP_PARAM = "ts";
    private static final String CONFERENCE_SPEAKING_INFO_PARAM = "conference-speaking-info";
    /**
     * Keyed by member login. getLoginMembersMap and getMembers hand out this same map, so changes
     * made by callers show up here and are saved by save.
     */
    private HashMap<String, GroupChatMemberData> mMembersMap;

    public GroupChatThreadData(Cursor cursor,int startIndex) {
        super(cursor, startIndex);
        mMembersMap = new HashMap<>();
    }

    /**
     * Reads the base fields, then a count followed by that many login and member pairs, in the
     * order writeToParcel writes them.
     */
    protected GroupChatThreadData(Parcel in) {
        super(in);
        int mMembersMapSize = in.readInt();
        mMembersMap = new HashMap<>(mMembersMapSize);
        for (int i = 0; i < mMembersMapSize; i++) {
            String key = in.readString();
            GroupChatMemberData value = in.readParcelable(GroupChatMemberData.class.getClassLoader());
            mMembersMap.put(key, value);
        }
    }

    public GroupChatThreadData(final String gcId) {
        mMembersMap = new HashMap<>();
        setNumber(gcId);
    }

    public GroupChatThreadData(final Cursor cursor) {
        this(cursor, 0);
    }

    /**
     * The given members map is stored as is, not copied. newInstance passes "" as the timestamp
     * and 0 as the photo timestamp.
     */
    private GroupChatThreadData(final String gcId, final String owner, final String timeStamp, final long photoTimestamp, final HashMap<String, GroupChatMemberData> members) {
        setNumber(gcId);
        setData("th_data1", owner);//owner login
        setData("th_data2", timeStamp);//timestamp
        setPhotoTimeStamp(photoTimestamp);
        mMembersMap = members;
        setType(EventsContract.GroupChat.CONTENT_ITEM_TYPE);

    }
    
    
    /**
     * updateData throws JSONException when a required key is missing, so construction fails as
     * well.
     */
    private GroupChatThreadData(final String gcId, final JSONObject group) throws JSONException {
        mMembersMap = new HashMap<>();
        setNumber(gcId);
        updateData(group);
    }

    public static GroupChatThreadData newInstance(String groupChatId) {
        return new GroupChatThreadData(groupChatId);
    }

    public static GroupChatThreadData newInstance(String gcId, String owner, HashMap<String, GroupChatMemberData> members) {
        return new GroupChatThreadData(gcId, owner, "", 0L, members);
    }

    public static GroupChatThreadData newInstance(String gcId, final JSONObject group) throws JSONException {
        return new GroupChatThreadData(gcId, group);
    }

    
    /**
     * getString and getInt throw for a missing "gs", "go", "ts", "at" or "ae", leaving any fields
     * set before that point updated. Members are replaced by the lists in the JSON: with a,b,c in
     * the map and the JSON listing member a and guest d, a is updated, d is added, and b and c are
     * removed.
     */
    public GroupChatThreadData updateData(final JSONObject group) throws JSONException {
        setName(group.getString(SUBJECT_PARAM));
        setData("th_data1", group.getString(OWNER_PARAM));//owner login
        setData("th_data2", group.getString(TIME_STAMP_PARAM));//timestamp
        final String photoTimestampStr = group.getString(PHOTO_TIME_STAMP_PARAM);
        // An empty photo timestamp is stored as "0". An unparsable one is only logged, and the
        // previous value is kept.
        if (TextUtils.isEmpty(photoTimestampStr)) {
            setData("th_data3", "0");//photo timestamp
        } else {
            try {
                long photoTimeStamp = VersionManager.SDF.parse(photoTimestampStr).getTime();
                setPhotoTimeStamp(photoTimeStamp);
            } catch (ParseException e) {
                Log.e("GroupChatData", "cannot parse date", e);
            }
        }
        // The photo flag is true only when "ae" equals 1.
        setData("th_data4", group.getInt(PHOTO_EXIST_PARAM) == 1);//photo exists
        String videoTimestamp = group.optString(VIDEO_TIMESTAMP_PARAM, "-1");
        if (StringUtils.isNullOrEmpty(videoTimestamp)) {
            videoTimestamp = "-1";
        }
        // A missing or empty "vt" counts as -1. Any other value marks a video avatar whose file id
        // is the group id itself, while -1 clears the id to "".
        boolean hasVideoAvatar = !videoTimestamp.equals("-1");
        if (hasVideoAvatar) {
            setVideoFileId(getGcId());
        } else {
            setVideoFileId("");
        }
        // A copy of the keys, so the candidates can shrink without touching the map; whatever is
        // left after both passes is deleted.
        Set<String> membersForDelete = new HashSet<>(mMembersMap.keySet());

        updateMembers(group.optJSONArray(GROUP_CHAT_MEMBER), GroupChatMemberData.Type.MEMBER, membersForDelete);
        updateMembers(group.optJSONArray(GROUP_CHAT_GUEST), GroupChatMemberData.Type.GUEST, membersForDelete);
        for (String forDelete : membersForDelete) {
            mMembersMap.remove(forDelete);
        }
        setType(EventsContract.GroupChat.CONTENT_ITEM_TYPE);
        return this;

    }
    

    /**
     * A null array adds nothing and clears no candidates, so if "gm" is absent every former member
     * not listed as a guest gets removed. A member without "l" is keyed under "". Known logins are
     * updated in place through their own updateData, and new ones are created with the given type.
     */
    private void updateMembers(JSONArray members, GroupChatMemberData.Type memberType, Set<String> membersForDelete)
            throws JSONException {
        if (members != null) {
            for (int i = 0; i < members.length(); i++) {
                JSONObject member = members.getJSONObject(i);
                String login = member.optString("l");
                if (mMembersMap.containsKey(login)) {
                    mMembersMap.get(login).updateData(member);
                } else {

                    mMembersMap.put(login, GroupChatMemberData.newInstance(member, memberType));
                }
                membersForDelete.remove(login);
            }
        }

    }
    
    
    /**
     * Member columns start 12 columns past startIndex, for example at 12 when startIndex is 0. The
     * map is rebuilt from every row, and the cursor is left past the last row.
     */
    @Override
    protected void parse(Cursor cursor, int startIndex) {
        super.parse(cursor, startIndex);
        int startIndexParam = startIndex + 11 + 1;
        if (cursor.getColumnCount() >= startIndexParam) {
	  	    if (cursor.moveToFirst()) {
		  		  mMembersMap = new HashMap<>();
		  		  final GroupChatMemberData firstRowMember = new GroupChatMemberData(cursor, startIndexParam);
		  		  // Only the first row's member is checked for data, so a row with empty member
		  		  // columns adds no entry there. Later rows are added without that check.
		  		  if (!firstRowMember.getAllData().isEmpty()) {
		  		    mMembersMap.put(firstRowMember.getLogin(), firstRowMember);
		  		  }
		  		  while (cursor.moveToNext()) {
		  			final GroupChatMemberData rowMember = new GroupChatMemberData(cursor, startIndexParam);
		  		  	mMembersMap.put(rowMember.getLogin(), rowMember);
		  		  }  
	  	    }
        }
    }

    public String getSubject() {
        return getName();
    }

    public String getOwnerLogin() {
        return getData("th_data1");
    }

    /**
     * Returns null when the owner's login is not in the members map.
     */
    public GroupChatMemberData getOwnerData() {
        return mMembersMap.get(getOwnerLogin());
    }

    public String getOwnerDisplayName() {
        GroupChatMemberData owner = getOwnerData();
        // "" when the owner is not among the members.
        return owner != null ? owner.bindContact().getDisplayName() : "";
    }

    public String getTimeStamp() {
        return getData("th_data2");
    }

    /**
     * th_data3 holds milliseconds from the parsed date, or 0.
     */
    public long getPhotoTimeStamp() {
        return getDataLong("th_data3");
    }

    public boolean isPhotoExist() {
        return getDataBoolean("th_data4");
    }

    public void setVideoFileId(String fileId) {
        setData("th_data6", fileId);
    }

    public String getVideoFileId() {
        return getData("th_data6");
    }

    /**
     * The path is built from the group id whether or not isPhotoExist is true.
     */
    public String getPhotoPath() {
        return StorageUtils.getFolder("avatars/") + getGcId() + ".jpg";
    }

    public boolean hasVideo() {
        return !TextUtils.isEmpty(getVideoFileId());
    }

    /**
     * Returns "" when there is no video id; both URI getters follow this rule.
     */
    public String getVideoUri() {
        String videoFileId = getVideoFileId();
        return (TextUtils.isEmpty(videoFileId)) ? "" : AvatarManager.getFileGroupVideoPath(videoFileId);
    }

    public String getVideoThumbUri() {
        String videoFileId = getVideoFileId();
        return (TextUtils.isEmpty(videoFileId)) ? "" : AvatarManager.getFileGroupChatVideoThumbPath(videoFileId);
    }

    public void setPhotoTimeStamp(long timeStampParam) {
        setData("th_data3", timeStampParam);
    }

    /**
     * Acts on the entry whose login equals the current user name from settings. It does nothing
     * when that user is absent, and getStatus then returns null.
     */
    public void setStatus(GroupChatMemberData.Status status) {
        GroupChatMemberData groupChatMemberData = mMembersMap.get(VippieApplication.getSettings().getUserName());
        if (groupChatMemberData != null)
            groupChatMemberData.setStatus(status);
    }

    public GroupChatMemberData.Status getStatus() {
        GroupChatMemberData groupChatMemberData = mMembersMap.get(VippieApplication.getSettings().getUserName());
        return groupChatMemberData != null ? groupChatMemberData.getStatus() : null;
    }

    public Collection<GroupChatMemberData> getMembers() {
        return mMembersMap.values();
    }

    public Map<String, GroupChatMemberData> getLoginMembersMap() {
        return mMembersMap;
    }

    public GroupChatMemberData getMember(String member) {
        return mMembersMap.get(member);
    }

    public GroupChatMemberData removeMember(String member) {
        return mMembersMap.remove(member);
    }

    /**
     * Entries with a login that is already present are overwritten.
     */
    public void addMembers(Map<String, GroupChatMemberData> groupChatMembers) {
        mMembersMap.putAll(groupChatMembers);
    }

    public void setSubject(String subject) {
        setName(subject);
    }

    public String getGcId() {
        return getNumber();
    }

    /**
     * After the base save, member rows are all deleted when delete is true and reconciled
     * otherwise. A null map skips both.
     */
    @Override
    public void save(final Context context, final String number, final int type, final boolean delete) {
        super.save(context, number, type, delete);
        if (mMembersMap != null)
            if (delete)
                deleteAllMembers(context);
            else
                saveMembers(context);
    }

    private void deleteAllMembers(final Context context) {
        // Removes every param row of this thread whose mime_type is 1.
        context.getContentResolver().delete(ThreadParamData.getContentUri(), "thread_id=" + getId() + " AND mime_type=1", null);
    }

    /**
     * In-memory members found locally get the local id copied in and are saved only if they
     * differ. Local members missing from memory are saved with true, and in-memory members with no
     * local match are saved without a copied id. For local {a,b} and memory {a,c}: a is saved if
     * it changed, b is saved with true, and c is saved with false.
     */
    private void saveMembers(final Context context) {
        // A copy, so removing matched logins does not change mMembersMap.
        final Map<String, GroupChatMemberData> remoteMembersMap = new HashMap<>(mMembersMap);
        final Map<String, GroupChatMemberData> localMembersMap = GroupEntityImpl.getInstance().fetchGroup(context, getGcId()).getLoginMembersMap();
        for (GroupChatMemberData member : localMembersMap.values()) {
            GroupChatMemberData matchedRemote = mMembersMap.get(member.getLogin());
            if (matchedRemote != null) {
                if (!member.equals(matchedRemote)) {
                    matchedRemote.setId(member.getId());
                    matchedRemote.save(context, getId(), false);
                }
            } else {
                member.save(context, getId(), true);
            }
            remoteMembersMap.remove(member.getLogin());
        }

        for (final GroupChatMemberData memberToInsert : remoteMembersMap.values()) {
            memberToInsert.save(context, getId(), false);
        }
    }

    /**
     * The seen state is kept in a shared singleton set keyed by video file id, not on this object.
     * An empty id is looked up like any other.
     */
    public boolean isVideoSeen() {
        String fileId = getVideoFileId();
         return GroupVideoSeenHashSet.getInstance().isVideoSeen(fileId);
    }

    public void setVideoSeen(boolean videoSeen) {
        String fileId = getVideoFileId();
        GroupVideoSeenHashSet.getInstance().setVideoSeenAndPublish(fileId,videoSeen);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: base fields, the count, then login
        // and member pairs.
        super.writeToParcel(dest, flags);
        dest.writeInt(mMembersMap.size());
        for (Map.Entry<String, GroupChatMemberData> entry : mMembersMap.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), flags);
        }
    }

    @Override
    public String toString() {
        return "GroupChatThreadData{" +
                "mMembersMap=" + mMembersMap +
                '}';
    }

    /**
     * An unknown login is only logged, unlike updateSipMemberStatus, which adds a new member.
     */
    public void updateHttpConfStatus(JSONObject json, GroupChatMemberData.Type type) {
        String login = json.optString("l");
        GroupChatMemberData member = getMember(login);
        if (member != null) {
            member.updateConfStatus(json, type);
        } else {
            Log.w(TAG, "Cannot found member to conf status:" + json.toString());
        }

    }

    public void updateCallMember(JSONObject json) {
        String login = json.optString("l");
        GroupChatMemberData member = getMember(login);
        if (member != null) {
            member.updateCallIdStatus(json);
        } else {
            Log.w(TAG, "Cannot found member for updateCallMember:" + json.toString());
        }

    }

    public static final Parcelable.Creator<GroupChatThreadData> CREATOR = new Parcelable.Creator<GroupChatThreadData>() {
        @Override
        public GroupChatThreadData createFromParcel(Parcel source) {
            return new GroupChatThreadData(source);
        }

        @Override
        public GroupChatThreadData[] newArray(int size) {
            return new GroupChatThreadData[size];
        }
    };

    /**
     * When both flags are set, the two actions run in one task and their sub-responses arrive in
     * that order: index 0 is status and index 1 is conference. When both flags are false, only
     * conference status is requested.
     */
    public void requestRefreshDataAsync(Context context, boolean refreshStatus, boolean refreshConference, final OnRefreshResponse callback) {
        GcGetStatusAction gcStatus = new GcGetStatusAction(this);
        GcGetConferenceStatusAction conferenceStatus = new GcGetConferenceStatusAction(this);

        HttpRequestAsyncTask task = new HttpRequestAsyncTask(context) {
            @Override
            public void onResponseResult(HttpActionResponse response) {
                super.onResponseResult(response);
                // Without a callback, only the base handling runs. A non-OK status calls onError
                // in place of both response callbacks.
                if (callback != null) {
                    if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                        // These branches must mirror the execute choice below, so that each cast
                        // reads the response shape that was requested.
                        if (refreshStatus && refreshConference) {
                            List<HttpActionResponse> responses = response.getResponses();
                            callback.onStatusResponse((GroupChatThreadData) responses.get(0).getObj());
                            callback.onConferenceStatusResponse((GroupChatThreadData) responses.get(1).getObj());
                        } else if (refreshStatus) {
                            callback.onStatusResponse((GroupChatThreadData) response.getObj());

                        } else {
                            callback.onConferenceStatusResponse((GroupChatThreadData) response.getObj());
                        }

                    } else {
                        callback.onError(response.getStatusCode());
                    }
                }
            }
        };
        if (refreshStatus && refreshConference) {
            task.execute(gcStatus, conferenceStatus);
        } else if (refreshStatus) {
            task.execute(gcStatus);
        } else {
            task.execute(conferenceStatus);
        }
    }

    public void updateViaSipInfo(JSONObject obj) {
        try {
            // Messages for another group id are ignored. A missing "gid" or "action" throws, is
            // caught below, and changes nothing.
            if (obj.getString("gid").equals(getGcId())) {
                String action = obj.getString("action");
                switch (action) {
                    case (CONFERENCE_STATUS_PARAM): {
                        updateSipMemberStatus(obj);
                        break;
                    }
                    case (CONFERENCE_SPEAKING_INFO_PARAM): {
                        updateSipSpeakingInfo(obj);
                        break;
                    }
                    default: {
                        Log.w(TAG, "Cannot recognize SipInfo action:" + obj.getString("action"));
                    }
                }
            } else {
                Log.w(TAG, "Wrong group chat status:" + obj);
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }

    private void updateSipSpeakingInfo(JSONObject obj) throws JSONException {
        // When "speaking" is 1, the display name is stored with the login, or with the "guest"
        // value if there is no "login" key. Any other value, or a missing key, clears both to "".
        if (obj.optInt("speaking") == 1) {
            currentSpeakingDN = obj.getString("display_name");
            if (obj.has("login"))
                currentSpeakingLogin = obj.getString("login");
            else
                currentSpeakingLogin = obj.getString("guest");
        } else {
            currentSpeakingDN = "";
            currentSpeakingLogin = "";
        }
    }

    /**
     * The presence of a "login" key marks a member, and otherwise "guest" marks a guest. If both
     * keys are missing, getString throws and the caller logs it. Unknown logins are added from the
     * status message.
     */
    private void updateSipMemberStatus(JSONObject obj) throws JSONException {
        GroupChatMemberData.Type memberType;
        String login;
        if (obj.has("login")) {
            memberType = GroupChatMemberData.Type.MEMBER;
            login = obj.getString("login");
        } else {
            memberType = GroupChatMemberData.Type.GUEST;
            login = obj.getString("guest");
        }
        GroupChatMemberData member = mMembersMap.get(login);
        if (member != null) {
            member.updateConfStatus(obj, memberType);
        } else {
            mMembersMap.put(login, GroupChatMemberData.newInstanceFromConfStatus(obj, memberType));
        }
    }

    /**
     * The speaking state starts as "" and lives only in memory; writeToParcel does not write it.
     */
    private String currentSpeakingLogin = "";
    private String currentSpeakingDN = "";

    public String getCurrentSpeakingLogin() {
        return currentSpeakingLogin;
    }

    public String getCurrentSpeakingDN() {
        return currentSpeakingDN;
    }

    public static final String TAG = GroupChatThreadData.class.getSimpleName();

    /**
     * For one request, either the status and conference callbacks matching the requested flags are
     * called, or onError with the response status code alone.
     */
    public interface OnRefreshResponse {
        void onStatusResponse(GroupChatThreadData groupChat);
        void onConferenceStatusResponse(GroupChatThreadData groupChat);
        void onError(int errorCode);
    }
}
