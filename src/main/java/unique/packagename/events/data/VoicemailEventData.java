/*
 * Models a voicemail event stored under the voicemail content URI, with its duration kept in
 * "data1" and a voicemail id in "data2", both as integers. getType reports the voicemail item type
 * as a constant rather than reading it from the stored data. getNewData yields an empty instance
 * of this same class. Parcelling adds nothing beyond the parent's format.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import unique.packagename.events.EventsContract;

public class VoicemailEventData extends EventData {

    public VoicemailEventData() {
        super();
    }

    public VoicemailEventData(EventData other) {
        super(other);
    }

    public VoicemailEventData(Cursor in) {
        super(in);
    }

    @Override
    public EventData getNewData() {
        return new VoicemailEventData();
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.VoiceMail.CONTENT_URI;
    }

    public int getCallDuration() {
        return getDataInt("data1");
    }

    public void setCallDuration(int callDuration) {
        setData("data1", callDuration);
    }

    public void setVoiceMailId(int voiceMailId) {
        setData("data2", voiceMailId);
    }

    public int getVoiceMailId() {
        return getDataInt("data2");
    }

    @Override
    public int getType() {
        return EventsContract.VoiceMail.CONTENT_ITEM_TYPE;
    }

    /**
     * Android looks up a public static field named CREATOR to unparcel this class. It reads
     * instances back through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<VoicemailEventData> CREATOR = new Parcelable.Creator<VoicemailEventData>() {
        @Override
        public VoicemailEventData createFromParcel(Parcel source) {
            return new VoicemailEventData(source);
        }

        @Override
        public VoicemailEventData[] newArray(int size) {
            return new VoicemailEventData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected VoicemailEventData(Parcel in) {
        super(in);
    }
}
