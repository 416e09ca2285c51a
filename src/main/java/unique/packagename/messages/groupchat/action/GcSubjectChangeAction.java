/*
 * Builds the "setGroupSubject" request with the same fields as sending a message, except that the
 * new subject goes under SUBJECT_PARAM in place of the message body. Because of the mid flag, the
 * base class reads a successful reply for a message id.
 */
package unique.packagename.messages.groupchat.action;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcSubjectChangeAction extends GroupChatBaseAction {
	
	private final String gcId;
	private final String subject;
	
	public GcSubjectChangeAction(String gcId,String subject) {
		super();
		this.gcId = gcId;
		this.subject = subject;
	}

	@Override
	public String getMethod() {
		return "setGroupSubject";
	}

	@Override
	public JSONObject getRequestParams() {
		JSONObject object = null;
		try {
			object = new JSONObject();
			
			object.put(ID_PARAM, Long.parseLong(gcId));
			object.put("dn", VippieApplication.getSettings().getDisplayName());
			object.put(SUBJECT_PARAM, subject);
			object.put(MSG_ID_PARAM, true);
		} catch (JSONException e) {
			Log.d(TAG, "", e);
			// The method returns null instead of a partly filled object when building fails.
			object = null;
		}
		return object;
	}

}
