/*
 * Shows one group chat thread on top of BaseMessagesFragment: it loads the thread's events by
 * group chat id, sends typed text as outgoing group chat events queued for processing, and wires
 * an attachment panel to camera, gallery, location, contact and document pickers. Loader callbacks
 * drive both the message list and in-thread search. A search loader finds the next or previous
 * matching timestamp, then restarts the GO_TO_POSITION loader, whose two counts give the list
 * index to select. Each load of all messages marks incoming unread ones as read. A DELETED or LEFT
 * group status swaps the input bar for a blocked bar, and the message action picker opens only for
 * JOINED.
 */
package unique.packagename.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.Collection;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.settings.AndroidSettings;

public class GroupChatFragment extends BaseMessagesFragment {

	/**
	 * Matches unread incoming events of one group; the single argument is the group chat id,
	 * compared with the number column.
	 */
	private static final String MARK_AS_READ_WHERE = "number=? AND direction=1 AND new=1";

	/**
	 * onLoadFinished uses event count plus distinct-date count minus one as the list index; for
	 * example 10 events over 3 dates gives index 12.
	 */
	private static final String[] PROJECTION_COUNT = new String[] { "count(events._id)", "count(DISTINCT date)" };

	/**
	 * Arguments are the target timestamp and the group chat id; counts every event at or before
	 * that time.
	 */
	private static final String JUMP_TO_POSITION_SELECTION = "timestamp<= ? AND number=?";

	/**
	 * Events newer than the first argument in this group whose text column for their subtype
	 * contains the phrase. Arguments are timestamp, group id, then six LIKE patterns, one per
	 * subtype clause in the order 0, 6, 7, 2, 3, 5.
	 */
	private static final String NEXT_SEARCH_SELECTION = "timestamp> ? AND number=? AND ((data1 like ? AND subtype==0 ) OR (data5 like ? AND subtype==6 ) OR (data1 like ? AND subtype==7 ) OR (data5 like ? AND subtype==2 ) OR (data5 like ? AND subtype==3 ) OR (data2 like ? AND subtype==5 ))";

	/**
	 * Same filter as the forward search but for events older than the given timestamp.
	 */
	private static final String PREVIEW_SEARCH_SELECTION = "timestamp< ? AND number=? AND ((data1 like ? AND subtype==0 ) OR (data5 like ? AND subtype==6 ) OR (data1 like ? AND subtype==7 ) OR (data5 like ? AND subtype==2 ) OR (data5 like ? AND subtype==3 ) OR (data2 like ? AND subtype==5 ))";

	/**
	 * onLoadFinished reads this timestamp as column 0 of the search cursor.
	 */
	private static final String[] SEARCH_PROJECTION = { "timestamp" };

	private LinearLayout mBottomBarBlockedContainer;
	private LinearLayout mBottomBarContainer;

	private ImageView mAttachment;

	private View mAttachmentPanel;
	private LinearLayout mSendLocation;
	private LinearLayout mSendDocument;
	private ImageButton mOpenCamera;

	private LinearLayout mFromGallery;

	private LinearLayout mShareContact;

	/**
	 * Looks up the bottom bars and attachment controls in the inflated layout; the five attachment
	 * buttons share one listener that dispatches on view id.
	 */
	@Override
	protected void initBasicWidgets(View contentView) {
		super.initBasicWidgets(contentView);
		mBottomBarBlockedContainer = (LinearLayout) contentView.findViewById(R.id.messages_bottom_bar_blocked_container);
		mBottomBarContainer = (LinearLayout) contentView.findViewById(R.id.messages_bottom_bar_container);
		mAttachment = (ImageView) contentView.findViewById(R.id.button_attachment);
		mAttachment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleAttachmentPanel();
			}
		});
		mOpenCamera = (ImageButton) contentView.findViewById(R.id.btn_open_camera);
		mAttachmentPanel = contentView.findViewById(R.id.panel_attachment);
		mFromGallery = (LinearLayout) contentView.findViewById(R.id.send_from_gallery);
		mShareContact = (LinearLayout) contentView.findViewById(R.id.share_contact);
		mSendLocation = (LinearLayout) contentView.findViewById(R.id.send_location);
		mSendDocument = (LinearLayout) contentView.findViewById(R.id.send_document);

		View.OnClickListener listener = getAttachmentListener();
		mOpenCamera.setOnClickListener(listener);
		mFromGallery.setOnClickListener(listener);
		mShareContact.setOnClickListener(listener);
		mSendLocation.setOnClickListener(listener);
		mSendDocument.setOnClickListener(listener);
	}
	
	/**
	 * Dispatches on the clicked view's id; unknown ids do nothing. Contact sharing opens the
	 * contacts picker in contact-id mode over all contacts, and its result comes back under
	 * PICK_CONTACT_FOR_SHARE.
	 */
	private View.OnClickListener getAttachmentListener(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_open_camera:
					startImageCaptureIntent();
					break;
				case R.id.send_from_gallery:
					startImageGalleryChooseIntent();
					break;
				case R.id.send_location:
					startLocationIntent();
					break;
				case R.id.share_contact:
					Intent intent = ContactsFragmentActivity.newInstance(getContext(), ContactPickMode.PICK_CONTACT_ID, ContactsFilter.ALL);
					startActivityForResult(intent, PICK_CONTACT_FOR_SHARE);
					break;
				case R.id.send_document:
					openChooserFile();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Switches the panel and keeps the button icon in step: the close icon while the panel is
	 * open, the add icon while it is hidden. The keyboard is hidden in both cases.
	 */
	private void toggleAttachmentPanel() {
		if (mAttachmentPanel.getVisibility() == View.VISIBLE) {
			mAttachmentPanel.setVisibility(View.GONE);
			mAttachment.setImageResource(R.drawable.ic_list_add);
		} else {
			mAttachmentPanel.setVisibility(View.VISIBLE);
			mAttachment.setImageResource(R.drawable.ic_close_white_24);
		}
		hideKeyboard();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.gc_messages, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Shows the blocked bar in place of the input bar; unLockUi reverses this. onCreateView calls
	 * it for groups that were deleted or left.
	 */
	void lockUi() {
		mBottomBarContainer.setVisibility(View.GONE);
		mBottomBarBlockedContainer.setVisibility(View.VISIBLE);
	}

	void unLockUi() {
		mBottomBarContainer.setVisibility(View.VISIBLE);
		mBottomBarBlockedContainer.setVisibility(View.GONE);
	}

	/**
	 * The email action builds a forward intent for this thread with type 4, the value
	 * getMessagesType returns. The search action dismisses any extra fragment before starting
	 * search action mode. Every item, handled or not, is still passed to super, and super's result
	 * is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_messages_email:
			startActivity(EmailChatUtil.getEmailForwardIntent(getContext(), getReceiverUri(), 4, true));
			break;
		case R.id.action_messages_search:
			dismissLastExtraFragment();
			((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeSearchCallback);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getLayout() {
		return R.layout.groupchat_messages;
	}

	/**
	 * Builds an outgoing group message, attaches the reply target held in eventDataReplay, saves
	 * it for processing and then hides the reply preview.
	 */
	@Override
	protected void sendSimpleMessage(String text) {
		GroupChatEventData messageEventData = GroupChatEventData.newOutgoingMessage(getReceiverUri(), text);
		messageEventData.setEventDataReplay(eventDataReplay);
		messageEventData.saveForProcessing(getActivity());
		hideReplay();
	}

	/**
	 * A group chat is never reported as blocked.
	 */
	@Override
	protected boolean checkIsBlocked() {
		return false;
	}

	@Override
	protected void sendTyping(boolean mTyping) {
		// typing notifications are not sent in group chats
	}

	@Override
	protected IEntryTypeProvider getEntryTypeProvider() {
		return new GroupChatEntryTypeProvider();
	}

	@Override
	protected int getMessagesType() {
		return 4;
	}

	@Override
	protected Uri getBackgroundUriPath() {
		return new PoliciesRepository().fetch(getReceiverUri().getGroupChatId(), 1).getBackgroundImageUri();
	}

	@Override
	protected Contact getCurrentContact() {
		return null;
	}

	/**
	 * Dispatches on the loader id. The ALL_MESSAGES case lets the base class show the list and
	 * then marks messages read. The other cases are one-shot position lookups or searches.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor returnCursor) {
		switch (loader.getId()) {
		case ALL_MESSAGES:
			super.onLoadFinished(loader, returnCursor);
			markMessagesAsRead();
			break;
		// JUMP_TO_POSITION scrolls smoothly, while GO_TO_POSITION jumps directly. For example,
		// counts 5 and 2 give position 6. An empty cursor leaves the list where it is.
		case JUMP_TO_POSITION:
			if (returnCursor.moveToFirst()) {
				getListView().smoothScrollToPosition(returnCursor.getInt(0) + returnCursor.getInt(1) - 1);
			}
			// Stops the one-shot loader so later content changes do not deliver new counts and
			// move the list again.
			loader.stopLoading();
			break;
		case GO_TO_POSITION:
			if (returnCursor.moveToFirst()) {
				getListView().setSelection(returnCursor.getInt(0) + returnCursor.getInt(1) - 1);
			}
			loader.stopLoading();
			break;
		// Results are sorted by ascending timestamp, so the first row is the nearest newer match.
		// Its timestamp is stored in search_timestamp as the base for the next search step and
		// passed to GO_TO_POSITION.
		case FORWARD_SEARCH:
			if (returnCursor.moveToFirst()) {
				search_timestamp = returnCursor.getLong(0);
				Bundle bundle = new Bundle();
				bundle.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", search_timestamp);
				getLoaderManager().restartLoader(GO_TO_POSITION, bundle, GroupChatFragment.this);
			} else {
				// When nothing matches, a toast is shown and both the list position and
				// search_timestamp stay unchanged.
				Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
			}
			loader.stopLoading();
			break;
		// Here the last row of the ascending result is the nearest older match.
		case BACKWARD_SEARCH:
			if (returnCursor.moveToLast()) {
				search_timestamp = returnCursor.getLong(0);
				Bundle bundle = new Bundle();
				bundle.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", search_timestamp);
				getLoaderManager().restartLoader(GO_TO_POSITION, bundle, GroupChatFragment.this);
			} else {
				Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
			}

			loader.stopLoading();
			break;
		default:
			break;
		}
	}

	/**
	 * The query only checks whether any unread incoming row exists, and the cursor is closed
	 * before the update runs. Matching rows get new 0, state 1 and dirty 1. A null cursor or an
	 * empty result skips the update.
	 */
	private void markMessagesAsRead() {
		Cursor cursor = getActivity().getContentResolver().query(EventsContract.GroupChat.CONTENT_URI, EventsContract.GroupChat.PROJECTION, MARK_AS_READ_WHERE, new String[] { getReceiverUri().getGroupChatId() }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				Log.d("markMessageAsRead count:" + cursor.getCount());
				cursor.close();
				ContentValues values = new ContentValues();
				values.put("new", 0);
				values.put("state", 1);
				values.put("dirty", 1);
				getActivity().getContentResolver().update(EventsContract.GroupChat.CONTENT_URI, values, MARK_AS_READ_WHERE, new String[] { getReceiverUri().getGroupChatId() });
			} else {
				cursor.close();
			}
		}
	}

	/**
	 * Locks input for DELETED or LEFT groups. A null status, when the group is not found, leaves
	 * the input usable. It then handles any share intent carried by the hosting activity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		GroupChatMemberData.Status groupStatus = getGroupStatus();
		if (groupStatus != null) {
			switch (groupStatus) {
			case DELETED:
			case LEFT:
				lockUi();
				break;
			default:
				break;
			}
		}
		handleShareIntent(getActivity().getIntent());
		return view;
	}

	/**
	 * Returns null when the group cannot be fetched for this group chat id.
	 */
	private GroupChatMemberData.Status getGroupStatus() {
		GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(getContext(), getReceiverUri().getGroupChatId());
		return group != null ? group.getStatus() : null;
	}

	/**
	 * Every query is sorted by timestamp ascending, and the search handlers depend on that order.
	 * An unknown id returns a null loader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		String sortOrder = "timestamp";
		switch (id) {
		case ALL_MESSAGES:
			cursorLoader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_JOIN_URI, EventsContract.GroupChat.JOINED_PROJECTION, "number=?", new String[] { getReceiverUri().getGroupChatId() }, sortOrder);
			break;
		case JUMP_TO_POSITION:
			// NO BREAK
		case GO_TO_POSITION:
			// A missing timestamp extra falls back to -1, so the count covers only rows with
			// timestamp at or below -1.
			long search_timestamp_btn = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
			cursorLoader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, PROJECTION_COUNT, JUMP_TO_POSITION_SELECTION, new String[] { String.valueOf(search_timestamp_btn), getReceiverUri().getGroupChatId() }, sortOrder);
			break;
		case BACKWARD_SEARCH:
			// The phrase is wrapped in % for a substring match and repeated six times, once for
			// each subtype clause in the selection.
			long search_timestamp_prev = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
			String prev_phrase = args.getString("EXTRA_SEARCH_TEXT");
			cursorLoader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, SEARCH_PROJECTION, PREVIEW_SEARCH_SELECTION,
					new String[] { String.valueOf(search_timestamp_prev), getReceiverUri().getGroupChatId(), "%" + prev_phrase + "%", "%" + prev_phrase + "%", "%" + prev_phrase + "%", "%" + prev_phrase + "%", "%" + prev_phrase + "%",
							"%" + prev_phrase + "%" }, sortOrder);
			break;
		case FORWARD_SEARCH:
			long search_timestamp_next = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
			String search_phrase = args.getString("EXTRA_SEARCH_TEXT");
			cursorLoader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, SEARCH_PROJECTION, NEXT_SEARCH_SELECTION,
					new String[] { String.valueOf(search_timestamp_next), getReceiverUri().getGroupChatId(), "%" + search_phrase + "%", "%" + search_phrase + "%", "%" + search_phrase + "%", "%" + search_phrase + "%", "%" + search_phrase + "%",
							"%" + search_phrase + "%" }, sortOrder);

			break;
		default:
			break;
		}
		return cursorLoader;
	}

	/**
	 * Only a JOINED member gets the picker. A null status or any other status does nothing.
	 */
	@Override
	protected void requestMessageActionPicker() {
		if (GroupChatMemberData.Status.JOINED.equals(getGroupStatus())) {
			super.requestMessageActionPicker();
			resolverShowDismissMessageActionPicker();
		}
	}

	/**
	 * Supplies the group chat entry set. Each entry type gets two view types, so the view type
	 * count is the entry count times two.
	 */
	private static class GroupChatEntryTypeProvider implements IEntryTypeProvider {

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return EntryProvider.getEventMap(EntryProvider.Type.GROUP_CHAT);
		}

		@Override
		public int getViewTypeCount() {
			return EntryProvider.getEventMap(EntryProvider.Type.GROUP_CHAT).size() * 2;
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.IN_THREAD;
		}

		@Override
		public EventEntry getEntryByType(Integer eventType, Integer eventSubType) {
			return EntryProvider.getEntryByType(eventType, eventSubType);
		}

		@Override
		public int getIndexOfType(Integer eventType, Integer eventSubType, Cursor cursor) {
			// The entry index is doubled and column 12 of the row is added, so that column is
			// expected to be 0 or 1. For example, index 3 and column value 1 give view type 7.
			return EntryProvider.getIndexOfType(eventType, eventSubType, EntryProvider.Type.GROUP_CHAT) * 2 + cursor.getInt(12);
		}

	}

	/**
	 * Stores the chat type under EXTRA_CHAT_FREE's sibling key EXTRA_CHAT_TYPE in the fragment
	 * arguments.
	 */
	public static GroupChatFragment newInstance(int chatType) {
		Bundle bundle = new Bundle();
		bundle.putInt("EXTRA_CHAT_TYPE", chatType);
		GroupChatFragment fragment = new GroupChatFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Both getVippieLogin and getLocalName return the user name from the application settings.
	 */
	public static String getVippieLogin() {
		AndroidSettings settings = VippieApplication.getSettings();
		return settings.getUserName();
	}

	public static String getLocalName() {
		AndroidSettings settings = VippieApplication.getSettings();
		return settings.getUserName();
	}
}
