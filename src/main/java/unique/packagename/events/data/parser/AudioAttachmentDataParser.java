/*
 * Recognises and parses audio-attachment chat bodies, which are marked by a "~[...type:'2'...]"
 * tag. matchBodyTo is a loose test on the whole body. parseBody uses a stricter pattern to pull
 * the resource id into "data1" and, if a "{...}" JSON suffix follows the tag, to read a duration
 * into "data4" and a reply conference id.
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
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

public class AudioAttachmentDataParser extends EventDataParser implements ISipMessageEventParser {
    private static final String TAG = AudioAttachmentDataParser.class.getSimpleName();

    /**
     * Used with matches(), so the body must start with "~[". Because the pattern lacks DOTALL, the
     * body must also contain no line break.
     */
    private static final Pattern AUDIO_MATCHER = Pattern.compile("~\\[.*type:\\'2\\'.*\\].*");
    /**
     * Group 1 is the RID, group 2 the extension and group 3 the optional JSON. For example, "~[ATT
     * RID:'ab' type:'2' ext:'m4a']{"x":1}" yields ab, m4a and {"x":1}.
     */
    private static final Pattern AUDIO_PATTERN = Pattern.compile("~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'2\\'\\sext:\\'(.*)\\'\\](?:(\\{.*\\}))?");

    @Override
    public boolean matchTo(JSONObject json) {
        return matchBodyTo(json.optString(KEY_MESSAGE_BODY));
    }

    @Override
    public boolean matchBodyTo(String body) {
        Matcher m = AUDIO_MATCHER.matcher(body);
        return m.matches();
    }

    @Override
    public String parseBody(EventData eventData, String body, SipUri contact) {
        // The subtype is set even when the pattern finds nothing. The body is always returned
        // unchanged.
        eventData.setSubtype(EventsContract.Audio.CONTENT_ITEM_SUBTYPE);
        Matcher m = AUDIO_PATTERN.matcher(body);
        if (m.find()) {
            try {
                eventData.setData("data1", m.group(1));
                // group(3) is null when no JSON follows the tag, and TextUtils.isEmpty covers both
                // null and empty.
                if (!TextUtils.isEmpty(m.group(3))) {
                    String jsonInBodyString = m.group(3);
                    MetadataJson metadataJson = parseMetadataJson(jsonInBodyString);
                    if (metadataJson != null) {
                        if (metadataJson.getDuration() != null) {
                            eventData.setData("data4", metadataJson.getDuration().intValue());
                        }
                        MetadataReplay metadataReplay = metadataJson.getMetadataReplay();
                        if (metadataReplay != null && !TextUtils.isEmpty(metadataReplay.getId())) {
                            eventData.setConfIdReplay(metadataReplay.getId());
                        }
                    }
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "AttachmentManager error parsing attachments", e);
            }
        }
        return body;
    }
}
