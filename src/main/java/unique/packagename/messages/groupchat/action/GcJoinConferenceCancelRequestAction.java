/*
 * Cancels one member's pending conference invite. It reuses the parent's invite URL and auth
 * headers but sends a PUT with that member's process id. The reply is never read: the result is
 * always OK with the parent's mData unchanged.
 */
package unique.packagename.messages.groupchat.action;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class GcJoinConferenceCancelRequestAction extends GcJoinToConferenceRequestAction {

    private final GroupChatMemberData memberToCancel;

    public GcJoinConferenceCancelRequestAction(GroupChatThreadData groupChatThreadData, GroupChatMemberData memberToCancel) {
        super(groupChatThreadData);
        this.memberToCancel = memberToCancel;
    }

    public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
        return new HttpActionResponse(HttpActionResponse.Status.OK, mData);
    }

    public HttpEntity getRequestBody() {
        StringEntity entity;
        try {
            // The body is a bare JSON array, not an object with gm as in the parent: a process id
            // p gives [{"pid":p}].
            JSONArray members = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("pid", memberToCancel.getProcessId());
            members.put(obj);
            entity = new StringEntity(members.toString());
        } catch (UnsupportedEncodingException | JSONException e) {
            // A JSON or encoding error makes the entity null.
            Log.e("GcJoinConferenceCance", "", e);
            entity = null;
        }
        return entity;
    }

    public IHttpAction.HttpMethod getHttpMethod() {
        return IHttpAction.HttpMethod.PUT;
    }
}
