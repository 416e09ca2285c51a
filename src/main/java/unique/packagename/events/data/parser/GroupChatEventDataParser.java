/*
 * Turns group-chat events into EventData, either from a server JSON record (parse) or from a SIP
 * message body (parseBody), which parse also applies to the record's "mb" field. A body may open
 * with a ~[GC M:'..' GID:.. MID:.. MB:[..]] header whose code picks a GcType. Message-like codes
 * keep the text and any leading JSON, while notification codes are expanded by the prepare helpers
 * into a notification subtype with data1 and data2 values, using the contacts DAO for display
 * names. determineMessageState then maps the server's one-letter state onto a numeric state, and
 * it depends on the subtype parseBody has already set.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.VersionManager;

public class GroupChatEventDataParser extends EventDataParser implements ISipMessageEventParser {
    /**
     * Maps each header code to a subtype number. getType is read only in parseBody's default
     * branch; the codes with their own case there set their subtype directly or in a prepare
     * helper.
     */
    private enum GcType {
        READ_MESSAGE("RM", EventsContract.GroupChat.CONTENT_ITEM_SUBTYPE),
        CONFIRM_MESSAGE("CM", EventsContract.GroupChat.CONTENT_ITEM_SUBTYPE),
        MESSAGE("MG", EventsContract.GroupChat.CONTENT_ITEM_SUBTYPE),
        NOTIFICATION_NEW_GROUP("NG", EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype()),
        NOTIFICATION_LEAVE_GROUP("LG", EventsContract.GroupChatNotification.SubType.LEAVE_GROUP.getSubtype()),
        NOTIFICATION_DELETE_MEMBER("DM", EventsContract.GroupChatNotification.SubType.DEL_MEMBER.getSubtype()),
        NOTIFICATION_GROUP_CHANGE("EG", EventsContract.GroupChat.CONTENT_ITEM_SUBTYPE),
        NOTIFICATION_NEW_MEMBER("NM", EventsContract.GroupChatNotification.SubType.ADD_MEMBER.getSubtype()),
        NOTIFICATION_DELETE_GROUP("DG", EventsContract.GroupChatNotification.SubType.DEL_GROUP.getSubtype()),
        NOTIFICATION_JOIN_GROUP("JG", EventsContract.GroupChatNotification.SubType.JOIN_GROUP.getSubtype()),
        DATE("DATE", 50),
        EMPTY_FAKE("empty_fake", 51);

        private int type;

        /**
         * Each constant registers its code in the outer class's stringToSubtype map as it is
         * built, which is what lets fromString find it.
         */
        GcType(String text, int type) {
            this.type = type;
            stringToSubtype.put(text, this);
        }

        public int getType() {
            return type;
        }

        /**
         * The lookup is case-sensitive, so "mg" returns null even though GC_PATTERN ignores case.
         * It also returns null for any unregistered code, including the empty one that M:''
         * yields, and parseBody then falls back to MESSAGE.
         */
        public static GcType fromString(String text) {
           return stringToSubtype.get(text);
        }
    }

    private static final String TAG = GroupChatEventDataParser.class.getSimpleName();
    /**
     * Prefix test used by matchBodyTo; unlike GC_PATTERN it is case-sensitive.
     */
    private static final String GC_START_WITH = "~[GC";
    /**
     * Capture groups are 1 the M code, 2 the GID digits, 3 the MID digits, 4 the MB list without
     * its optional brackets, 5 a brace-delimited JSON block and 6 the remaining text. For ~[GC
     * M:'NM' GID:12 MID:7 MB:['a','b']] the groups are NM, 12, 7 and 'a','b'. The header and JSON
     * are optional and group 6 takes anything, so find succeeds on any string. Group 5 is greedy
     * and, with DOTALL, runs to the last closing brace, which is why splitJsonAndText later finds
     * the real end of the JSON.
     */
    private static final String GC_REGEX = "(?:~\\[GC M:\\'(\\w*)\\' GID:(\\d+) MID:(\\d+)(?: MB:\\[?([^\\]]*)\\]?)?])?(?:(\\{.*\\}))?(.*)";
    private static final Pattern GC_PATTERN = Pattern.compile(GC_REGEX, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Value of the record's "s" field that marks a group-chat record in matchTo.
     */
    protected static final String JSON_TYPE = "g";
    protected static final String KEY_GROUP_CHAT_ID = "gid";

    /**
     * Filled by the GcType constructors and read only through GcType.fromString.
     */
    private static final HashMap<String, GcType> stringToSubtype = new HashMap<String, GcType>();


    @Override
    public EventData parse(JSONObject json) {
        // The record's "mid" is stored as the conf id here, but a MID in the body header replaces
        // it when parseBody runs. Direction and timestamp are converted from the "sb" and "sdt"
        // strings by inherited helpers.
        EventData data = new GroupChatEventData()
            .setSourceId(json.optInt("id"))
            .setChatId(json.optString(KEY_GROUP_CHAT_ID))
            .setConfId(json.optString("mid"))
            .setGcFrom(json.optString("rs"))
            .setType(EventsContract.GroupChat.CONTENT_ITEM_TYPE)
            .setDirection(translateDirection(json.optString("sb")))
            .setTimestamp(getTimeFromResponse(json.optString("sdt")))
            .setStar(json.optInt("fs"))
            .setDeleted(json.optInt("fd"));

        // Only incoming records take the sender's display name from "dn".
        if (data.isIncoming()) {
            data.setAndFormatDisplayName(json.optString("dn"));
        }

        // Passing no SipUri makes CM and RM headers mark the event to be ignored. parseBody must
        // run before determineMessageState, because that method reads the subtype set here.
        parseBody(data, json.optString("mb"), null);
        determineMessageState(data, json.optString("ms"), json.optString("mid"));

        return data;
    }

    /**
     * Sets the numeric state from the direction, the server's state letter and whether a conf id
     * exists. Without a conf id, incoming becomes 2 and outgoing 3, whatever the letter. With one,
     * an incoming event whose subtype fromSubtype recognises as a notification gets 2. Any other
     * incoming event maps d to 1 and new, r to 2 and not new, and s to 0, new and dirty. Unknown
     * letters leave the state as it was.
     */
    @Override
    protected void determineMessageState(EventData data, String state, String confId) {
        if (TextUtils.isEmpty(confId)) {
            if (data.getDirection() == EventsContract.DataColumns.Direction.INCOMING) {
                data.setState(2);
            } else if (data.getDirection() == EventsContract.DataColumns.Direction.OUTGOING) {
                data.setState(3);
            }
        } else {
            if (data.getDirection() == EventsContract.DataColumns.Direction.INCOMING) {
                EventsContract.GroupChatNotification.SubType subType = EventsContract.GroupChatNotification.SubType.fromSubtype(data.getSubtype());
                if (subType != null) {
                    data.setState(2);
                } else {
                    switch (state) {
                        case "d":
                            data.setState(1);
                            data.setIsNew(true);
                            break;
                        case "r":
                            data.setState(2);
                            data.setIsNew(false);
                            break;
                        case "s":
                            data.setState(0);
                            data.setIsNew(true);
                            data.setDirty(true);
                            break;
                        default:
                            break;
                    }
                }
            } else if (data.getDirection() == EventsContract.DataColumns.Direction.OUTGOING
                    && data.getState() == 0) {
                // Reached only for an outgoing event still in state 0, mapping d to 2, r to 3 and
                // s to 1, so a state already above 0 is kept.
                switch (state) {
                case "d":
                    data.setState(2);
                    break;
                case "r":
                    data.setState(3);
                    break;
                case "s":
                    data.setState(1);
                    break;
                default:
                }
            }
        }
    }

    @Override
    public boolean matchTo(JSONObject json) {
        // optString returns an empty string for a missing "s", so a record without it never
        // matches.
        return JSON_TYPE.equals(json.optString("s"));
    }

    @Override
    public boolean matchBodyTo(String body) {
        return body.startsWith(GC_START_WITH);
    }

    /**
     * Fills the event from the body and returns the text to keep as its message body. That is null
     * for CM, RM and the four notification codes handled by prepare helpers; otherwise it is the
     * JSON block followed by the plain text, with the header removed. A given SipUri supplies the
     * sender and display name. Without one, which is the JSON path, CM and RM are marked to be
     * ignored instead of turning the event into an outgoing one with state 2 or 3.
     */
    @Override
    public String parseBody(EventData data, String body, SipUri sipUri) {
        Matcher m = GC_PATTERN.matcher(body);
        if (m.find()) {
            if (sipUri != null) {
                data.setAndFormatGcFrom(sipUri.getUser());
                if (!android.text.TextUtils.isEmpty(sipUri.getDisplayName())) {
                    data.setAndFormatDisplayName(sipUri.getDisplayName());
                }
            }

            // Chat ID
            if (m.group(2) != null) {
                data.setChatId(m.group(2).trim());
            }

            // ConfID
            if (m.group(3) != null) {
                data.setConfId(m.group(3));
            }

            // With no header, or an unrecognised code, the body is treated as an ordinary group
            // message.
            GcType subType = GcType.MESSAGE;
            if (m.group(1) != null) {
                GcType parsedType = GcType.fromString(m.group(1));
                if (parsedType != null) {
                    subType = parsedType;
                } else {
                    Log.w(TAG, "Unknown group chat type: " + m.group(1));
                }
            }

            // Every case except default sets the returned body to null, because those headers
            // carry no message text of their own.
            switch (subType) {
            case CONFIRM_MESSAGE:
                if (sipUri == null) {
                    data.setSubtype(EventsContract.DataColumns.CONTENT_ITEM_SUBTYPE_TO_IGNORE);
                } else {
                    data.setDirection(EventsContract.DataColumns.Direction.OUTGOING);
                    data.setState(2);
                    data.setSubtype(EventsContract.GroupChat.CONTENT_ITEM_SUBTYPE);
                }
                body = null;
                break;
            case READ_MESSAGE:
                if (sipUri == null) {
                    data.setSubtype(EventsContract.DataColumns.CONTENT_ITEM_SUBTYPE_TO_IGNORE);
                } else {
                    data.setDirection(EventsContract.DataColumns.Direction.OUTGOING);
                    data.setState(3);
                    data.setSubtype(EventsContract.GroupChat.CONTENT_ITEM_SUBTYPE);
                }
                body = null;
                break;
            case NOTIFICATION_NEW_GROUP:
                prepareNewGroupData(data, m);
                body = null;
                break;
            case NOTIFICATION_GROUP_CHANGE:
                prepareGroupChangeData(data, m);
                body = null;
                break;
            case NOTIFICATION_NEW_MEMBER:
                // Group 4 holds the quoted member logins from the MB part of the header.
                prepareNewMemberData(data, m.group(4));
                body = null;
                break;
            case NOTIFICATION_DELETE_MEMBER:
                prepareDelMemberData(data, m.group(4));
                body = null;
                break;
            default:
                // Reached by MG, LG, DG, JG, DATE and EMPTY_FAKE, which all keep their text in
                // data1 and take their subtype number from the enum.
                data.setSubtype(subType.getType());
                // Rejoins the greedy JSON group with the text and cuts it at the true end of the
                // first JSON object, so braces inside the text stay in the text.
                String[] jsonAndText = MessageEventDataParser.splitJsonAndText(m.group(5), m.group(6));
                data.setData("data1", jsonAndText[1]);

                String jsonInBodyString = "";
                if (!android.text.TextUtils.isEmpty(jsonAndText[0])) {
                    jsonInBodyString = jsonAndText[0];
                    // A reply conf id found in the leading JSON is copied onto the event; an empty
                    // result leaves it unset.
                    String confirmationReplay = parseConfirmtionReplayJsonInBody(jsonInBodyString);
                    if(!TextUtils.isEmpty(confirmationReplay)){
                        data.setConfIdReplay(confirmationReplay);
                    }
                }

                // Example: {"x":1}hi returns {"x":1}hi while data1 holds hi.
                body = jsonInBodyString + jsonAndText[1];
                break;
            }
        } else {
            data.setData("data1", body);
        }

        return body;
    }

    /**
     * The subtype is NEW_GROUP even when the JSON is missing or malformed. The "gs" value becomes
     * both the thread name and data2, and a JSON without "gs" stores empty strings.
     */
    private void prepareNewGroupData(EventData data, Matcher m) {
        data.setSubtype(EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype());
        if (!TextUtils.isEmpty(m.group(5))) {
            try {
                JSONObject obj = new JSONObject(m.group(5));
                data.setThread(new ThreadData(data, obj.optString("gs")));
                data.setData("data2", obj.optString("gs"));
            }
            catch (JSONException e) {
                Log.w(TAG, "Cannot parse json:" + m.group(5));
            }
        }
    }

    /**
     * An EG header without JSON is marked to be ignored. Otherwise the first key present, in the
     * order gs, at, ve, gm, decides the notification. gs gives a subject change, with the new name
     * in the thread and data2 and the old one in data1; at and ve give photo and video changes; gm
     * gives admin changes. A JSON that fails to parse, or lacks a key read with a get call, is
     * only logged and keeps whatever was set before the failure. A JSON with none of the four keys
     * leaves the subtype unchanged.
     */
    private void prepareGroupChangeData(EventData data, Matcher m) {
        if (TextUtils.isEmpty(m.group(5))) {
            data.setSubtype(EventsContract.DataColumns.CONTENT_ITEM_SUBTYPE_TO_IGNORE);
        } else {
            try {
                JSONObject obj = new JSONObject(m.group(5));
                //read group name
                if(obj.has("gs")) {
                    obj = obj.getJSONObject("gs");
                    data.setThread(new ThreadData(data, obj.getString("new")));
                    data.setData("data2", obj.getString("new"));
                    data.setData("data1", obj.getString("old"));
                    data.setSubtype(EventsContract.GroupChatNotification.SubType.SUBJECT_CHANGE.getSubtype());
                } else if(obj.has("at")) {
                    data.setSubtype(EventsContract.GroupChatNotification.SubType.PHOTO_CHANGE.getSubtype());
                    // The change is detected by the "at" key, while whether a photo now exists
                    // comes from ae.new. Only when that is "1" is at.new parsed with
                    // VersionManager.SDF and stored in data1 as epoch milliseconds; a date that
                    // fails to parse leaves data1 unset.
                    String avatarExists = obj.getJSONObject("ae").getString("new");
                    if("1".equals(avatarExists)) {
                        try {
                            long time = VersionManager.SDF.parse(obj.getJSONObject("at").getString("new")).getTime();
                            data.setData("data1", Long.toString(time));
                        } catch (ParseException e) {
                            Log.e(TAG, "Cannot parse date", e);
                        }
                    }
                } else if(obj.has("ve")) {
                    data.setSubtype(EventsContract.GroupChatNotification.SubType.VIDEO_CHANGE.getSubtype());
                    // Same scheme as the photo case, with ve.new as the flag and vt.new as the
                    // time.
                    String videoExists = obj.getJSONObject("ve").getString("new");
                    if("1".equals(videoExists)) {
                        try {
                            long time = VersionManager.SDF.parse(obj.getJSONObject("vt").getString("new")).getTime();
                            data.setData("data1", Long.toString(time));
                        } catch (ParseException e) {
                            Log.e(TAG, "Cannot parse date", e);
                        }
                    }
                } else if(obj.has("gm")) { //admin info
                    // Each entry's "l" login and its a.new flag overwrite the subtype, data1 and
                    // possibly data2, so with several entries the event describes only the last
                    // one.
                    JSONArray array = obj.getJSONArray("gm");
                    int size = array.length();
                    for(int i = 0; i < size; i++) {
                        obj = array.getJSONObject(i);
                        String member = obj.getString("l");
                        //add admin, or del admin
                        if(obj.getJSONObject("a").getBoolean("new")) {
                            data.setSubtype(EventsContract.GroupChatNotification.SubType.ADD_ADMINS.getSubtype());
                            data.setData("data1", member);
                            setDisplayNameIfAny(member, data);
                        } else {
                            data.setSubtype(EventsContract.GroupChatNotification.SubType.DEL_ADMINS.getSubtype());
                            data.setData("data1", member);
                            setDisplayNameIfAny(member, data);
                        }
                    }
                }
            }
            catch (JSONException e) {
                Log.w(TAG, "Cannot parse json:" + m.group(5));
            }
        }
    }

    /**
     * Stores the added members in data1 as the JSON built by
     * GroupChatNotificationEventData.buildJSonMembers. The MB text is split on commas and single
     * quotes are removed, but spaces are not trimmed. Each login is looked up as a phone number
     * and takes the contact's display name, or the login itself when no contact exists; for
     * MB:['a','b'] the members are a and b. An empty or absent list sets only the subtype.
     */
    private void prepareNewMemberData(EventData data, String loginsStr) {
        data.setSubtype(EventsContract.GroupChatNotification.SubType.ADD_MEMBER.getSubtype());
        if (!TextUtils.isEmpty(loginsStr)) {
            List<GroupChatMemberData> members = new ArrayList<>();
            IContactsDAO contactDAO = ContactsDAOProvider.getProvider();

            String[] splittedLogins = loginsStr.split(",");
            for (int i = 0; i < splittedLogins.length; i++) {
                String login = splittedLogins[i].replace("'", "");
                Contact contact = contactDAO.fetchByPhoneNumber(login, false);
                if (contact != null) {
                    members.add(GroupChatMemberData.newInstance(login, contact.getDisplayName(), null));
                } else {
                    members.add(GroupChatMemberData.newInstance(login, login, null));
                }
            }

            data.setData("data1",
                    GroupChatNotificationEventData.buildJSonMembers(members).toString());
        }
    }

    /**
     * Chooses DEL_YOU when the removed login equals the user name from the app settings. Otherwise
     * it chooses DEL_MEMBER, with the login in data1 and, if a contact matches it, the display
     * name in data2. Quotes are stripped before the comparison. An absent MB part gives a null
     * login, which does not equal the user name, so the event becomes DEL_MEMBER with no data.
     */
    private void prepareDelMemberData(EventData data, String loginStr) {
        String login = loginStr == null ? null : loginStr.replace("'", "");
        String yourLogin = VippieApplication.getSettings().getUserName();

        if (yourLogin.equals(login)) {
            data.setSubtype(EventsContract.GroupChatNotification.SubType.DEL_YOU.getSubtype());
        }
        else {
            data.setSubtype(EventsContract.GroupChatNotification.SubType.DEL_MEMBER.getSubtype());
            if (!TextUtils.isEmpty(login)) {
                data.setData("data1", login);
                setDisplayNameIfAny(login, data);
            }
        }
    }

    /**
     * data2 is written only when a contact with that number exists, so a missing contact leaves
     * any earlier data2 value in place.
     */
    private void setDisplayNameIfAny(String login, EventData data) {
        Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(login, false);
        if(contact != null) {
            data.setData("data2", contact.getDisplayName());
        }
    }
}
