/*
 * Models a group-chat event that is keyed by a chat id and keeps the message text in data1. The
 * chat id is handed to EventData as its number, so getChatId reads it back through getNumber.
 * newOutgoingMessage builds outgoing messages. The Cursor, EventData and Parcel constructors
 * rebuild stored or passed-on copies, and getNewData gives a blank instance of the same class for
 * cloning.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.sip.SipUri;

import java.util.Date;

import unique.packagename.events.EventsContract;

public class GroupChatEventData extends EventData {

    /* ========== Creators from static context ========== */

    public static GroupChatEventData newOutgoingMessage(SipUri sendTo, String body) {
        // Only the user part of the SIP URI becomes the chat id; the host is dropped.
        return new GroupChatEventData(sendTo.getUser(), new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, body);
    }

    /* ========== Clone factory method ========== */

    public GroupChatEventData(){
        // The value constructors set the type as well, but the Cursor,
        // EventData and Parcel constructors do not set it here.
        setType(EventsContract.GroupChat.CONTENT_ITEM_TYPE);
    }

    public GroupChatEventData(EventData eventData) {
        super(eventData);
    }

    public GroupChatEventData(Cursor cursor) {
        super(cursor);
    }

    /**
     * Returns a fresh instance that carries only the group-chat type set by the no-argument
     * constructor.
     */
    @Override
    public EventData getNewData() {
        return new GroupChatEventData();
    }

    /* ========== Instantiate object logic ========== */

    public GroupChatEventData(String chatId, long dateInMilis, int direction, String body) {
        super(chatId, dateInMilis, direction);
        setType(EventsContract.GroupChat.CONTENT_ITEM_TYPE);
        setMessageBody(body);
    }

    /**
     * Variant without a body, for callers that fill the data columns themselves, as the
     * notification subclass does through its private constructor.
     */
    public GroupChatEventData(String chatId, long dateInMilis, int direction) {
        super(chatId, dateInMilis, direction);
        setType(EventsContract.GroupChat.CONTENT_ITEM_TYPE);
    }

    /* ========== Logic ========== */

    protected void setMessageBody(String message){
        setData("data1", message);
    }

    /* ========== Interface ========== */

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
        return getMessageBody();
    }

    @Override
    protected Uri getContentUri() {
        return  EventsContract.GroupChat.CONTENT_URI;
    }

    public String getChatId(){
        return getNumber();
    }

    /* ========== Parcelable ========== */

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes no fields of its own, so the Parcel constructor only has to call the EventData one to
     * stay in step with it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

    }

    protected GroupChatEventData(Parcel in) {
        super(in);
    }

    /**
     * Lets Android rebuild a GroupChatEventData, not a plain EventData, when the object is read
     * back from a Parcel.
     */
    public static final Parcelable.Creator<GroupChatEventData> CREATOR = new Parcelable.Creator<GroupChatEventData>() {
        @Override
        public GroupChatEventData createFromParcel(Parcel source) {
            return new GroupChatEventData(source);
        }

        @Override
        public GroupChatEventData[] newArray(int size) {
            return new GroupChatEventData[size];
        }
    };
}
