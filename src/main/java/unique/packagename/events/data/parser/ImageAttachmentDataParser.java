package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;

public class ImageAttachmentDataParser extends EventDataParser implements ISipMessageEventParser {
	/**
	 * Loose check: any ~[ tag containing type:'0' must span the whole string. There is no DOTALL,
	 * so a body with a line break fails.
	 */
	private final static Pattern ATT_PATTERN_MATCHER = Pattern.compile("~\\[.*type:\\'0\\'.*\\].*");

	/**
	 * Stricter than the matcher, so a body can pass matchBodyTo and still not match here.
	 */
	private final static Pattern ATT_PATTERN = Pattern.compile("~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'0\\'\\sext:'([\\w\\.]*)\\'(?:\\sor:'([\\w\\.]*)')?(?: caption:\\'(.*)\\')?\\](?:(\\{.*\\}))?");
	// group1 - RID
	// group2 - type (file type extension)
	// group3 - original path
	// group4 - caption
	// group5 - server response

	@Override
	public boolean matchTo(JSONObject object) {
		return matchBodyTo(object.optString("mb"));
	}

	@Override
	public boolean matchBodyTo(String body) {
		return ATT_PATTERN_MATCHER.matcher(body).matches();
	}

	@Override
	public String parseBody(EventData data, String body, SipUri sipUri) {
		// The subtype is set even when ATT_PATTERN does not match, in which case no data is filled.
		data.setSubtype(EventsContract.Image.CONTENT_ITEM_SUBTYPE);

		Matcher m = ATT_PATTERN.matcher(body);

		if(m.find()) {
			try {
				data.setData("data1", m.group(1)); // RID file ID
				data.setData("data3", m.group(2)); // file extension
				data.setData("data5", m.group(4)); // caption

				if(!TextUtils.isEmpty(m.group(5))) {
					String jsonInBodyString = m.group(5);
					String confirmationReplay = parseConfirmtionReplayJsonInBody(jsonInBodyString);
					if(!TextUtils.isEmpty(confirmationReplay)){
						data.setConfIdReplay(confirmationReplay);
					}
				}
			} catch(NumberFormatException e) {
				Log.e("ImageAttachmentDataParser", "AttachmentManager error parsing attachments", e);
			}
		}
		// The body is returned unchanged.
		return body;
	}
}
