/*
 * Models a plain text message event: the body lives in data1 and a status integer in the state
 * column. newOutgoingMessage builds an outgoing message stamped with the current time, gives it a
 * random conference id and attaches a thread. The Cursor, EventData and Parcel constructors
 * rebuild stored or passed-on copies.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;

public class MessageEventData extends EventData {

    /* ========== Creators from static context ========== */

    public static MessageEventData newOutgoingMessage(SipFormattedUri sendTo, String body, @Nullable Contact contact) {
        MessageEventData data = new MessageEventData(sendTo, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, body);
        // Six characters cut from a random UUID string, after its first two.
        data.setConfId(UUID.randomUUID().toString().substring(2, 8));

        // A contact-based thread is used only when a contact is given and the recipient is not
        // external. Otherwise the thread is named after the event's display name, so a null
        // contact is accepted.
        if (contact!=null && !sendTo.isExternal()){
            data.setThread(ThreadData.newInstanceFromContact(data, contact));
        }
        else {
            data.setThread(new ThreadData(data, data.getDisplayName()));
        }

        return data;
    }

    /* ========== Clone factory methods ========== */

    public MessageEventData() {
        // The value constructor sets the type as well.
        setType(EventsContract.Message.CONTENT_ITEM_TYPE);
    }

    public MessageEventData(EventData eventData) {
        super(eventData);
    }

    public MessageEventData(Cursor cursor) {
        super(cursor);
    }

    @Override
    public EventData getNewData() {
        return new MessageEventData();
    }

    /* ========== Instantiate object logic ========== */

    public MessageEventData(SipFormattedUri sendTo, long dateInMilis, int direction, String body) {
        super(sendTo, dateInMilis, direction);
        setType(EventsContract.Message.CONTENT_ITEM_TYPE);
        setMessageBody(body);
    }

    /* ========== Interface ========== */

    @Override
    protected Uri getContentUri() {
        return EventsContract.Message.CONTENT_URI;
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
        return getMessageBody();
    }

    public void setMessageBody(String text){
        setData("data1", text);
    }

    /**
     * Read and written as an int under the state column key.
     */
    public int getStatus() {
        return getDataInt("state");
    }

    public void setStatus(int status) {
        setData("state", status);
    }

    /* ========== Overridden objects methods ========== */

    @Override
    public boolean equals(Object o) {
        // Two messages are equal when their numbers match, whatever their body, date or status.
        // Any object that is not a MessageEventData is unequal.
        if (o instanceof MessageEventData){
            MessageEventData object = (MessageEventData)o;
            if (getNumber().equals(object.getNumber())){
                return true;
            }
        }
        return false;
    }

    /* ========== Parcelable ========== */

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes no extra fields, which keeps it in step with the Parcel constructor, since that
     * constructor only calls EventData's.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected MessageEventData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<MessageEventData> CREATOR = new Parcelable.Creator<MessageEventData>() {
        @Override
        public MessageEventData createFromParcel(Parcel source) {
            return new MessageEventData(source);
        }

        @Override
        public MessageEventData[] newArray(int size) {
            return new MessageEventData[size];
        }
    };
}
