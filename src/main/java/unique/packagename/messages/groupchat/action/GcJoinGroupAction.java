/*
 * Builds the joinGroup request for a group: numeric id, the user's display name and a true mid
 * flag. gcId must be a decimal long, because Long.parseLong throws NumberFormatException, which is
 * not caught. A JSONException gives null params instead.
 */
package unique.packagename.messages.groupchat.action;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcJoinGroupAction extends GroupChatBaseAction
{
    private final String gcId;

    public GcJoinGroupAction(String gcId)
    {
        this.gcId = gcId;
    }

    public String getMethod()
    {
        return "joinGroup";
    }

    public JSONObject getRequestParams()
    {
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("id", Long.parseLong(this.gcId));
            object.put("dn", VippieApplication.getSettings().getDisplayName());
            object.put("mid", true);
        }
        catch (JSONException e)
        {
            Log.d(TAG, "", e);
            object = null;
        }

        return object;
    }
}
