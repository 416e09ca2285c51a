/*
 * Hosts GroupChatBadgeFragment in an activity without a title bar. It takes the group id from the
 * launching intent and adds the fragment to the frame container.
 */
package unique.packagename.contacts.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import unique.packagename.R;

public class GroupChatBadgeFragmentActivity extends AppCompatActivity {
	/**
	 * The value differs from the fragment's own argument key. The id is handed on through
	 * GroupChatBadgeFragment.newInstance, so the two keys never have to match.
	 */
	public static final String EXTRA_GROUP_ID = "extra_address";

	public static Intent newInstance(Context context, @NonNull String groupID) {
		Intent intent = new Intent(context, GroupChatBadgeFragmentActivity.class);
		intent.putExtra(EXTRA_GROUP_ID, groupID);
		return intent;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.details_dialog_activity);

		String groupId = getIntent().getStringExtra(EXTRA_GROUP_ID);

		DialogFragment dialog = GroupChatBadgeFragment.newInstance(groupId);

		// The fragment is added only on first creation; after re-creation the fragment manager
		// restores the earlier one, and the instance built above goes unused.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.frame, dialog).commit();
		}
	}

}
