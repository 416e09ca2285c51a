/*
 * Hosts ContactBadgeFragment in a title-less activity laid out by details_dialog_activity.
 * newInstance puts the URI and the optional contact into the intent as parcelable extras, and
 * onCreate hands both to the fragment factory.
 */
package unique.packagename.contacts.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.R;

public class ContactBadgeFragmentActivity extends AppCompatActivity {

	private static final String EXTRA_URI = "EXTRA_URI";
	private static final String EXTRA_CONTACT = "EXTRA_CONTACT";

	public static Intent newInstance(Context context, SipFormattedUri sipFormattedUri, @Nullable Contact contact) {
		Intent intent = new Intent(context, ContactBadgeFragmentActivity.class);
		intent.putExtra(EXTRA_CONTACT, contact);
		intent.putExtra(EXTRA_URI, sipFormattedUri);
		return intent;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.details_dialog_activity);
		// A fragment is built on every onCreate. It is added only on first creation; after a
		// recreation the fragment manager restores the earlier one, and df is dropped.
		DialogFragment df = ContactBadgeFragment.newInstance((SipFormattedUri) getIntent().getParcelableExtra(EXTRA_URI), (Contact) getIntent().getParcelableExtra(EXTRA_CONTACT));
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.frame, df).commit();
		}
	}
}
