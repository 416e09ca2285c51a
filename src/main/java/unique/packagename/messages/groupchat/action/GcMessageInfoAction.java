/*
 * Sends getMessageInfo with a group id and a message id, both as numbers and with no display name,
 * and returns the reply parsed as a JSONArray.
 */
package unique.packagename.messages.groupchat.action;

import android.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HttpActionResponse;

public class GcMessageInfoAction extends GroupChatBaseAction
{
    private String gcId;
    private String messageId;

    public GcMessageInfoAction(String gcId, String messageId)
    {
        this.gcId = gcId;
        this.messageId = messageId;
    }

    public String getMethod()
    {
        return "getMessageInfo";
    }

    public JSONObject getRequestParams()
    {
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("id", Long.parseLong(this.gcId));
            object.put("mid", Long.parseLong(this.messageId));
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
            // The body must be a JSON array: "[]" gives OK with an empty array, while an object
            // such as {} throws and takes the failure path.
            response = new HttpActionResponse(HttpActionResponse.Status.OK, new JSONArray(responseBody));
        } catch (JSONException e1) {
            try {
                // An integer body becomes that failure code, and any other text gives 999.
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(responseBody));
            } catch (NumberFormatException e) {
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
            }
        }
        return response;
    }
}
