/*
 * Upload action that posts the shared profile as a UTF-8 form to the personal-data endpoint. It
 * reads credentials from Settings and fields from MyProfileProvider.getProfile() when the body is
 * built. A reply body of exactly "200" maps to OK, and any other body maps to FAIL, with the body
 * as its message.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.StringUtils;

public class MyProfileUploadHttpAction extends MyProfileHttpAction {
	private static final String PersonalDataLink = "/pd.ashx";
	private static final String TAG = MyProfileUploadHttpAction.class.getSimpleName();
	private static final SafeSimpleDateFormat BIRTHDAY_DATE_FORMAT = new SafeSimpleDateFormat("yyyy-MM-dd");
    private final Context context;

	/**
	 * Passes null credentials to the parent; the body takes the login and password from Settings
	 * instead.
	 */
	public MyProfileUploadHttpAction(Context context) {
		super(null,null);
        this.context = context;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(PersonalDataLink);
	}

	@Override
	public StringEntity getRequestBody() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
		Settings settings = VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
		// The profile is read when the body is built, so edits made before this call are included.
		IMyProfile userProfile = MyProfileProvider.getProfile();
		nameValuePairs.add(new BasicNameValuePair("fn", handleValue(userProfile.getFirstName())));
		nameValuePairs.add(new BasicNameValuePair("ln", handleValue(userProfile.getLastName())));
		nameValuePairs.add(new BasicNameValuePair("em", handleValue(userProfile.getEmail())));
		nameValuePairs.add(new BasicNameValuePair("co", userProfile.getCountryIso()));
		nameValuePairs.add(new BasicNameValuePair("ci", handleValue(userProfile.getCity())));
		nameValuePairs.add(new BasicNameValuePair("sx", handleValue(userProfile.getSex())));
        nameValuePairs.add(new BasicNameValuePair("tz", handleValue(String.valueOf(userProfile.getTimeZone()))));
		
		// "1900-01-01" is the unset marker, sent as "NULL"; otherwise getBirthday() is formatted
		// as yyyy-MM-dd.
		if (!userProfile.getBirthdayString(context).equals("1900-01-01")) {
			String date = BIRTHDAY_DATE_FORMAT.format(userProfile.getBirthday());
			nameValuePairs.add(new BasicNameValuePair("bd", date));
		} else {
			nameValuePairs.add(new BasicNameValuePair("bd", "NULL"));
		}
		nameValuePairs.add(new BasicNameValuePair("sp", prepareSharePhoneState(userProfile)));

        UrlEncodedFormEntity entity;

        try {
            entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 cannot be used, a null body is returned and the error is logged.
            entity = null;
            Log.e(TAG, "Cannot create Entity", e);
        }

        return entity;
	}
	
	private String handleValue(String value) {
		if (StringUtils.isNullOrEmpty(value)) {
			return "NULL";
		}
		return value;
	}
	
	private String prepareSharePhoneState(IMyProfile userProfile) {
		return userProfile.getSharePhone() ? String.valueOf(UserProfile.PHONE_SHARE) : String.valueOf(UserProfile.PHONE_HIDE);
	}

    @Override
    public HttpActionResponse getActionResponse(String responseBody, Map<String, String> responseHeaders) {
        // The comparison is exact: "200 " or a null body counts as FAIL.
        return "200".equals(responseBody) ? new HttpActionResponse(HttpActionResponse.Status.OK, null) : new HttpActionResponse(HttpActionResponse.Status.FAIL, responseBody);
    }
}
