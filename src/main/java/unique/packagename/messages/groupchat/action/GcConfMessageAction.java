/*
 * Builds confMessage for one message in a group and reads a plain-text status reply. Both ids must
 * be decimal longs: Long.parseLong throws NumberFormatException, which the JSONException handler
 * does not catch.
 */
package unique.packagename.messages.groupchat.action;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;

public class GcConfMessageAction extends GroupChatBaseAction
{
    private final String gcId;
    private String messageId;

    public GcConfMessageAction(String gcId, String messageId)
    {
        this.gcId = gcId;
        this.messageId = messageId;
    }

    public String getMethod()
    {
        return "confMessage";
    }

    public JSONObject getRequestParams()
    {
        JSONObject object;
        try
        {
            object = new JSONObject();
            object.put("id", Long.parseLong(this.gcId));
            object.put("dn", VippieApplication.getSettings().getDisplayName());
            // Here mid carries the message id as a number, not the true flag that other group
            // actions send.
            object.put("mid", Long.parseLong(this.messageId));
        }
        catch (JSONException e)
        {
            Log.d(TAG, "", e);
            object = null;
        }
        return object;
    }

    public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers)
    {
        // Only a body exactly equal to "200" succeeds, with no payload. Anything else, even "200"
        // followed by a newline, fails and carries the raw body.
        return "200".equals(responseBody) ? new HttpActionResponse(HttpActionResponse.Status.OK, null) : new HttpActionResponse(HttpActionResponse.Status.FAIL, responseBody);
    }
}
