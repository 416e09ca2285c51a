/*
 * Hosts the details screen for one EventData passed in the launching Intent: newInstance builds
 * that Intent, onCreate reads it back, and getFragment hands the stored message to
 * EventDetailsFragment.
 */
package unique.packagename.messages.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.events.data.EventData;

public class EventDetailsActivity extends InnerActivity {

	private static final String EXTRA_MESSAGE = "message";

	private EventData message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so a getFragment call made from the base class's
		// onCreate sees the message instead of null.
		message = (EventData) getIntent().getParcelableExtra(EXTRA_MESSAGE);
		super.onCreate(savedInstanceState);
	}

	@Override
	public Fragment getFragment() {
		return EventDetailsFragment.newInstance(message);
	}

	@Override
	public String getName() {
		return getString(R.string.messages_menu_info_label);
	}

	public static Intent newInstance(Context context, @NonNull EventData message) {
		Intent intent = new Intent(context, EventDetailsActivity.class);
		intent.putExtra(EXTRA_MESSAGE, message);
		return intent;
	}	 
}
