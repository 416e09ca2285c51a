/*
 * Models a sticker chat event whose single payload, the sticker's resource name, is kept in the
 * generic "data1" column. The message body and the email text both read that one value. New
 * outgoing stickers are built through the static factory, which stamps the current time and a
 * short random conference id.
 */
package unique.packagename.events.data;

import android.database.Cursor;

import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;
import java.util.UUID;

import unique.packagename.events.EventsContract;

public class StickerEventData extends EventData {

    /**
     * Constructor from cursor
     *
     * @param cursor - a cursor.
     */
    public StickerEventData(Cursor cursor) {
        super(cursor);
    }

    public StickerEventData() {
        super();
    }

    /**
     * Copy constructor.
     *
     * @param eventData - an event data to copy from.
     */
    public StickerEventData(EventData eventData) {
        super(eventData);
    }

    /**
     * Private, so outgoing stickers are created only through newOutgoingSticker. The subtype tag
     * is what separates this row from other events of the same base type.
     */
    private StickerEventData(SipFormattedUri number, long date, int direction, String messageBody) {
        super(number, date, direction);

        setSubtype(EventsContract.Stickers.CONTENT_ITEM_SUBTYPE);

        setData("data1", messageBody);
    }

    public static EventData newOutgoingSticker(SipFormattedUri number, String resourceName) {
        StickerEventData stickerEventData = new StickerEventData(number, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, resourceName);
        // substring(2, 8) keeps six characters of the UUID string and skips the first two.
        stickerEventData.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return stickerEventData;
    }

    @Override
    public EventData getNewData() {
        return new StickerEventData();
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
        return getMessageBody();
    }

    public void setMessageBody(String messageBody) {
        setData("data1", messageBody);
    }
}
