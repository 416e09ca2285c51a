/*
 * Models a link message: data1 holds the message body and data2 the first web URL found in it.
 * data3, data4 and data5 are read back as headline, description and icon link. newOutgoingLink
 * builds outgoing links and gives each a six-character conference id taken from a random UUID.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;

import unique.packagename.events.EventsContract;
import unique.packagename.messages.MessageHtmlFormater;

public class LinkEventData extends EventData {

    public LinkEventData() {

    }

    public LinkEventData(Cursor cursor) {
        super(cursor);
    }

    public LinkEventData(EventData eventData) {
        super(eventData);
    }
    /* ===== Creators from static context ===== */

    public static EventData newOutgoingLink(SipFormattedUri sendTo, String body){
        LinkEventData event = new LinkEventData(sendTo, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, body);
        event.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return event;
    }

    private LinkEventData(SipFormattedUri sendTo, long dateInMilis, int direction, String body) {
        super(sendTo, dateInMilis, direction);
        setSubtype(EventsContract.Link.CONTENT_ITEM_SUBTYPE);
        setData("data1", body);
        setData("data2", findHttpUrlString(body));
    }


    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
        return getUrl();
    }

    public void setMessageBody(String body ){
        setData("data1", body);
    }

    /**
     * Overwrites data2 from the given text, which need not be the stored body.
     */
    public void findAndSetLink(String body){
        setData("data2", findHttpUrlString(body));
    }

    /**
     * When data2 is empty, scans the stored body again, so the result can still be null if the
     * body holds no URL.
     */
    public String getUrl(){
        if ( TextUtils.isEmpty(getData("data2"))){
            return findHttpUrlString(getData("data1"));
        }
        return  getData("data2");
    }

    /**
     * Returns capture group 1 of the first WEB_URL_PATTERN match, or null when nothing matches.
     */
    private String findHttpUrlString(String body){
        String url = null;
        Matcher matcher = MessageHtmlFormater.WEB_URL_PATTERN.matcher(body);
        if (matcher.find()){
           url = matcher.group(1);
        }
        return url;
    }

    public String getDescription(){
        return getData("data4");
    }

    public String getIconLink(){
        return getData("data5");
    }

    public String getHeadLine(){
        return getData("data3");
    }
}
