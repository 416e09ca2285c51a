/*
 * Blocking client for the profile endpoints of the server picked by
 * VippieApplication.getWAServersProvider(), plus a few helpers that write to local settings. Each
 * request builds a name-value list, usually starting with the login and password from Settings as
 * "l" and "p", and posts it through FastPostHttp to a path that createUri resolves. Reads
 * URL-decode the reply and parse it as JSON, giving null on failure. Writes parse the reply as an
 * integer status, giving 0 on failure. No mutable state is shared between calls apart from the
 * static birthday formatter.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.StringUtils;

@Deprecated
public class MyProfileManager {
	/**
	 * Paths are relative; createUri turns them into a full server URI on each call, so a change of
	 * server takes effect on the next request.
	 */
	private static final String UsernameSetLink = "/un.ashx";
	private static final String PersonalDataLink = "/pd.ashx";
	private static final int CODE_OK = 200;
	private static final int CODE_INVALID_PARAMETERS = 400;
	private static final int CODE_INVALID_HTTP_METHOD = 403;
	private static final int CODE_SERVER_ERROR = 405;
	private static final int CODE_LOGIN_OR_PASSWORD_INCORECT = 406;
	private static final int CODE_INVALID_HEADER = 407;
	private static final int CODE_USERNAME_USED = 408;
	private static final int CODE_EMAIL_USED = 409;
	private static final int CODE_INVALID_EMAIL_FORMAT = 410;
	private static final int CODE_INVALID_FILE_SIZE = 411;
	private static final int CODE_SERVER_INTERNAL_ERROR = 500;
	/**
	 * Endpoint shared by every profile read, whether it uses stored credentials, explicit
	 * credentials, or a number lookup.
	 */
	private static final String ProfileRequestLink = "/profile.ashx";
	/**
	 * Formats birthdays as dates with no time part, e.g. 5 March 1990 gives "1990-03-05".
	 */
	private static final SafeSimpleDateFormat BIRTHDAY_DATE_FORMAT = new SafeSimpleDateFormat("yyyy-MM-dd");

	@Deprecated
	public JSONObject getProfile() {
		JSONObject profile = null;
		try {
			String response = requestProfile();
			if (response != null) {
				response = URLDecoder.decode(response, "UTF-8");
				profile = new JSONObject(response);
			}
		}
		catch (JSONException e) {
			Log.e(e);
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
		}
		return profile;
	}
	
	/**
	 * Same decode-then-parse path as getProfile(), but authenticates with the given SIP
	 * credentials instead of the ones stored in Settings.
	 */
	public JSONObject getProfile(String sipLogin, String sipPassword) {
		JSONObject profile = null;
		try {
			String response = requestProfile(sipLogin, sipPassword);
			if (response != null) {
				response = URLDecoder.decode(response, "UTF-8");
				profile = new JSONObject(response);
			}
		}
		catch (JSONException e) {
			Log.e(e);
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
		}
		return profile;
	}

	/**
	 * Looks up the profile for the given number; a null or empty number falls back to the caller's
	 * own profile request.
	 */
	public JSONObject getProfileByNumber(String number) {
		JSONObject resultProfile = null;
		try {
			String profile = requestProfileByNumber(number);
			if (profile != null) {
				profile = URLDecoder.decode(profile, "UTF-8");
				resultProfile = new JSONObject(profile);
			}
		} catch (JSONException e) {
			Log.e(e);
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
		}
		return resultProfile;
	}

	/**
	 * "cl" is added only for a non-empty number, so with null or "" the request matches
	 * requestProfile(). Returns null if the post throws.
	 */
	public static String requestProfileByNumber(String number) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		Settings settings = VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
		if (!TextUtils.isEmpty(number))
			nameValuePairs.add(new BasicNameValuePair("cl", number));

		String response = null;
		FastPostHttp httpPoster = new FastPostHttp();
		try {
			response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider()
					.createUri(ProfileRequestLink));
			Log.d("MyProfileManager response from Request profile: " + response);
		} catch (Exception e) {
			Log.e(e);
		}
		return response;
	}

	/**
	 * The reply must be a plain integer. A non-numeric or null reply, or any thrown exception,
	 * leaves the result at 0, so 0 means "no usable status" rather than a server code such as 200.
	 */
	public int setProfile(String firstName, String lastName, String email) {
		int response = 0;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		Settings settings = VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
		nameValuePairs.add(new BasicNameValuePair("fn", firstName));
		nameValuePairs.add(new BasicNameValuePair("ln", lastName));
		nameValuePairs.add(new BasicNameValuePair("em", email));

		FastPostHttp httpPoster = new FastPostHttp();
		try {
			response = Integer.parseInt(httpPoster.request(nameValuePairs,
					VippieApplication.getWAServersProvider().createUri(PersonalDataLink)));
			Log.d("response from setProfile: " + response);
		} catch (Exception e) {
			Log.e(e);
		}
		return response;
	}

	/**
	 * Posts the whole profile to the same endpoint as the three-field overload. Every text field
	 * except "co" goes through handleValue, so an empty country ISO is sent as it is and not as
	 * "NULL".
	 */
	public int setProfile(Context context, IMyProfile userProfile) {
		int response = 0;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
		Settings settings = VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
		nameValuePairs.add(new BasicNameValuePair("fn", handleValue(userProfile.getFirstName())));
		nameValuePairs.add(new BasicNameValuePair("ln", handleValue(userProfile.getLastName())));
		nameValuePairs.add(new BasicNameValuePair("em", handleValue(userProfile.getEmail())));
		nameValuePairs.add(new BasicNameValuePair("co", userProfile.getCountryIso()));
		nameValuePairs.add(new BasicNameValuePair("ci", handleValue(userProfile.getCity())));
		nameValuePairs.add(new BasicNameValuePair("sx", handleValue(userProfile.getSex())));
		nameValuePairs.add(new BasicNameValuePair("tz", handleValue(String.valueOf(userProfile.getTimeZone()))));
		
		// A birthday string of "1900-01-01" counts as unset and is sent as "NULL". Any other value
		// is reformatted from getBirthday() as yyyy-MM-dd.
		if (!userProfile.getBirthdayString(context).equals("1900-01-01")) {
			String date = BIRTHDAY_DATE_FORMAT.format(userProfile.getBirthday());
			nameValuePairs.add(new BasicNameValuePair("bd", date));
		} else {
			nameValuePairs.add(new BasicNameValuePair("bd", "NULL"));
		}
		nameValuePairs.add(new BasicNameValuePair("sp", prepareSharePhoneState(userProfile)));
		// skip login and password
		Log.d("MyProfileManager setProfile: " + nameValuePairs.subList(2, nameValuePairs.size()).toString());
		FastPostHttp httpPoster = new FastPostHttp();
		try {
			response = Integer.parseInt(httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider()
					.createUri(PersonalDataLink)));
			Log.d("response from setProfile from userProfile: " + response);
		} catch (Exception e) {
			Log.e(e);
		}
		return response;
	}

	/**
	 * Maps null or empty to the literal "NULL" so the server receives an explicit marker; "Paris"
	 * stays "Paris".
	 */
	private String handleValue(String value) {
		if (StringUtils.isNullOrEmpty(value)) {
			return "NULL";
		}
		return value;
	}

	/**
	 * Sends the share flag as the numeric value of UserProfile.PHONE_SHARE or PHONE_HIDE.
	 */
	private String prepareSharePhoneState(IMyProfile userProfile) {
		return userProfile.getSharePhone() ? String.valueOf(UserProfile.PHONE_SHARE) : String
				.valueOf(UserProfile.PHONE_HIDE);
	}

	/**
	 * Writes through the shared profile from MyProfileProvider, which is created lazily on first
	 * use. commit() is needed for the change to be applied.
	 */
	public void saveEmailIntoSettings(Context context, String email) {
		MyProfileProvider.getProfile().edit().setEmail(email).commit();
	}

	/**
	 * Reads from the same shared profile instance that saveEmailIntoSettings writes to.
	 */
	public String getEmailFromSettings(Context context) {
		return MyProfileProvider.getProfile().getEmail();
	}

	/**
	 * Stores the number under the registration username key and commits it in one step.
	 */
	public void savePhoneNumberIntoSettings(String phoneNumber) {
		SettingsEditor setEditor = VippieApplication.getSettings().getEditor();
		setEditor.get("settings_key_registration_username").setValue(phoneNumber);
		setEditor.commit();
	}

	/**
	 * Sends only the email along with the credentials and uses the same status parsing as
	 * setProfile: 0 on any failure.
	 */
	public int setEmail(String email) {
		int response = 0;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		Settings settings = VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
		nameValuePairs.add(new BasicNameValuePair("em", email));

		FastPostHttp httpPoster = new FastPostHttp();
		try {
			response = Integer.parseInt(httpPoster.request(nameValuePairs,
					VippieApplication.getWAServersProvider().createUri(PersonalDataLink)));
			Log.d("response from setProfile: " + response);
		} catch (Exception e) {
			Log.e(e);
		}
		return response;
	}

	/**
	 * Static read with the credentials stored in Settings; returns the raw, still URL-encoded
	 * reply, or null if the post throws.
	 */
	public static String requestProfile() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		Settings settings = VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));

		String response = null;
		FastPostHttp httpPoster = new FastPostHttp();
		try {
			response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider()
					.createUri(ProfileRequestLink));
			Log.d("response from Request profile: " + response);
		} catch (Exception e) {
			Log.e(e);
		}
		return response;
	}

	/**
	 * Called only by getProfile(String, String); returns the raw reply, or null if the post
	 * throws.
	 */
	private String requestProfile(String sipLogin, String sipPassword) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("l", sipLogin));
		nameValuePairs.add(new BasicNameValuePair("p", sipPassword));
		

		String response = null;
		FastPostHttp httpPoster = new FastPostHttp();
		try {
			response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider()
					.createUri(ProfileRequestLink));
			Log.d("response from Request profile: " + response);
		} catch (Exception e) {
			Log.e(e);
		}
		return response;
	}

	/**
	 * Unlike the other requests, this has no try block, so anything thrown by createUri or the
	 * post reaches the caller. The raw reply string is returned unparsed.
	 */
	public String setUsername(String username) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		Settings settings = VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
		nameValuePairs.add(new BasicNameValuePair("un", username));
		
		FastPostHttp httpPoster = new FastPostHttp();
		String response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(UsernameSetLink));

		Log.d("response from set User profile: " + response);

		return response;
	}

	private void HandleError(String errorCode) {
		int code = 0;
		try {
			code = Integer.parseInt(errorCode);
		} catch (Exception e) {
		}
		switch (code) {
		case CODE_OK:
			break;
		case CODE_INVALID_PARAMETERS:
			break;
		case CODE_INVALID_HTTP_METHOD:
			break;
		case CODE_SERVER_ERROR:
			break;
		case CODE_LOGIN_OR_PASSWORD_INCORECT:
			break;
		case CODE_INVALID_HEADER:
			break;
		case CODE_USERNAME_USED:
			break;
		case CODE_EMAIL_USED:
			break;
		case CODE_INVALID_EMAIL_FORMAT:
			break;
		case CODE_INVALID_FILE_SIZE:
			break;
		case CODE_SERVER_INTERNAL_ERROR:
			break;

		default:
			break;
		}
	}

	/**
	 * The avatar is looked up by the user name currently stored in Settings.
	 */
	public static Bitmap loadMyAvatarImageBitmap() {
		Settings settings = VippieApplication.getSettings();
		return AvatarManager.loadAvatarImageBitmap(settings.getUserName());
	}
}
