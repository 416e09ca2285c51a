/*
 * Shows and edits one existing group chat held in mGroupChatData, with GroupChatInfoFragment as
 * the view. Each user action (subject, avatar, members, admins, leaving) becomes a
 * GroupChatNotificationEventData saved for processing. Changes come back two ways: a
 * ContentObserver on this group's notification URI refreshes the fragment by subtype, and a
 * broadcast receiver for SIP INFO messages applies JSON bodies carrying an action key. Both are
 * registered in onCreate only when the group loads and are released in onDestroy; mFragment being
 * non-null marks that case.
 */
package unique.packagename.messages.groupchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.dialog.PhotoChangeDialogFragmentBottom;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.dialog.GroupChatDialogProvider;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatInfoActivity extends InnerActivity implements GroupChatInfoFragment.IGroupChatInfoListener,
		PhotoChangeDialogFragmentBottom.OnPhotoActionChosen {

	private static final String TAG = "GroupChatInfoActivity";
	private static final String EXTRA_GC = "extra_gc";
	private static final String EXTRA_GC_ID = "extra_gc_id";
	private static final String JSON_ACTION = "action";
	/**
	 * Request code that ties the contact-picker result in onActivityResult to onAddMembers.
	 */
	private static final int REQUEST_PICK_CONTACTS_FOR_ADD = 1;
	private GroupChatInfoFragment mFragment;
	/**
	 * Shared by the callbacks, the receiver and the observer. Membership changes replace it with a
	 * fresh fetch rather than patching it.
	 */
	GroupChatThreadData mGroupChatData;
	private ContentObserver mNotificationObserver = new NotificationContentObserver(new Handler());
	private BroadcastReceiver mMediaStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The body is parsed as JSON. Bodies without an action key are ignored, and unparsable
			// ones are only logged.
			final SipUri uri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
			final String body = intent.getStringExtra("EXTRA_SIP_INFO_BODY");
			Log.d(TAG, "sipInfo callback uri=" + uri + " body=" + body);
			try {
				final JSONObject obj = new JSONObject(body);
				if (obj.has(JSON_ACTION)) {
					// The update to the shared data and the fragment rebind both run on the UI
					// thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mGroupChatData.updateViaSipInfo(obj);
							mFragment.setData(mGroupChatData);
						}
					});
				}
			} catch (JSONException e) {
				Log.w(TAG, "Cannot parse json media state changes");
			}
		}
	};

	/**
	 * Carries only the id, so onCreate must fetch the group from GroupEntityImpl.
	 */
	public static Intent newInstance(Context context, String groupChatId) {
		Intent intent = new Intent(context, GroupChatInfoActivity.class);
		intent.putExtra(EXTRA_GC_ID, groupChatId);
		return intent;
	}

	/**
	 * Carries both the parcel and the id. onCreate uses the parcel first, so the id is not looked
	 * up in that case.
	 */
	public static Intent newInstance(Context context, GroupChatThreadData groupChat) {
		Intent intent = new Intent(context, GroupChatInfoActivity.class);
		intent.putExtra(EXTRA_GC, groupChat);
		intent.putExtra(EXTRA_GC_ID, groupChat.getGcId());
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The group is resolved from the parcelled extra first, then by fetching the id. A missing
		// or empty id leaves the data null.
		mGroupChatData = getIntent().getParcelableExtra(EXTRA_GC);
		if (mGroupChatData == null) {
			String gcId = getIntent().getStringExtra(EXTRA_GC_ID);
			Log.d(TAG, "GroupChatDataData gcId: " + gcId);
			if (!TextUtils.isEmpty(gcId)) {
				mGroupChatData = GroupEntityImpl.getInstance().fetchGroup(getContext(), gcId);
			}
		}

		// super.onCreate runs in both branches. On success, mFragment is assigned before it, so
		// getFragment is non-null from then on. On failure, mFragment stays null.
		if (mGroupChatData == null) {
			super.onCreate(savedInstanceState);
			Toast.makeText(this, "Cannot open Group Chat", Toast.LENGTH_LONG).show();
			finish();
		} else {
			Log.d(TAG, "GroupChatDataData " + mGroupChatData.toString());
			mFragment = GroupChatInfoFragment.newInstance(mGroupChatData);
			super.onCreate(savedInstanceState);

			// The observer is registered on CONTENT_URI/<gcId> with notifyForDescendants false, so
			// only notifications on this group's URI arrive.
			Uri.Builder builder = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon();
			builder.appendPath(mGroupChatData.getGcId());
			getContentResolver().registerContentObserver(builder.build(), false, mNotificationObserver);

			// The flag-taking overload exists from API 33. RECEIVER_NOT_EXPORTED keeps broadcasts
			// from other apps from reaching the receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mMediaStateReceiver, new IntentFilter("com.norvilia.yungo.SIP_INFO_MSG"), Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mMediaStateReceiver, new IntentFilter("com.norvilia.yungo.SIP_INFO_MSG"));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		getContext().getContentResolver().unregisterContentObserver(mNotificationObserver);
		// the receiver is only registered when the group chat could be opened
		if (mFragment != null) {
			unregisterReceiver(mMediaStateReceiver);
		}
	}

	@Override
	public String getName() {
		// Needs a loaded group; it is called only after the success branch of onCreate has set
		// mGroupChatData.
		return mGroupChatData.getSubject();
	}


	@Override
	public Fragment getFragment() {
		return mFragment;
	}

	@Override
	public void onSubjectChange(String newSubject) {
		setActionBarTitle(newSubject);
		// The old subject is read from storage before saveGroup below overwrites the stored
		// record, so the event carries both the old and the new subject.
		String oldSubject = GroupEntityImpl.getInstance().fetchGroup(getContext(), mGroupChatData.getGcId()).getSubject();
		GroupChatNotificationEventData.newSubjectChange(mGroupChatData.getGcId(), newSubject, oldSubject).saveForProcessing(this);
		GroupEntityImpl.getInstance().saveGroup(getContext(), mGroupChatData.getGcId(), mGroupChatData);
	}

	@Override
	public void deletePhotoChosen() {
		File file = new File(getPhotoFilePath());
		if (file.exists()) {
			file.delete();
			AppImageLoader.getInstance().removeFromCache(getPhotoFilePath());
		}
		mFragment.displayAvatar();
		// The avatar-change event is sent with false after a delete and with true after a crop.
		GroupChatNotificationEventData.newAvatarChange(mGroupChatData.getGcId(), false).saveForProcessing(this);
	}

	private String getPhotoFilePath() {
		// The folder from getFolder("avatars/") followed by the id and ".jpg"; for id "123" that
		// is the folder plus "123.jpg".
		return StorageUtils.getFolder("avatars/") + mGroupChatData.getGcId() + ".jpg";
	}

	@Override
	public void onCrop(String path) {
		Log.d(TAG, "group path: " + path);
		try {
			StorageUtils.copyFile(path, getPhotoFilePath());
			AppImageLoader.getInstance().removeFromCache(getPhotoFilePath());
			mFragment.displayAvatar();
			GroupChatNotificationEventData.newAvatarChange(mGroupChatData.getGcId(), true).saveForProcessing(this);
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
	}

	@Override
	public void onAddMembers() {
		final Intent intent = ContactsFragmentActivity.
				newMutliChooserContacts(this, ContactsFilter.BUDDY);
		// The picked contacts come back through onActivityResult with
		// REQUEST_PICK_CONTACTS_FOR_ADD.
		startActivityForResult(intent, REQUEST_PICK_CONTACTS_FOR_ADD);
	}

	@Override
	public void onRemoveMember(GroupChatMemberData member) {
		// Only the event is saved here. The member list is refreshed when the observer receives
		// DEL_MEMBER.
		GroupChatNotificationEventData data = GroupChatNotificationEventData.newDelMember(mGroupChatData.getGcId(), member.getLogin(),
				member.getDisplayName());
		data.saveForProcessing(this);
	}

	@Override
	public void onLeaveGroup() {
		showLeaveDialog();
	}

	private void showLeaveDialog() {
		GroupChatDialogProvider.getLeaveDialog(this,
				new GroupChatDialogProvider.DialogListener() {
					@Override
					public void onPositive(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The leave event is saved only after the positive button; the negative
						// button does nothing.
						GroupChatEventData data = GroupChatNotificationEventData.newLeaveGroup(mGroupChatData.getGcId());
						data.saveForProcessing(GroupChatInfoActivity.this);
					}

					@Override
					public void onNegative() {
					}
				})
				.show()
				.getWindow()
				.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onAddAdmin(GroupChatMemberData member) {
		GroupChatNotificationEventData eventData = GroupChatNotificationEventData.newAddAdmin(mGroupChatData.getGcId(),
				member.getLogin(), member.getDisplayName());
		eventData.saveForProcessing(this);
	}

	@Override
	public void onDelAdmin(GroupChatMemberData member) {
		GroupChatNotificationEventData eventData = GroupChatNotificationEventData.newDelAdmin(mGroupChatData.getGcId(),
				member.getLogin(), member.getDisplayName());
		eventData.saveForProcessing(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_PICK_CONTACTS_FOR_ADD:
					Collection<GroupChatMemberData> groupChatMemberDatas = wrapPickedContacts(data);
					final GroupChatNotificationEventData eventData1 = GroupChatNotificationEventData.newAddMember(mGroupChatData.getGcId(),
							groupChatMemberDatas);
					eventData1.saveForProcessing(this);
					break;
			}
		}
	}

	private Collection<GroupChatMemberData> wrapPickedContacts(Intent data) {
		// Contacts under this key are deduplicated by login, and contacts without a buddy phone
		// are skipped. Picking A, B and another contact with A's login gives two members.
		final ArrayList<Contact> contactsExtra =
				data.getParcelableArrayListExtra("key_multiple_contacts_picked");

		final Map<String, GroupChatMemberData> members = new HashMap<String, GroupChatMemberData>(contactsExtra.size());
		for (Contact contact : contactsExtra) {
			final Phone firstVippiePhone = contact.getFirstBuddyPhone();
			if (firstVippiePhone != null) {
				members.put(firstVippiePhone.getLogin(),
						GroupChatMemberData.newInstance(firstVippiePhone.getLogin(), contact.getDisplayName(), ""));
			}
		}
		// Returns the map's values view, with one member per distinct login.
		return members.values();
	}

	private class NotificationContentObserver extends ContentObserver {

		NotificationContentObserver(Handler handler){
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Log.d(TAG, "NotificationContentObserver.onChange: " + uri);
			String subtypeStr = uri.getQueryParameter("subtype");
			if (TextUtils.isEmpty(subtypeStr)) {
				return;
			}

			// The subtype must name a SubType constant; valueOf throws for any other value.
			switch (EventsContract.GroupChatNotification.SubType.valueOf(subtypeStr)){
				case SUBJECT_CHANGE:
					String title = uri.getQueryParameter("data2");
					mFragment.setSubject(title);
					break;
				case PHOTO_CHANGE:
					mFragment.displayAvatar();
					break;
				case LEAVE_GROUP:
					// A data1 value of "me" is treated as the current user leaving, so only the
					// leave option changes. Any other value refetches the group and rebinds.
					if (uri.getQueryParameter("data1").equals("me")){
						mFragment.setupLeaveGroupOption();
					} else {
						mGroupChatData = GroupEntityImpl.getInstance()
								.fetchGroup(getContext(), mGroupChatData.getGcId());
						mFragment.setData(mGroupChatData);
					}
					break;
				case ADD_MEMBER:
				case DEL_MEMBER:
				case ADD_ADMINS:
				case DEL_ADMINS:
				case JOIN_GROUP:
					// Membership and admin changes refetch the whole stored group and rebind it,
					// so the fragment shows what storage holds.
					mGroupChatData = GroupEntityImpl.getInstance()
							.fetchGroup(getContext(), mGroupChatData.getGcId());
					mFragment.setData(mGroupChatData);
					break;
				case DEL_YOU:
					// Handled the same way as the user leaving themselves.
					mFragment.setupLeaveGroupOption();
					break;
				default:
					break;
			}
		}
	}
}
