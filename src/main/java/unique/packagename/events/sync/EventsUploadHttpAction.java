/*
 * Builds a JSON request body of flag changes from an EventsIdCollector and sends it as an
 * authenticated POST. The constructor fills one JSONObject through two helpers: one adds deleted,
 * starred and unstarred event ids under "d", "s" and "us", the other adds thread archive and
 * unarchive changes under "a" and "ua". The object is turned into text only when getRequestBody is
 * called. Every completed response is treated as success without reading it.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

public class EventsUploadHttpAction implements IHttpAction {
    private static final String TAG = EventsUploadHttpAction.class.getSimpleName();
    /**
     * Payload built once in the constructor; it stays null if building throws a JSONException.
     */
    private JSONObject objToSend;

	public EventsUploadHttpAction(EventsIdCollector idCollector) {
        JSONObject obj = new JSONObject();
        try {
            // The two helpers write to different keys, so their order does not change the
            // resulting object.
            prepareJSonForEvents(idCollector, obj);
            prepareJSonForThreads(idCollector, obj);
            // Assigned only after both helpers finish, so a half-built object is never kept.
            objToSend = obj;
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
	}

    /**
     * Each non-empty id list becomes an object of the form {"ids": [...]} under its own key, and
     * empty lists are left out entirely; a collector holding only deletions produces just
     * {"d":{"ids":[...]}}.
     */
    private void prepareJSonForEvents(EventsIdCollector idCollector,
            JSONObject obj) throws JSONException {
        if (!idCollector.idsToDelete.isEmpty()) {
            JSONObject jsonDelete = new JSONObject();
            jsonDelete.put("ids", new JSONArray(idCollector.idsToDelete));
            obj.put("d", jsonDelete);
        }
        if (!idCollector.idsToStarred.isEmpty()) {
            JSONObject jsonStarred  = new JSONObject();
            jsonStarred.put("ids", new JSONArray(idCollector.idsToStarred));
            obj.put("s", jsonStarred);
        }
        if (!idCollector.idsToUnStarred.isEmpty()) {
            JSONObject jsonUnStarred = new JSONObject();
            jsonUnStarred.put("ids", new JSONArray(idCollector.idsToUnStarred));
            obj.put("us", jsonUnStarred);
        }
    }

    /**
     * Splits thread items into four lists by two tests: whether the item type is the group-chat
     * type, and whether the action is ACTION_ARCHIVE, with any other action counted as unarchive.
     * Group-chat ids are parsed as long, so a non-numeric idStr throws NumberFormatException,
     * which the constructor's JSONException catch does not handle.
     */
    private void prepareJSonForThreads(EventsIdCollector idCollector,
            JSONObject obj) throws JSONException {
        if (!idCollector.thItems.isEmpty()) {
            List<String> thToArchive = new ArrayList<String>();
            List<String> thToUnArchive = new ArrayList<String>();
            List<Long> gcToArchive = new ArrayList<Long>();
            List<Long> gcToUnArchive = new ArrayList<Long>();
            for(EventsIdCollector.Item i : idCollector.thItems) {
                if(i.type==EventsContract.GroupChat.CONTENT_ITEM_TYPE) {
                    if(i.action==EventsIdCollector.Item.ACTION_ARCHIVE) {
                        gcToArchive.add(Long.parseLong(i.idStr));
                    } else {
                        gcToUnArchive.add(Long.parseLong(i.idStr));
                    }
                } else {
                    if(i.action==EventsIdCollector.Item.ACTION_ARCHIVE) {
                        thToArchive.add(i.idStr);
                    } else {
                        thToUnArchive.add(i.idStr);
                    }
                }
            }
            // "a" is added only if at least one archive list has entries; inside it, "thl" holds
            // plain thread ids and "thg" holds group-chat ids. For example, one plain thread "x"
            // to archive and group chat 12 to unarchive give
            // {"a":{"thl":["x"]},"ua":{"thg":[12]}}.
            if (!thToArchive.isEmpty() || !gcToArchive.isEmpty()) {
                JSONObject archive = new JSONObject();
                if (!thToArchive.isEmpty()) {
                    archive.put("thl", new JSONArray(thToArchive));
                }
                if (!gcToArchive.isEmpty()) {
                    archive.put("thg", new JSONArray(gcToArchive));
                }
                obj.put("a", archive);
            }
            if (!thToUnArchive.isEmpty() || !gcToUnArchive.isEmpty()) {
                JSONObject unarchive = new JSONObject();
                if (!thToUnArchive.isEmpty()) {
                    unarchive.put("thl", new JSONArray(thToUnArchive));
                }
                if (!gcToUnArchive.isEmpty()) {
                    unarchive.put("thg", new JSONArray(gcToUnArchive));
                }
                obj.put("ua", unarchive);
            }
        }
    }

	@Override
	public String getUrl() {
		// Path resolved against whatever server the application's provider currently supplies.
		return VippieApplication.getWAServersProvider().createUri("v2/history/events/flags");
	}

	@Override
	public StringEntity getRequestBody() {
        StringEntity e = null;
        try {
            // Serialized again on every call; the JSON content type comes from getHeaders, not
            // from this entity.
            e = new StringEntity(objToSend.toString());
        } catch (UnsupportedEncodingException ex) {
            Log.e(TAG, "", ex);
        }
        return e;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public HttpActionResponse getActionResponse(String responseBody,
			Map<String, String> responseHeaders) {
		// Body and headers are ignored, so the caller always sees OK once a response arrives.
		return new HttpActionResponse(HttpActionResponse.Status.OK, null);
	}

	@Override
	public Map<String, String> getHeaders(Context context) {

        Map<String, String> headers = new HashMap<String, String>();

        Settings settings = VippieApplication.getSettings();
        // Basic credentials use the stored user name and password joined as "user:pass".
        String userPass = String.format("%s:%s", settings.getUserName(), settings.getPassword());

        // NO_WRAP keeps the Base64 text on a single line, which an HTTP header value needs.
        headers.put("Authorization", "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP));
        headers.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        headers.put("Content-Type", "application/json");

        return headers;

	}

}
