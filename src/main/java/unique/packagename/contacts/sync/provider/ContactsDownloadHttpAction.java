/*
 * Downloads the user's groups and the contacts in them, and turns the JSON reply into a Data
 * holder. getActionResponse reads a top-level array of groups. It passes one shared set to
 * parseGroup for every group, so a contact that appears in several groups is stored once and
 * collects all their group ids. parseContact builds each contact from its login and any serialised
 * phone list. The request has no body; the Basic auth header is built from the stored user name
 * and password.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.contacts.ContactForSync;
import com.jalvatra.contacts.Phone;
import com.jalvatra.settings.Settings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.groups.Group;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VersionManager;

public class ContactsDownloadHttpAction implements IHttpAction {

	public static final String TAG = ContactsDownloadHttpAction.class.getSimpleName();
	public static final String URL_SUFIX = "/cs.ashx";

	private Context mContext;

	public ContactsDownloadHttpAction(Context context) {
		this.mContext = context;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(ContactsDownloadHttpAction.URL_SUFIX);
	}

	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
		HttpActionResponse response;
		try {
			JSONArray jGroups = new JSONArray(responseBody);
			List<Group> groups = new ArrayList<Group>();
			Set<ContactForSync> contacts = new HashSet<ContactForSync>();
			for (int i = 0; i < jGroups.length(); i++) {
				JSONObject jGroup = jGroups.getJSONObject(i);
				groups.add(parseGroup(jGroup, contacts));
			}
			Data data = new Data();
			data.groups = groups;
			data.contacts = contacts;
			// The hash is taken over the exact response text, so any change in bytes, even
			// whitespace, gives a different value.
			data.md5 = StringUtils.md5(responseBody);
			response = new HttpActionResponse(HttpActionResponse.Status.OK, data);
		} catch (JSONException e) {
			Log.w(TAG, e);
			// Any JSONException thrown here or from parseGroup or parseContact fails the whole
			// download, including a malformed "pn" value.
			response = new HttpActionResponse(HttpActionResponse.Status.FAIL, "ContactsDownloadHttpAction Parsing contacts failed", e);
		}
		return response;
	}

	private Group parseGroup(JSONObject jGroup, Set<ContactForSync> contactsSet) throws JSONException {
		Account account = Authenticator.getAccount(mContext);
		// optInt and optString give 0 and "" for missing keys, so a group with no "pid" gets
		// parent 0.
		int groupId = jGroup.optInt("bid");
		int parentId = jGroup.optInt("pid");
		String groupName = jGroup.optString("brn");
		Group group = new Group(groupId, parentId, groupName);
		JSONArray contacts = jGroup.optJSONArray("pro");
		if (contacts != null) {
			for (int i = 0; i < contacts.length(); i++) {
				JSONObject jContact = contacts.optJSONObject(i);
				ContactForSync contact = parseContact(jContact);
				// A group is marked default when it holds a contact whose login equals the device
				// account name.
				if (contact.getLogin().equals(account.name)) {
					group.setDefault(true);
				}
				// contains uses ContactForSync equality, and the scan then finds the stored
				// instance so the ids add up there. For example, a contact listed in groups 3 and
				// 7 ends with both ids on the first instance, and the second parsed copy is
				// dropped.
				if (contactsSet.contains(contact)) {
					// the contact is already known, add this group to the stored instance
					for (ContactForSync c : contactsSet) {
						if (c.equals(contact)) {
							c.addGroupId(groupId);
							break;
						}
					}
				} else {
					contact.addGroupId(groupId);
					contactsSet.add(contact);
				}
			}
		}
		return group;
	}

	private ContactForSync parseContact(JSONObject jContact) throws JSONException {
		String login = jContact.optString("lg");
		String firstN = jContact.optString("fn");
		String lastN = jContact.optString("ln");
		String email = jContact.optString("em");
		String countryIso = jContact.optString("co");
		String city = jContact.optString("ci");
		jContact.optString("cc");
		// Only the exact string "1" counts as an existing avatar.
		boolean avatarExist = jContact.optString("fe").equals("1");

		ContactForSync contact = new ContactForSync();
		contact.setLogin(login);
		contact.setFirstName(firstN);
		contact.setLastName(lastN);
		contact.setEmail(email);
		contact.setCountyIso(countryIso);
		contact.setCity(city);
		contact.setAvatarExist(avatarExist);
		if (!TextUtils.isEmpty(jContact.optString("ts"))) {
			try {
				// If parsing fails, the timestamp is left unset and only a warning is logged.
				contact.setAvatarTimestamp(VersionManager.SDF_UTC.parse(jContact.optString("ts")).getTime());
			} catch (ParseException e) {
				Log.w(TAG, "ContactsDownloadHttpAction could not parse date", e);
			}
		}
		// add this contact - WA user
		contact.addPhone(new Phone(login, login, 0, null, false));

		// add native phones
		String phoneSerialised = jContact.optString("pn");
		if (!"".equals(phoneSerialised)) {
			// "pn" may be a JSON array string such as ["48123","48456"], where each element is
			// added with a "+" prefix. A bare value such as 48123 parses to a number, not an
			// array, so the raw text is used as "+48123".
			Object obj = new JSONTokener(phoneSerialised).nextValue();
			if (obj instanceof JSONArray) {
				JSONArray array = (JSONArray) obj;
				for (int i = 0; i < array.length(); i++) {
					contact.addPhone(Phone.newNativePhone("+" + array.getString(i), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
				}
			} else {
				contact.addPhone(Phone.newNativePhone("+" + phoneSerialised, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
			}
		}
		return contact;
	}

	@Override
	public StringEntity getRequestBody() {
		// The download is a POST with no body; the server identifies the user from the headers
		// alone.
		return null;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		Settings settings = VippieApplication.getSettings();
		// The user name and password are joined with a colon and then Base64 encoded without line
		// wraps, as Basic auth expects.
		String auth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
		headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
		return headers;
	}

	/**
	 * Filled only by getActionResponse. The fields are package-private, so code outside this
	 * package cannot read them.
	 */
	public class Data {
		List<Group> groups;
		Set<ContactForSync> contacts;
		String md5;
	}
}
