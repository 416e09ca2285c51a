/*
 * Invites the other members of a group to a conference with an authenticated POST and merges the
 * server's reply into the group's data. The body lists every member login except the current
 * user's. The headers carry Basic auth, the user agent and the group id. getActionResponse feeds
 * each returned member and guest back into mData. GcJoinConferenceCancelRequestAction extends this
 * class, keeping the URL and headers but replacing the HTTP method, body and reply handling.
 */
package unique.packagename.messages.groupchat.action;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

public class GcJoinToConferenceRequestAction implements IHttpAction {

    /**
     * Package-private so that the cancel subclass can return it; getActionResponse updates it in
     * place.
     */
    GroupChatThreadData mData;

    public GcJoinToConferenceRequestAction(GroupChatThreadData groupChatThreadData) {
        this.mData = groupChatThreadData;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri("/groupchat/" + mData.getGcId() + "/conference/invite");
    }

    @Override
    public HttpEntity getRequestBody() {
        StringEntity entity;
        try {
            JSONArray members = new JSONArray();
            // Logins are compared with equals, so the current user is left out only on an exact,
            // case-sensitive match. Each member login must be non-null.
            String myLogin = VippieApplication.getSettings().getUserName();
            for (GroupChatMemberData m : mData.getMembers()) {
                if (!m.getLogin().equals(myLogin)) {
                    // With member logins a, b and the current user, the body becomes
                    // {"gm":[{"l":"a"},{"l":"b"}]}.
                    members.put(new JSONObject().put("l", m.getLogin()));
                }
            }
            JSONObject obj = new JSONObject();
            obj.put("gm", members);
            // StringEntity declares UnsupportedEncodingException; either that or a JSON error
            // makes the body null.
            entity = new StringEntity(obj.toString());
        } catch (UnsupportedEncodingException | JSONException e) {
            Log.e("GcJoinToConferenceR", "", e);
            entity = null;
        }
        return entity;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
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
            JSONArray item = obj.getJSONArray("gm");
            int i;
            for (i = 0; i < item.length(); i++) {
                // Members and guests both go to updateCallMember with no type, unlike the
                // conference status action, which tags them MEMBER or GUEST.
                mData.updateCallMember(item.getJSONObject(i));
            }
            item = obj.getJSONArray("gg");
            for (i = 0; i < item.length(); i++) {
                mData.updateCallMember(item.getJSONObject(i));
            }
            response = new HttpActionResponse(HttpActionResponse.Status.OK, mData);
        } catch (JSONException e1) {
            try {
                // On failure, an integer body becomes the code, and any other body gives 999.
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(responseBody));
            } catch (NumberFormatException e) {
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
            }
        }
        return response;
    }
}
