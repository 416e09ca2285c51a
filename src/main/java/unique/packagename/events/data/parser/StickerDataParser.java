/*
 * Recognizes sticker messages, whose body is an http or https link, optionally preceded by a JSON
 * object in braces, and turns them into sticker event data. matchTo reads the "mb" field of a JSON
 * event and hands it to matchBodyTo, which needs the whole body to fit the pattern. parseBody then
 * sets the sticker subtype, stores any reply id found in the leading JSON, and keeps only the link
 * as the message body.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.StickerEventData;

public class StickerDataParser extends EventDataParser implements ISipMessageEventParser {
 
   /**
    * Group 1 captures an optional leading {...} block and group 2 the link, from the scheme to the
    * end of the body. DOTALL lets .* cross line breaks, so a JSON prefix spread over several lines
    * still matches.
    */
   private static final Pattern LINK_MATCHER = Pattern.compile("(?:(\\{.*\\}))?((http|https)://.*(picocandy).+$)", Pattern.DOTALL);

   @Override
   public boolean matchTo(final JSONObject json) {
      // optString returns "" when "mb" is absent, and "" never matches because the pattern
      // requires a link.
      return matchBodyTo(json.optString("mb"));
   }

   @Override
   public boolean matchBodyTo(final String body) {
      final Matcher matcher = LINK_MATCHER.matcher(body);
      return matcher.matches();
   }

   @Override
   public String parseBody(final EventData data, final String bodyParam, final SipUri contact) {
	      final StickerEventData stickerData = (StickerEventData)data;
	      stickerData.setSubtype(EventsContract.Stickers.CONTENT_ITEM_SUBTYPE);
	      String body = bodyParam;
	      
	      final Matcher matcher = LINK_MATCHER.matcher(body);
	      // If nothing is found, the body is stored and returned unchanged.
	      if (matcher.find()) {
	  	     if (!TextUtils.isEmpty(matcher.group(1))) {
	  	  	   final String jsonInBodyString = matcher.group(1);
		       // A reply id is stored only when the helper returns a non-empty value.
		       final String replay = parseConfirmtionReplayJsonInBody(jsonInBodyString);
		        if (!TextUtils.isEmpty(replay))
		     	  	stickerData.setConfIdReplay(replay);
	  	     }	  	   	     
	  	     // The body is cut down to the link alone, so the JSON prefix is neither stored nor
	  	     // returned.
	  	     body = matcher.group(2);
	      }
	      stickerData.setMessageBody(body);
	      return body;
   }
}
