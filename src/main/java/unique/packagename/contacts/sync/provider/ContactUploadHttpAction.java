/*
 * Builds the form POST that uploads phone book contacts and reads the server's reply.
 * getRequestBody takes the user name and password from the application settings and adds the
 * contacts serialised by getContactInJSon, together with the method string given to the
 * constructor and the fixed response type. getContactInJSon keeps only phone keys that pass
 * isProperDigitOnlyNumber, which checks that the key is all digits and has an allowed length.
 * getActionResponse turns the reply text into an OK or FAIL result.
 */
package unique.packagename.contacts.sync.provider;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Uploads phone book contacts as JSON. The response is either a result string or a short error code.
 */
class ContactUploadHttpAction implements IHttpAction {

	public static final String TAG = ContactUploadHttpAction.class.getSimpleName();

	private String method;
	private List<PhoneBookContact> contacts;
	private static final String URL_SUFIX = "/contacts.ashx";
	public static final String RESPONSE_TYPE = "http";
    /**
     * The length bounds are read by isNumberProperLength.
     */
    public static int MAX_NUMBER_LENGTH = 15; // with digits ONLY
    public static Long MAX_NUMBER_AS_LONG = 999999999999999L; // (i.e. 15 digits)
    public static int MIN_NUMBER_LENGTH = 7; // with digits ONLY
    public static Long MIN_NUMBER_AS_LONG= 999999L;

	/**
	 * The method string is sent unchanged as the "sm" form field.
	 */
	ContactUploadHttpAction(String method, List<PhoneBookContact> contacts) {
		this.method = method;
		this.contacts = contacts;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(ContactUploadHttpAction.URL_SUFIX);
	}

	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
		HttpActionResponse response;
		// A body of three characters or fewer must be an integer code, so "-1" gives FAIL with -1,
		// while "abc" or an empty body cannot be parsed and gives FAIL with 999.
		if (responseBody.length() > 3) { // anything longer than an error code is a result
			response = new HttpActionResponse(HttpActionResponse.Status.OK, responseBody);
		} else {
			try {
				int err = Integer.parseInt(responseBody);
				response = new HttpActionResponse(HttpActionResponse.Status.FAIL, err);
			} catch (NumberFormatException e) {
				response = new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
			}
		}
		return response;
	}

	@Override
	public StringEntity getRequestBody() {
		// This stays null if UTF-8 form encoding throws, and the caller then gets null.
		StringEntity requestStringEntity = null;
		try {
			Settings settings = VippieApplication.getSettings();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
			nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
			// getContactInJSon returns "[]" rather than null, so this field is always present.
			nameValuePairs.add(new BasicNameValuePair("cl", getContactInJSon()));
			nameValuePairs.add(new BasicNameValuePair("sm", method));
			nameValuePairs.add(new BasicNameValuePair("rp", RESPONSE_TYPE));
			requestStringEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "", e);
		}
		return requestStringEntity;
	}

	/**
	 * Returns "[]" when the list is null or empty, or when a JSONException stops the build. One
	 * contact gives output such as
	 * [{"id":5,"name":"Ann","numbers":[{"number":48123456789,"mark":1,"os":"and"}]}].
	 */
	private String getContactInJSon() {
		if (contacts != null && !contacts.isEmpty()) {
			JSONArray contactsArray;
			try {
				contactsArray = new JSONArray();
				for (PhoneBookContact cont : contacts) {
					JSONObject contactObj = new JSONObject();
					contactObj.put("id", cont.getContactId());
					contactObj.put("name", cont.getDisplayName());

					JSONArray phonesArray = new JSONArray();
					for (Map.Entry<String, PhoneBookContact.PhoneIds> phone : cont.getPhonesMap().entrySet()) {
						PhoneBookContact.PhoneIds phoneIds = phone.getValue();
						// Phones whose foreign id is -1 or lower are left out. A contact can end
						// up with an empty "numbers" array but is still sent.
						if (phoneIds.getForeignId() > -1L) {
                            // The digit and length check runs first, so Long.parseLong cannot
                            // throw here and 15 digits always fit in a long. Leading zeros are
                            // lost, for example "012345678" is sent as 12345678.
                            if(isProperDigitOnlyNumber(phone.getKey())) {
                                JSONObject phoneObj = new JSONObject();
                                phoneObj.put("number", Long.parseLong(phone.getKey()));
                                // mark is 0 while the phone has no id of ours (-1), and 1 once it
                                // has one.
                                if (phoneIds.getOurId() == -1L) { // yet
                                    phoneObj.put("mark", 0);
                                } else {
                                    phoneObj.put("mark", 1);
                                }
                                phoneObj.put("os", "and");
                                phonesArray.put(phoneObj);
                            }
						}
					}
					contactObj.put("numbers", phonesArray);

					contactsArray.put(contactObj);
				}
				return contactsArray.toString();
			} catch (JSONException e) {
				Log.e(TAG, "", e);
			}
		}
		return new JSONArray().toString();
	}

    private boolean isProperDigitOnlyNumber(String number) {
        return (containsOnlyDigits(number) && isNumberProperLength(number));
    }
	private boolean containsOnlyDigits(String number) {
        boolean containsOnlyDigits  = false;
        // matches needs the whole string to be digits, so "+48123456789", "123 456" and "" all
        // fail.
        if (number.matches("[0-9]+")) {
            containsOnlyDigits = true;
        }
        else {
            return containsOnlyDigits;
        }
        return containsOnlyDigits;
    }
    private boolean isNumberProperLength(String number) {
        boolean isNumberProperLength = false;
        // Both bounds are inclusive, so 7 to 15 digits pass.
        if(number.length() >= ContactUploadHttpAction.MIN_NUMBER_LENGTH &&
                number.length() <= ContactUploadHttpAction.MAX_NUMBER_LENGTH) {
            isNumberProperLength = true;
        } else {
            return isNumberProperLength;
        }
        return isNumberProperLength;
    }
	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		// The context argument is not used, and the credentials come from a fixed literal, not
		// from the settings.
		headers.put("Authorization", "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP));
		return headers;
	}
}
