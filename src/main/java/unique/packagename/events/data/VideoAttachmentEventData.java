/*
 * Models a video attachment event by reusing the image attachment behaviour and overriding the
 * content URI, the MIME type "video/mp4", the ".mp4" extension and the web API type. When it is
 * built from a local media source, it reads the clip's duration from the file into "data4". The
 * caption is read from "data5". getMetadataJsonString uses Gson to combine the duration, an
 * optional caption and, when a replied-to event is set, that event's conference id into one JSON
 * string. Parcelable support defers to the parent's parcel format and adds no fields of its own.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;
import java.util.UUID;

import lombok.SneakyThrows;
import unique.packagename.events.EventsContract;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

public class VideoAttachmentEventData extends ImageAttachmentEventData {
    public static final String TAG = VideoAttachmentEventData.class.getSimpleName();

    public static final String EXTENSION = ".mp4";

    /**
     * Constructor from cursor
     *
     * @param cursor - a cursor.
     */
    public VideoAttachmentEventData(Cursor cursor) {
        super(cursor);
    }

    public VideoAttachmentEventData() {
        super();
    }

    /**
     * Copy constructor.
     *
     * @param eventData - an event data to copy from.
     */
    public VideoAttachmentEventData(EventData eventData) {
        super(eventData);
    }

    /**
     * The super call runs first and the subtype is then overwritten with the video one. The
     * duration is probed from mediaSource here, so constructing an instance opens the media file
     * at that path.
     */
    public VideoAttachmentEventData(SipFormattedUri number, long date, int direction, String mediaSource) {
        super(number, date, direction, mediaSource);

        setSubtype(EventsContract.Video.CONTENT_ITEM_SUBTYPE);

        setData("data4", getDurationFromFile(mediaSource));

    }

    public static VideoAttachmentEventData newOutgoingAttachment(SipFormattedUri number, String mediaSource) {
        VideoAttachmentEventData videoAttachmentEventData = new VideoAttachmentEventData(number, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, mediaSource);
        // Uses the same six-character conference id scheme as newOutgoingSticker.
        videoAttachmentEventData.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return videoAttachmentEventData;
    }

    @Override
    public EventData getNewData() {
        return new VideoAttachmentEventData();
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Video.CONTENT_URI;
    }

    @Override
    public int getWebApiType() {
        return 1;
    }

    @Override
    public String getAttachmentContentType() {
        return "video/mp4";
    }

    @Override
    public String getExtension() {
        return EXTENSION;
    }

    @Override
    protected String getMetadataJsonString() {
        MetadataJson metadataJson = new MetadataJson();
        int duration = getDuration();
        metadataJson.setDuration(duration);
        String caption = getCaption();
        // A null or empty caption is not set on the metadata object.
        if (!TextUtils.isEmpty(caption)) {
            metadataJson.setCaption(caption);
        }

        // eventDataReplay is inherited state. When it is present, only its conference id is copied
        // into the metadata's replay entry.
        if (eventDataReplay != null) {
            MetadataReplay metadataReplay = new MetadataReplay();
            metadataReplay.setId(eventDataReplay.getConfId());
            metadataJson.setMetadataReplay(metadataReplay);
        }

        Gson gson = new Gson();
        return gson.toJson(metadataJson);
    }

    @Override
    public String getEmailString() {
        return super.getEmailString();
    }

    public int getDuration() {
        return getDataInt("data4");
    }

    @Override
    public String getCaption() {
        return getData("data5");
    }

    @SneakyThrows
    private int getDurationFromFile(String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        String durationStr;
        try {
            mmr.setDataSource(path);
            durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            mmr.release();
        }
        return TextUtils.isEmpty(durationStr) ? 0 : Integer.parseInt(durationStr);
    }

    /**
     * Rebuilds instances through the protected Parcel constructor, which defers wholly to the
     * parent.
     */
    public static final Parcelable.Creator<VideoAttachmentEventData> CREATOR = new Parcelable.Creator<VideoAttachmentEventData>() {
        @Override
        public VideoAttachmentEventData createFromParcel(Parcel source) {
            return new VideoAttachmentEventData(source);
        }

        @Override
        public VideoAttachmentEventData[] newArray(int size) {
            return new VideoAttachmentEventData[size];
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

    protected VideoAttachmentEventData(Parcel in) {
        super(in);
    }
}
