/*
 * Hosts the starred-messages list. It reads the all-threads flag and the contact number from the
 * launching intent, then passes them, together with the chat type extra, to a new
 * StarredMessagesFragment.
 */
package unique.packagename.features.starredmessages;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class StarredMessagesActivity extends InnerActivity {

	public static final String ALL_THREAD_EXTRA = "all";
	public static final String SET_CONTACT_NUMBER = "number";
	public static final String SET_CHAT_TYPE = "chattype";
	
	private String mNumber;
	
	private boolean allThreadFlag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate, so the fields are already set if the base class
		// asks for the fragment during its own onCreate.
		allThreadFlag = getIntent().getBooleanExtra(ALL_THREAD_EXTRA, false);
		mNumber = getIntent().getStringExtra(SET_CONTACT_NUMBER);
		super.onCreate(savedInstanceState);	
	}
	
	@Override
	public Fragment getFragment() {
		return StarredMessagesFragment.newInstance(mNumber, allThreadFlag, (PolicyOptionsChatFragment.ChatType) getIntent().getExtras().get(SET_CHAT_TYPE));
	}

	@Override
	public String getName() {
		return getString(R.string.contact_info_starred_messages);
	}

}
