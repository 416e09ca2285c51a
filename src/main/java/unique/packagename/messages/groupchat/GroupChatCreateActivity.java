/*
 * Creates a group chat in steps. getFragment first shows a buddy multi-picker, and
 * onContactsChosen turns the picked contacts into a new GroupChatThreadData and pushes the create
 * screen. onGroupChatCreateChosen saves a create-group notification event for processing, and the
 * photo and subject callbacks edit the same mGroupChatData before that. A ContentObserver,
 * registered in onCreate and released in onDestroy, waits for the NEW_GROUP notification whose
 * subject matches, opens the new thread when no error is reported, and finishes the activity.
 */
package unique.packagename.messages.groupchat;

import android.app.ProgressDialog;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsMultipleChoiceFragment;
import unique.packagename.dialog.PhotoChangeDialogFragmentBottom;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.messages.groupchat.widget.GroupChatCreateFragment;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.Utils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatCreateActivity extends InnerActivity
		implements ContactsMultipleChoiceFragment.OnMultipleChoiceListener, GroupChatCreateFragment.OnGroupChatCreateListener,
		GroupChatInfoFragment.IGroupChatInfoListener, PhotoChangeDialogFragmentBottom.OnPhotoActionChosen {

	private static final String TAG = "GroupChatCreateAct";

	private GroupChatCreateFragment mCreateGCFragment;
	private GroupChatThreadData mGroupChatData;
	private ProgressDialog mProgressDialog;
	/**
	 * Built while the activity object is constructed, so its Handler takes that thread's looper
	 * and onChange is delivered there.
	 */
	private ContentObserver mNotificationObserver = new NotificationContentObserver(new Handler());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressDialog = new ProgressDialog(getContext());

		// notifyForDescendants is true, so notifications posted on any URI under CONTENT_URI, such
		// as a per-group path, reach the observer.
		getContext().getContentResolver().
				registerContentObserver(EventsContract.GroupChatNotification.CONTENT_URI,
						true, mNotificationObserver);

	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		super.onDestroy();
		getContext().getContentResolver().unregisterContentObserver(mNotificationObserver);
	}

	@Override
	public Fragment getFragment() {
		Fragment fragment;
		fragment = ContactsMultipleChoiceFragment.newInstance(ContactsFilter.BUDDY, ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER);
		return fragment;
	}

	/**
	 * Keys members by login, so repeated logins collapse to one entry. The current user is put
	 * first, and a picked contact with the same login replaces that entry. Contacts without a
	 * buddy phone are skipped, so three picks with one lacking a buddy phone give three entries:
	 * the user plus two.
	 */
	private HashMap<String, GroupChatMemberData> wrapContactMembers(ArrayList<Contact> contacts) {
		final HashMap<String, GroupChatMemberData> members = new HashMap<>(contacts.size());

		members.put(VippieApplication.getSettings().getUserName(),
				GroupChatMemberData.newInstance(VippieApplication.getSettings().getUserName(),
						VippieApplication.getSettings().getDisplayName(), ""));

		for (Contact c : contacts) {
			final Phone firstBuddyPhone = c.getFirstBuddyPhone();
			if (firstBuddyPhone != null) {
				members.put(firstBuddyPhone.getLogin(),
						GroupChatMemberData.newInstance(firstBuddyPhone.getLogin(), c.getDisplayName(), ""));
			}
		}
		return members;
	}

	private void showProgressDialog(int stringId) {
		mProgressDialog.setMessage(getText(stringId));
		mProgressDialog.show();
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onContactsChosen(ArrayList<Contact> contacts) {
		// The group id is the current time in milliseconds as a string. The creator's status is
		// set to JOINED before the create screen receives the data.
		mGroupChatData = GroupChatThreadData.newInstance(String.valueOf(new Date().getTime()),
				GroupChatFragment.getLocalName(), wrapContactMembers(contacts));
		mGroupChatData.setStatus(GroupChatMemberData.Status.JOINED);
		mCreateGCFragment = GroupChatCreateFragment.newInstance(mGroupChatData);
		// Pushed on the back stack, so Back returns to the contact picker.
		addToBackStack(mCreateGCFragment, null, null);
	}

	@Override
	public void onGroupChatCreateChosen(GroupChatThreadData groupChat) {
		// An empty or null subject only shows a toast, and no event is saved.
		if (StringUtils.isNullOrEmpty(groupChat.getSubject())) {
			VippieApplication.showToast(getString(R.string.gc_subject_empty));
		} else {
			final GroupChatNotificationEventData data = GroupChatNotificationEventData.newCreateGroupChat(groupChat.getGcId(),
					groupChat.getSubject(), groupChat.getMembers());
			// When online, the progress dialog stays up until the observer sees the matching
			// NEW_GROUP notification. When offline, the event is saved and the screen closes
			// without waiting for a result.
			if (Utils.isNetworkAvailable(this)) {
				showProgressDialog(R.string.gc_creating_msg);
				data.saveForProcessing(this);
			} else {
				data.saveForProcessing(this);
				finish();
			}
		}
	}

	private void showGroupChatMessagesThread(String groupChatId) {
		startActivity(GroupChatActivity.newInstance(this, groupChatId));
	}

	@Override
	public void deletePhotoChosen() {
		// The path comes from mGroupChatData, so this needs onContactsChosen to have run first.
		final File file = new File(getAvatarFilePath());
		if (file.exists()) {
			file.delete();
			// The cache entry is dropped so that displayAvatar loads the file state from disk
			// rather than a cached bitmap.
			AppImageLoader.getInstance().removeFromCache(getAvatarFilePath());
		}
		if (mCreateGCFragment != null) {
			mCreateGCFragment.displayAvatar();
		}
	}

	private String getAvatarFilePath() {
		return mGroupChatData.getPhotoPath();
	}

	@Override
	public void onCrop(String path) {
		Log.d(TAG, "group path: " + path);
		try {
			// Copies the cropped image over the group's photo path. On IOException the error is
			// only logged and the avatar is not refreshed.
			StorageUtils.copyFile(path, getAvatarFilePath());
			AppImageLoader.getInstance().removeFromCache(getAvatarFilePath());
			if (mCreateGCFragment != null) {
				mCreateGCFragment.displayAvatar();
			}
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
	}

	@Override
	public void onSubjectChange(String newSubject) {
		// Subject edits are ignored until onContactsChosen has created mGroupChatData; the subject
		// check in onGroupChatCreateChosen and the observer's match read this value.
		if (mGroupChatData != null) {
			mGroupChatData.setSubject(newSubject);
		}
	}

	/**
	 * These info-screen callbacks take no action on the create screen.
	 */
	@Override
	public void onAddMembers() {}

	@Override
	public void onRemoveMember(GroupChatMemberData member) {}

	@Override
	public void onLeaveGroup() {}

	@Override
	public void onAddAdmin(GroupChatMemberData member) {}

	@Override
	public void onDelAdmin(GroupChatMemberData member) {}

	private class NotificationContentObserver extends ContentObserver {

		NotificationContentObserver(Handler handler){
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Notifications that arrive before a group has been built are ignored.
			if (mGroupChatData == null) {
				return;
			}
			Log.d(TAG, "NotificationContentObserver.onChange: " + uri);
			String subtypeStr = uri.getQueryParameter("subtype");
			if (TextUtils.isEmpty(subtypeStr)) {
				return;
			}

			// The subtype query parameter must be a SubType constant name; Enum.valueOf throws
			// IllegalArgumentException for any other string.
			switch (EventsContract.GroupChatNotification.SubType.valueOf(subtypeStr)){
				case NEW_GROUP:
					String subject = uri.getQueryParameter("data2");
					// The result is matched by subject, and the URI's last path segment is used as
					// the new group id. For example, subtype=NEW_GROUP&data2=Team while the
					// subject is "Team" opens the thread. A non-empty error parameter only
					// dismisses the dialog and finishes.
					if (subject.equals(mGroupChatData.getSubject())){
						if (TextUtils.isEmpty(uri.getQueryParameter("error"))) {
							showGroupChatMessagesThread(uri.getLastPathSegment());
						}
						dismissProgressDialog();
						finish();
					}
					break;
				case SUBJECT_CHANGE:
				case LEAVE_GROUP:
				case ADD_MEMBER:
				case DEL_MEMBER:
				case ADD_ADMINS:
				case DEL_ADMINS:
				default:
					break;
			}
		}
	}
}
