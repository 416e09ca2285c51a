/*
 * Builds the addGroup request that creates a group, and reads the new ids from the reply. No group
 * id is sent because none exists yet: the name goes in gs and the members, given as JSON array
 * text, go in gm.
 */
package unique.packagename.messages.groupchat.action;

import android.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;

public class GcCreateAction extends GroupChatBaseAction
{
    private final String groupName;
    private final String members;

    public GcCreateAction(String groupName, String members)
    {
        this.groupName = groupName;
        this.members = members;
    }

    public String getMethod()
    {
        return "addGroup";
    }

    public JSONObject getRequestParams()
    {
        JSONObject object;
        try
        {
            object = new JSONObject();
            object.put("gs", this.groupName);
            object.put("dn", VippieApplication.getSettings().getDisplayName());
            object.put("gm", new JSONArray(this.members));
        } catch (JSONException e) {
            Log.d(TAG, "", e);
            object = null;
        }
        return object;
    }

    public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
        HttpActionResponse response;
        try
        {
            JSONObject obj = new JSONObject(responseBody);
            // A JSON object reply with mid and id gives OK with a two-element array, message id
            // first and group id second.
            response = new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { obj.getString("mid"), obj.getString("id") });
        } catch (JSONException e1) {
            try {
                // A body that is not a JSON object, such as "403", fails with that number.
                // Non-numeric text, or JSON that lacks mid or id, fails with 999.
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(responseBody));
            } catch (NumberFormatException e) {
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
            }
        }
        return response;
    }
}
