/*
 * Describes the HTTP request that fetches the user's profile. It POSTs a form-encoded login and
 * password, with a fixed Basic authorization header, to the profile path on the servers provider.
 * The server's JSON reply, with short field keys, is copied into the stored profile through
 * MyProfileEditor with a plain commit, so no broadcast or upload follows. The result is OK after
 * the write, or FAIL when the JSON cannot be read.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class MyProfileHttpAction implements IHttpAction {

	private static final String TAG = MyProfileHttpAction.class.getSimpleName();
	/**
	 * When sipLogin is empty, getRequestBody ignores both fields and uses the account settings
	 * instead.
	 */
	final String sipLogin;
	final String sipPassword;

	public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";
	public static final String BIRTHDAY_NONE = "1900-01-01";
	private final static String ProfileRequestLink = "/profile.ashx";

	private static final String LAST_NAME = "ln";
	private static final String FIRST_NAME = "fn";
	private static final String EMAIL = "em";
	private static final String PHONE_NUMBER = "pn";
	private static final String COUNTRY = "co";
	private static final String COUNTRY_CODE = "cc";
	private static final String CITY = "ci";
	private static final String BIRTHDAY = "bd";
	private static final String USERNAME = "un";
	private static final String SHARE_PHONE = "sp";
	private static final String SEX = "sx";
	private static final String TIMEZONE = "tz";
	private static final String PASSWORD_SET = "un";

	public static final String SEX_MALE = "m";
	public static final String SEX_FEMALE = "f";
	public static final String SEX_NONE = "";

	/**
	 * The server sends 1 for a shared phone. Any other number, or a missing key (optInt gives 0),
	 * means not shared.
	 */
	private static final int PHONE_SHARE = 1;

	public MyProfileHttpAction(final String sipLogin, final String sipPassword) {
		this.sipLogin = sipLogin;
		this.sipPassword = sipPassword;
	}

	@Override
	public String getUrl() {
		// createUri joins this path onto the server address held by the provider.
		final String url = VippieApplication.getWAServersProvider().createUri(ProfileRequestLink);
		return url;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(final Context context) {
		final Map<String, String> headers = new HashMap<String, String>();
		final String auth = "API_USER:API_PASSWORD";
		// NO_WRAP keeps the Base64 text on one line, since a header value cannot contain a line
		// break.
		final String encodedAuth = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
		headers.put("Authorization", "Basic " + encodedAuth);
		return headers;
	}

	@Override
	public StringEntity getRequestBody() {
		// The initial capacity of 2 matches the two pairs, "l" and "p", added below.
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// Fall back to the stored account credentials when no login was given
		if (TextUtils.isEmpty(sipLogin)) {
			Settings settings = VippieApplication.getSettings();
			nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
			nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
		} else {
			nameValuePairs.add(new BasicNameValuePair("l", sipLogin));
			nameValuePairs.add(new BasicNameValuePair("p", sipPassword));
		}
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is unsupported, the error is logged and a null body is returned.
			Log.e(TAG, "Cannot create Entity", e);
		}
		return entity;
	}

	@Override
	public HttpActionResponse getActionResponse(final String response, final Map<String, String> headers) {
		HttpActionResponse actionResponse = null;
		try {
			final JSONObject json = new JSONObject(response);

			// optString returns "" for a missing key, so fields absent from the reply overwrite
			// stored values with empty strings; a missing timezone likewise becomes 0.
			final String first = json.optString(FIRST_NAME);
			final String last = json.optString(LAST_NAME);
			final String email = json.optString(EMAIL);
			final String country = json.optString(COUNTRY);
			final String countryCode = json.optString(COUNTRY_CODE);
			final String city = json.optString(CITY);
			final String sex = json.optString(SEX);

			final int timeZone = json.optInt(TIMEZONE);

			Date birthday = null;

			try{
				// getString throws JSONException when "bd" is missing, which goes to the outer
				// catch. Since the editor is not yet created, nothing is saved. A ParseException
				// only skips the birthday, so the stored one is kept.
				birthday = UserProfile.parseBirthday(json.getString(BIRTHDAY));
			} catch (ParseException e) {
				Log.w(TAG, "Cannot parse birthday");
			}

			final boolean sharePhone = PHONE_SHARE == json.optInt(SHARE_PHONE);
			final String number = json.optString(PHONE_NUMBER);

			final String userName = json.optString(USERNAME);

			// Every JSON read above happens before this editor is created, so a failed read never
			// leaves a half-written profile.
			final IMyProfileEditor profileEditor = MyProfileProvider.getProfile().edit();
			profileEditor.anyFetchFromServerDone(true);
			profileEditor.setFirstName(first);
			profileEditor.setLastName(last);
			profileEditor.setEmail(email);
			profileEditor.setPhone(number);
			// "co" is saved as the country ISO and "cc" as the prefix number.
			profileEditor.setCountryIso(country);
			profileEditor.setPrefixNr(countryCode);
			profileEditor.setCity(city);
			profileEditor.setTimeZone(timeZone);
			if (birthday != null) {
				profileEditor.setBirthDay(birthday);
			}
			profileEditor.setUserName(userName);
			profileEditor.setSharePhone(sharePhone);
			profileEditor.setSex(sex);
			profileEditor.commit();

			// OK is reported only after the profile has been committed.
			actionResponse = new HttpActionResponse(HttpActionResponse.Status.OK);
		} catch (final JSONException e) {
			Log.w(TAG, e);
			actionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, "Provisioning failed", e);
		}
		return actionResponse;
	}

}
