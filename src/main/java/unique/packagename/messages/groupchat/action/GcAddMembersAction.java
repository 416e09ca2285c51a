/*
 * Builds the addMember request: numeric group id, the user's display name, the members and a true
 * mid flag.
 */
package unique.packagename.messages.groupchat.action;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcAddMembersAction extends GroupChatBaseAction
{
    private final String gcId;
    private String members;

    public GcAddMembersAction(String gcId, String members)
    {
        this.gcId = gcId;
        this.members = members;
    }

    public String getMethod()
    {
        return "addMember";
    }

    public JSONObject getRequestParams()
    {
        JSONObject object;
        try
        {
            object = new JSONObject();
            object.put("id", Long.parseLong(this.gcId));
            object.put("dn", VippieApplication.getSettings().getDisplayName());
            // members must be JSON array text: the text ["a","b"] becomes the gm array ["a","b"].
            // Any other text throws JSONException, and the params become null.
            object.put("gm", new JSONArray(this.members));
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
