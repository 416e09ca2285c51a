/*
 * Recognizes video attachment markers of the form ~[ATT RID:'...' type:'1' ...] and copies their
 * fields into event data. matchBodyTo uses a loose pattern that only needs a leading ~[ and
 * type:'1' before a closing bracket. parseBody applies a stricter pattern to pull out the resource
 * id, the caption and an optional trailing JSON block of metadata, which can supply a duration and
 * a reply id. Unlike the sticker parser, it returns the body unchanged.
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

public class VideoAttachmentDataParser extends EventDataParser implements ISipMessageEventParser {

   private static final String TAG = VideoAttachmentDataParser.class.getSimpleName();
   // e.g. ~[ATT RID:'ACB3FF2B32' type:'1' ext:'3gp' caption:'Video']
   private static final Pattern VIDEO_MATCHER = Pattern.compile("~\\[.*type:\\'1\\'.*\\].*");
   // e.g. ~[ATT RID:'ACB3FF2B32' type:'1' ext:'3gp' caption:'Video']
   private static final Pattern VIDEO_PATTERN = Pattern.compile("~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'1\\'\\sext:'([\\w\\.]*)\\'(?:\\sor:'([\\w\\.]*)')?(?: caption:\\'(.*)\\')?\\](?:(\\{.*\\}))?");

   @Override
   public boolean matchTo(final JSONObject json) {
      return matchBodyTo(json.optString("mb"));
   }
   
   
   @Override
   public boolean matchBodyTo(final String body) {
      // matches() needs the whole body to start with ~[. Without DOTALL, . does not match line
      // terminators, so a body containing a line break is not accepted.
      final Matcher matcher = VIDEO_MATCHER.matcher(body);
      return matcher.matches();
   }

   @Override
   public String parseBody(final EventData data, final String body, final SipUri contact) {
      String newBody = body;
      data.setSubtype(EventsContract.Video.CONTENT_ITEM_SUBTYPE);
      // Groups of the strict pattern: 1 is the RID, 2 the extension, 3 an optional or:'...' value,
      // 4 an optional caption and 5 an optional trailing {...} block. For the sample in the
      // comment above, group 1 is ACB3FF2B32, group 2 is 3gp, group 4 is Video, and groups 3 and 5
      // are null.
      final Matcher matcher = VIDEO_PATTERN.matcher(body);
      // When the loose matcher accepts a body but the strict one finds nothing, only the subtype
      // is set.
      if (matcher.find()) {
         try {
            // data1 holds the resource id and data5 the caption, which is null when the marker has
            // no caption.
            data.setData("data1", matcher.group(1));
            data.setData("data5", matcher.group(4));
            if (!TextUtils.isEmpty(matcher.group(5))) {
           	   final String jsonInBodyString = matcher.group(5);
        	   // A null result from the metadata parser skips both the duration and the reply id.
        	   final MetadataJson metadataJson = parseMetadataJson(jsonInBodyString);
        	   if (metadataJson != null) {
        	   	   if (metadataJson.getDuration() != null)
        	   		data.setData("data4", metadataJson.getDuration().intValue());
        	   	   final MetadataReplay replay = metadataJson.getMetadataReplay();
        	   	   if (replay != null && !TextUtils.isEmpty(replay.getId()))
        	   		data.setConfIdReplay(replay.getId());        	   	
        	   }        	   
            }
         }
         catch (NumberFormatException e) {
            Log.e(TAG, "AttachmentManager error parsing attachments", e);
         }
      }
      // The returned text is the original body, marker included.
      return newBody;
   }
}
