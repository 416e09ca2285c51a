/*
 * Fetches the delivery and read times for one one-to-one message from the server and shows them in
 * two text views. onCreateView inflates the layout, then starts an HttpRequestAsyncTask that runs
 * MessageInfoAction. That action posts the message id and receiver and turns the reply into either
 * a MessageInfoResponse or a failure code. The callback fills the delivered view when a confirmed
 * time exists, and fills the read view only when a read time exists and read receipts are enabled
 * in settings.
 */
package unique.packagename.messages.info;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.util.DateAndTimeFormater;

public class EventDetailsDataFragment extends Fragment {

	private static final String P_EXTRA_MESSAGE = "msg";

	private TextView mDeliveredDate;
	private TextView mReadDate;

	public static EventDetailsDataFragment newInstance(EventData message) {
		EventDetailsDataFragment f = new EventDetailsDataFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(P_EXTRA_MESSAGE, message);
		f.setArguments(bundle);
		return f;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.message_info_data, container, false);
		// The message comes from the arguments set by newInstance, so a fragment created any other
		// way has no message to look up.
		EventData message = getArguments().getParcelable(P_EXTRA_MESSAGE);
		mDeliveredDate = (TextView) v.findViewById(R.id.messages_info_delivered_date);
		mReadDate = (TextView) v.findViewById(R.id.messages_info_read_date);
		// Runs only after both views are found, because the callback writes into them.
		downloadMessageInfo(message);
		return v;
	}

	private void downloadMessageInfo(EventData message) {
		MessageInfoAction httpAction = new MessageInfoAction(message.getConfId(), message.getNumber());
		HttpRequestAsyncTask actionTask = new HttpRequestAsyncTask(getContext()) {
			@Override
			public void onResponseResult(HttpActionResponse response) {
				// The reply can arrive after the fragment is detached; isAdded skips the update
				// then, since getContext used by getDateString would be null.
				if (response.getStatus() == HttpActionResponse.Status.OK && isAdded()) {
					// The cast holds because getActionResponse puts a MessageInfoResponse into
					// every OK response.
					MessageInfoResponse messageInfo = (MessageInfoResponse)response.getObj();
					if (messageInfo.isConfirmed()) {
						mDeliveredDate.setText(getDateString(messageInfo.confirmed));
					}
					if (messageInfo.isRead() && isReadShowAllowed()) {
						mReadDate.setText(getDateString(messageInfo.read));
					}
				}
			}
		};
		actionTask.execute(httpAction);
	}

	private String getDateString(Date date) {
		return DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getContext(), date);
	}

	private class MessageInfoAction implements IHttpAction {
		private static final String TAG = "MessageInfoAction";
		private static final String METHOD = "cm";
		private static final String MESSAGE_DETAILS_LINK = "/history";
		private static final String PARAMETERS = "pm";
		private static final String MSG_ID_PARAM = "mid";
		private static final String RS_PARAM = "rs";
		private final String messageId;
		private final String receiver;

		MessageInfoAction(String messageId, String receiver) {
			this.messageId = messageId;
			this.receiver = receiver;
		}

		@Override
		public String getUrl() {
			return VippieApplication.getWAServersProvider().createUri(MESSAGE_DETAILS_LINK);
		}

		@Override
		public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
			HttpActionResponse response;
			try {
				MessageInfoResponse messageInfo = new MessageInfoResponse(new JSONObject(responseBody));
				response = new HttpActionResponse(HttpActionResponse.Status.OK, messageInfo);
			} catch (ParseException | JSONException e) {
				try {
					int errorCode = Integer.parseInt(responseBody);
					response = new HttpActionResponse(HttpActionResponse.Status.FAIL, errorCode);
				} catch (NumberFormatException ex) {
					response = new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
				}
			}
			return response;
		}

		@Override
		public HttpEntity getRequestBody() {
			// Returned as null if building the JSON params or the encoding fails; the error is
			// only logged.
			HttpEntity entity = null;
			try {
				ArrayList<NameValuePair> nameValues = new ArrayList<>(2);
				nameValues.add(new BasicNameValuePair(METHOD, "getMessageInfo"));
				// The params travel as a JSON string inside a form field next to the method name,
				// and the whole form is encoded as UTF-8.
				nameValues.add(new BasicNameValuePair(PARAMETERS, getRequestParams().toString()));
				Log.d(TAG, "request body:"+ nameValues);
				entity = new UrlEncodedFormEntity(nameValues, "UTF-8");
			} catch (UnsupportedEncodingException | JSONException e) {
				Log.d(TAG, "", e);
			}
			return entity;
		}

		private JSONObject getRequestParams() throws JSONException {
			JSONObject params = new JSONObject();
			params.put(MSG_ID_PARAM, messageId);
			params.put(RS_PARAM, receiver);
			return params;
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.POST;
		}

		@Override
		public Map<String, String> getHeaders(Context context) {
			Map<String, String> headers = new HashMap<>();
			Settings settings = VippieApplication.getSettings();
			// Credentials are read from settings on each call. NO_WRAP keeps the Base64 text on
			// one line, as a header value needs, and getBytes uses the platform default charset.
			String userNameAndPass = String.format("%s:%s", settings.getUserName(), settings.getPassword());
			headers.put("Authorization","Basic "+Base64.encodeToString(userNameAndPass.getBytes(),Base64.NO_WRAP));
			return headers;
		}
	}

	private class MessageInfoResponse {
		public final Date sent;
		public final Date confirmed;
		public final Date read;

		/**
		 * optString gives an empty string for a missing key, which extractDate turns into null, so
		 * each isX check is false for any absent field.
		 */
		MessageInfoResponse(JSONObject response) throws ParseException, JSONException {
			sent = extractDate(response.optString("st"));
			confirmed = extractDate(response.optString("cf"));
			read = extractDate(response.optString("rd"));
		}

		public boolean isSend() {
			return sent != null;
		}
		public boolean isConfirmed() {
			return confirmed != null;
		}
		public boolean isRead() {
			return read != null;
		}

		private Date extractDate(String dateString) throws ParseException {
			Date date;
			if (!TextUtils.isEmpty(dateString)) {
				// Swaps the first "T" separator between date and time for a space before handing
				// the text to the UTC parser; a ParseException propagates up to getActionResponse.
				dateString = dateString.replaceFirst("T", " ");
				date = DateAndTimeFormater.parseToDateFromUTC(dateString);
			} else {
				date = null;
			}
			return date;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("MessageInfoResponse{");
			sb.append("sent=").append(sent);
			sb.append(", confirmed=").append(confirmed);
			sb.append(", read=").append(read);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Read times stay hidden unless read receipts are enabled in the app settings.
	 */
	public boolean isReadShowAllowed() {
		return VippieApplication.getSettings().isReadReceiptsEnabled();
	}
}
