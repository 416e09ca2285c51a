/*
 * Builds the group-chat "sendMessage" request. The base class posts getMethod() as gm and this
 * JSON as pm. The JSON holds the numeric chat id, the user's display name from settings, the
 * message text and a flag asking for a message id back.
 */
package unique.packagename.messages.groupchat.action;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcSendMessageAction extends GroupChatBaseAction {

	private final String gcId;
	private String message;

	public GcSendMessageAction(String gcId, String message) {
		super();
		this.gcId = gcId;
		this.message = message;
	}

	@Override
	public String getMethod() {
		return "sendMessage";
	}

	@Override
	public JSONObject getRequestParams() {
		JSONObject object = null;
		try {
			object = new JSONObject();

			// gcId must be a decimal number; otherwise Long.parseLong throws
			// NumberFormatException, which is not a JSONException and so leaves this method.
			object.put(ID_PARAM, Long.parseLong(gcId));
			object.put("dn", VippieApplication.getSettings().getDisplayName());
			object.put(MSG_PARAM, message);
			object.put(MSG_ID_PARAM, true);
		} catch (JSONException e) {
			Log.d(TAG, "", e);
			object = null;
		}
		return object;
	}

}
