/*
 * Reads and writes a user's voicemail mode and notification email by POSTing form pairs to the
 * "/vm.ashx" path of the server uri from the application's server provider. Each request carries
 * the stored user name and password as "l" and "p", and a write also adds "vm" and "em". An empty
 * email is sent as "NULL", and a "NULL" that comes back is turned into an empty string again.
 */
package unique.packagename.features.voicemail;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.AndroidSettings;

public class Voicemail {
	/**
	 * Values for Settings.mode.
	 */
	public static final String VOICEMAIL_VIDEO = "1";
	public static final String VOICEMAIL_AUDIO = "0";
	public static final String VOICEMAIL_DISABLED = "-1";
	
	public static final String VOICEMAIL_VS_METHOD = "/vm.ashx";
	public static final String VOICEMAIL_EMAIL_NONE = "NULL";

	public static final String VOICEMAIL_MODE_PART = "vm";
	public static final String VOICEMAIL_EMAIL_PART = "em";
	
	public static class Settings {
		public String email;
		public String mode;
		
		@Override
		public boolean equals(Object o) {
			// Compares mode and email with String.equals, so the argument's fields must be
			// non-null.
			return (o instanceof Settings) && (o == this || (((Settings)o).mode.equals(mode) && ((Settings)o).email.equals(email)));
		}
		
		@Override
		public String toString() {
			return String.format("mode(%s) email(%s)",mode,email);
		}
	}

	public static boolean sendVoicemailSettings(Settings voicemailSettings) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		
		AndroidSettings settings = VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
		nameValuePairs.add(new BasicNameValuePair(VOICEMAIL_MODE_PART,voicemailSettings.mode));
		
		String email = voicemailSettings.email;
		// email must be non-null here. An empty email is sent as the "NULL" marker.
		if(email.equals("")){
			nameValuePairs.add(new BasicNameValuePair(VOICEMAIL_EMAIL_PART,VOICEMAIL_EMAIL_NONE));
		}else{
			nameValuePairs.add(new BasicNameValuePair(VOICEMAIL_EMAIL_PART,email));
		}

		FastPostHttp httpPoster = new FastPostHttp();
        try {
			String response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(VOICEMAIL_VS_METHOD));
			// Only a response body of exactly "200" counts as success. A null body or any other
			// text returns false, and an exception is logged and also returns false.
			return "200".equals(response);
		} catch (Exception e) {
			Log.e("Error setting voicemail attachmend send email ",e);
	    }
		return false;
	}
	
	public static String requestVoicemailSettings() {
		String result = null;
		
		AndroidSettings settings = VippieApplication.getSettings();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
		

        FastPostHttp httpPoster = new FastPostHttp();
        try {
			// With no "vm" or "em" pairs the request only reads. The raw body goes to the caller,
			// or null if an exception was thrown.
			result = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(VOICEMAIL_VS_METHOD));
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return result;
	}
	
	/**
	 * Retrieve voicemail settings from the wa server
	 * 
	 * @return Voicemail.Settings or null on error
	 */
	public static Settings retrieveVoicemailSettings() {
	
		Settings settings = null;
		String response = requestVoicemailSettings();
		Log.v("Voicemail response: "+response);
		if (response != null) {
			try{
				// Example: {"em":"NULL","vm":"1"} yields email "" and mode "1". Invalid JSON or a
				// missing key throws, and the method returns null.
				JSONObject json = new JSONObject(response);
				
				settings = new Settings();
				
				String email = json.getString(VOICEMAIL_EMAIL_PART);
				if(VOICEMAIL_EMAIL_NONE.equals(email)) {
					email = "";
				}
				settings.email = email;
				settings.mode = json.getString(VOICEMAIL_MODE_PART);
				
			} catch (Exception e) {
				Log.e("MainVoicemailActivity: problem parsing response", e);
				settings = null;
			}
		}
		
		return settings;
	}
	
	protected String Email(Settings vms)
	{
		// Returns "" for null settings, a null email or the "NULL" marker; otherwise it returns
		// the stored email.
		String vme = "";
		if(vms!=null)
		{
			vme = vms.email;	
			if(vme == null || VOICEMAIL_EMAIL_NONE.equals(vme)) {
				vme = "";
			}
		}
		return vme;
	}
}
