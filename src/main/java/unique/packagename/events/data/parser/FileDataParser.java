/*
 * Parses file attachments tagged type '6'. It sets the file subtype, stores the RID in "data1" and
 * the extension in "data3". When a JSON block follows the tag, it passes the decoded metadata to
 * the file event and copies any reply conference id onto the event.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

public class FileDataParser extends EventDataParser implements ISipMessageEventParser {
    static protected final Pattern FILE_MATCHER = Pattern.compile("~\\[.*type:\\'6\\'.*\\].*", Pattern.DOTALL);
    /**
     * The extension group stops at the first quote, and ".*?" skips any further attributes before
     * "]". For example, "~[ATT RID:'r1' type:'6' ext:'pdf' size:'9']{...}" yields r1, pdf and the
     * JSON block.
     */
    static protected final Pattern FILE_PATTERN = Pattern.compile("~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'6\\'\\sext:\\'([^\\']*)\\'.*?\\](?:(\\{.*\\}))?", Pattern.DOTALL);

    @Override
    public boolean matchTo(JSONObject json) {
        return matchBodyTo(json.optString(KEY_MESSAGE_BODY));
    }

    @Override
    public boolean matchBodyTo(String body) {
        Matcher m = FILE_MATCHER.matcher(body);
        return m.matches();
    }

    @Override
    public String parseBody(EventData eventData, String body, SipUri contact) {
        eventData.setSubtype(EventsContract.File.CONTENT_ITEM_SUBTYPE);
        Matcher m = FILE_PATTERN.matcher(body);
        if (m.find()) {
            try {
                // Callers must pass a FileEventData, or this cast throws.
                FileEventData fileEventData = (FileEventData) eventData;
                fileEventData.setData("data1", m.group(1));
                fileEventData.setData("data3", m.group(2));
                if (!TextUtils.isEmpty(m.group(3))) {
                    String jsonInBodyString = m.group(3);
                    MetadataJson metadataJson = parseMetadataJson(jsonInBodyString);
                    if (metadataJson != null) {
                        fileEventData.setFileMetadata(metadataJson);

                        MetadataReplay metadataReplay = metadataJson.getMetadataReplay();
                        if (metadataReplay != null && !TextUtils.isEmpty(metadataReplay.getId())) {
                            eventData.setConfIdReplay(metadataReplay.getId());
                        }
                    }
                }
            } catch (NumberFormatException nfe) {
                Log.e("FileDataParser", "cannot parse data:" + eventData + " from body:" + body);
            }
        }
        return body;
    }
}
