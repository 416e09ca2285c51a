/*
 * Shows details for either an address-book contact or a search result. The two newInstance
 * factories build its launch intent, one carrying the contact's lookup key and id, the other a
 * parcelable FoundUser, and getFragment picks the fragment according to which extra is present.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.jalvatra.contacts.Contact;

import unique.packagename.InnerActivity;
import unique.packagename.features.search.FoundUser;

public class ContactInfoActivity extends InnerActivity {

	private String name;

	/**
	 * Intent extra keys; of these, only the contact id, lookup key and found-user keys are set by
	 * the factories here.
	 */
	public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
	public static final String EXTRA_LOOKUP_KEY = "EXTRA_LOOKUP_KEY";
	public static final String EXTRA_FOUND_USER = "EXTRA_FOUND_USER";
	public static final String EXTRA_NOT_A_CONTACT_NUMBER = "EXTRA_NOT_A_CONTACT_NUMBER";
	public static final String EXTRA_FAVORITE_STATE = "extra_favorite_state";
	public static final String EXTRA_CALL_LOG_LOGIN = "extra_call_log_login";
	public static final String EXTRA_CALL_LOG_DISPLAYNAME = "extra_call_log_displayname";
	public static final String EXTRA_SHOW_VOICEMAIL = "extra_show_voicemail";
	public static final String EXTRA_CALL_LOG_IS_EXTERNAL = "extra_call_log_external";
	public static final String EXTRA_TIMESTAMP = "extra_timestamp";
	public static final String EXTRA_CONTACT_SIP_URI = "EXTRA_CONTACT_SIP_URI";

	public static Intent newInstance(Context context, Contact contact) {
		Intent intent = new Intent(context, ContactInfoActivity.class);
		intent.putExtra(EXTRA_LOOKUP_KEY, contact.getLookupKey());
		intent.putExtra(EXTRA_CONTACT_ID, contact.getId());
		return intent;
	}

	public static Intent newInstance(Context context, FoundUser foundUser) {
		Intent intent = new Intent(context, ContactInfoActivity.class);
		intent.putExtra(EXTRA_FOUND_USER, foundUser);
		return intent;
	}

	@Override
	public Fragment getFragment() {
		// A FoundUser extra takes precedence; without it, as with intents from the Contact
		// factory, the screen falls back to ContactInfoFragment.
		FoundUser foundUser = getIntent().getParcelableExtra(EXTRA_FOUND_USER);
		if (foundUser != null) {
			return FoundUserInfoFragment.newInstance(foundUser);
		} else {
			return new ContactInfoFragment();
		}
	}

}
