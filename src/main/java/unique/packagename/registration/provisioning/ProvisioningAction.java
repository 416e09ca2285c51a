/*
 * Describes a single HTTP GET that fetches account data for a provisioning code and applies the
 * reply. The URL embeds the code, the headers carry device and OS details, and no request body is
 * sent. getActionResponse parses the JSON reply and stores the login, password and web API URL in
 * settings. It also sets the profile login, resets the server provider and returns username and
 * password as an OK result. Any JSON error becomes AUTH_FAIL.
 */
package unique.packagename.registration.provisioning;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.VersionManager;

public class ProvisioningAction implements IHttpAction {
	private static final String TAG = ProvisioningAction.class.getSimpleName();
	private String provisioning;

	public ProvisioningAction(String provisioning) {
		this.provisioning = provisioning;
	}

	@Override
	public String getUrl() {
		// Example: code "ABC123" gives "/ps/get//ABC123.xml"; the code is inserted as given.
		return String.format("/ps/get//%s.xml", provisioning);
	}

	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> responseHeaders) {
		HttpActionResponse result;
		try {
			JSONObject root = new JSONObject(responseBody);
			JSONObject account = root.getJSONObject("account");
			// optString yields "" when "emcd" is missing, so an empty URL is stored. A missing
			// username or password makes getString throw, which ends in AUTH_FAIL with nothing
			// saved.
			String webApiUrl = account.optString("emcd");
			String username = account.getString("username");
			String pass = account.getString("password");
			
			SettingsEditor editor = VippieApplication.getSettings().getEditor();
			editor.setSetting("settings_key_user_name", username);
			editor.setSetting("settings_key_password", pass);
			editor.setSetting("web_server_url", webApiUrl);
			editor.commit();
			MyProfileProvider.getProfile().edit().setLogin(username).commit();
			// Reset after the new web server URL is committed.
			VippieApplication.getWAServersProvider().reset();
			// Order matters: index 0 is the username and index 1 the password, as
			// ProvisioningFragment reads them.
			result = new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{username, pass});
		} catch (JSONException e) {
			Log.e(TAG, "", e);
			result = new HttpActionResponse(HttpActionResponse.Status.AUTH_FAIL, "Provisioning failed", e);
		}
		return result;
	}

	@Override
	public StringEntity getRequestBody() {
		// GET request, so there is no body.
		return null;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.GET;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Vs-Device-Uuid", DeviceId.getDeviceIdSipInstanceLikeFormat());
		headers.put("Vs-Device-Model", VersionManager.getModel());
		headers.put("Vs-Device-Name", VersionManager.getManufacturer());
		headers.put("Vs-Os-Family", "Android");
		headers.put("Vs-Os-Version", VersionManager.getPlatformVersion());
		headers.put("Vs-Os-Locale", "");
		return headers;
	}
}
