/*
 * Fetches a group's conference status with an authenticated GET and writes the reply into the
 * GroupChatThreadData the action was built with. Unlike the GroupChatBaseAction subclasses, it
 * supplies its own URL, HTTP method, headers and reply parsing through IHttpAction. The data's
 * group id fills both the URL path and the groupId header. The parsed reply updates that same
 * object, which then comes back as the payload.
 */
package unique.packagename.messages.groupchat.action;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

public class GcGetConferenceStatusAction implements IHttpAction {

    /**
     * This is the caller's object: getActionResponse updates it through updateHttpConfStatus and
     * returns this same reference as the payload.
     */
    private GroupChatThreadData mData;

    public GcGetConferenceStatusAction(@NonNull GroupChatThreadData data) {
        mData = data;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri("/groupchat/" + mData.getGcId() + "/conference/status");
    }

    @Override
    public HttpEntity getRequestBody() {
        // A GET sends no body, so this returns null.
        return null;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Settings settings = VippieApplication.getSettings();
        // Basic auth built from the stored user name and password. Base64.NO_WRAP
        // keeps the header on one line.
        String auth = String.format("%s:%s", settings.getUserName(), settings.getPassword());

        Map<String, String> headers = new HashMap<>();

        headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
        headers.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        headers.put("groupId", mData.getGcId());

        return headers;
    }

    @Override
    public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
        HttpActionResponse response;
        try {
            JSONObject obj = new JSONObject(responseBody);
            // Entries in gm are applied as MEMBER and entries in gg as GUEST, and both arrays must
            // be present.
            JSONArray item = obj.getJSONArray("gm");
            int i;
            for (i = 0; i < item.length(); i++) {
                mData.updateHttpConfStatus(item.getJSONObject(i), GroupChatMemberData.Type.MEMBER);
            }
            // If gg is missing, getJSONArray throws after every gm entry has already been applied.
            // mData keeps those updates while the response fails with 999.
            item = obj.getJSONArray("gg");
            for (i = 0; i < item.length(); i++) {
                mData.updateHttpConfStatus(item.getJSONObject(i), GroupChatMemberData.Type.GUEST);
            }
            response = new HttpActionResponse(HttpActionResponse.Status.OK, mData);
        } catch (JSONException e1) {
            try {
                // A non-JSON body holding an integer, such as "401", gives FAIL with that code;
                // any other body gives 999.
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(responseBody));
            } catch (NumberFormatException e) {
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
            }
        }
        return response;
    }

}
