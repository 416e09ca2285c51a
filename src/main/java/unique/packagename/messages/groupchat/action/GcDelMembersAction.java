/*
 * Builds the delMember request for a group. GcAddAdminsAction and GcDelAdminsAction reuse these
 * params and change only the method name. Unlike GcAddMembersAction, the members arrive as a List
 * and go into gm as that object, not parsed from JSON text.
 */
package unique.packagename.messages.groupchat.action;

import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcDelMembersAction extends GroupChatBaseAction
{
    private final String gcId;
    private final List<String> members;

    public GcDelMembersAction(String gcId, List<String> members)
    {
        this.gcId = gcId;
        this.members = members;
    }

    public String getMethod()
    {
        return "delMember";
    }

    public JSONObject getRequestParams()
    {
        JSONObject object;
        try
        {
            object = new JSONObject();
            object.put("id", Long.parseLong(this.gcId));
            object.put("dn", VippieApplication.getSettings().getDisplayName());
            object.put("gm", this.members);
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
