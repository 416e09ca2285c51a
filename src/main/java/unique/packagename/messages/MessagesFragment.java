/*
 * Shows a one-to-one conversation with a single receiver and sends messages, typing notices, calls
 * and attachments to it. Cursor loaders query message events filtered by the receiver's event
 * reference, and onLoadFinished handles their results: it fills the list, scrolls to a timestamp,
 * or turns a search hit into a GO_TO_POSITION load. After each full list load, incoming new
 * messages are marked as read. The contact is resolved in onCreateView from the arguments, the
 * intent or a phone-number lookup. Calls, thread data and blocked checks then share it, and
 * isOpenedAttachmentPanel keeps the attachment panel and its icon in step.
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
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.IPoliciesRepository;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;

/**
 * One to one messages implementation.
 *
 */
@SuppressWarnings({"ConstantConditions" })
public class MessagesFragment extends BaseMessagesFragment
{
	// Counts this receiver's rows at or before a timestamp; onLoadFinished turns the two counts
	// into a list position.
	private static final String JUMP_TO_POSITION_SELECTION = "timestamp<= ? AND number=?";
	// Matches rows strictly after the timestamp whose subtype-specific column contains the search
	// text; arguments must stay in order: timestamp, receiver reference, then six identical LIKE
	// patterns.
	private static final String NEXT_SEARCH_SELECTION = "timestamp> ? AND number=? AND ((data1 like ? AND subtype==0 ) OR (data5 like ? AND subtype==6 ) OR (data1 like ? AND subtype==7 ) OR (data5 like ? AND subtype==2 ) OR (data5 like ? AND subtype==3 ) OR (data2 like ? AND subtype==5 ))";

	// Same match as the forward search but strictly before the timestamp; results are ascending,
	// so the nearest earlier hit is the last row.
	private static final String PREVIEW_SEARCH_SELECTION = "timestamp< ? AND number=? AND ((data1 like ? AND subtype==0 ) OR (data5 like ? AND subtype==6 ) OR (data1 like ? AND subtype==7 ) OR (data5 like ? AND subtype==2 ) OR (data5 like ? AND subtype==3 ) OR (data2 like ? AND subtype==5 ))";


	// The position used for scrolling is the sum of both counts minus one, e.g. 5 rows across 2
	// distinct dates gives index 6.
	private static final String[] PROJECTION_COUNT = new String[]{"count(events._id)", "count(DISTINCT date)"};
	private static final String[] SEARCH_PROJECTION = new String[]{"timestamp"};
	// SIP INFO bodies sent by sendTyping; the trailing CRLF is part of the payload.
	private static final String TYPING_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>start</typing_state></info>\r\n";
	private static final String TYPING_STOP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>stop</typing_state></info>\r\n";
	// The same selection is used both to test for matching rows and to update them in
	// markMessagesAsRead, so both steps act on the same set.
	private static final String MARK_AS_READ_WHERE = "number=? AND direction=1 AND new=1";

	// Result of sentMessageType; both SMS kinds mark the receiver external, and only
	// FIRST_SMS_MESSAGE reloads the list after sending.
	enum SentMessageType
	{
		FREE_MESSAGE, SMS_MESSAGE, FIRST_SMS_MESSAGE
	}

	// May stay null when no contact is found, so every use here checks it or passes it on as is.
	private Contact mContact;
	private View mAttachmentPanel;
	private LinearLayout mFromGallery, mShareContact, mSendLocation, mSendDocument;
	private ImageView mAttachment;
	private ImageButton mOpenCamera;
	private PhoneBookActionsHandler mPhoneBookActionsHandler;
	// Changed only in toggleAttachmentPanel so it always matches the panel's visibility.
	private boolean isOpenedAttachmentPanel = false;


	// setupContact reads EXTRA_CONTACT back from these arguments, which take precedence over the
	// activity intent.
	public static MessagesFragment newInstance(SipUri receiverUri, Contact contact, String textExtra, int chatTypeExtra)
	{
		MessagesFragment messagesFragment = new MessagesFragment();
		Bundle args = new Bundle();
		args.putParcelable("EXTRA_URI", receiverUri);
		args.putParcelable("EXTRA_CONTACT", contact);
		args.putString("EXTRA_TEXT" , textExtra);
		args.putInt("EXTRA_CHAT_TYPE" , chatTypeExtra);
		messagesFragment.setArguments(args);
		return messagesFragment;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.messages, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The three handled items still fall through to super, whose result is returned for every
		// item.
		switch (item.getItemId())
		{
			case R.id.action_messages_delete:
				deleteMessages();
				break;
			case R.id.action_messages_search:
				// Any open extra fragment is closed before search action mode starts with the base
				// class's callback.
				dismissLastExtraFragment();
				((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeSearchCallback);
				break;
			case R.id.action_messages_audio_call:
				// false requests an audio-only call through the isVideo overload.
				makeCall(false);
				break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getLayout()
	{
		return R.layout.messages;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle)
	{
		// Stays null for loader ids not listed below.
		CursorLoader loader = null;
		long timestamp;
		switch (loaderId)
		{
			// list loader
			case ALL_MESSAGES:
				// Whole conversation in ascending timestamp order; the count-based positions used
				// for jumps assume this order.
				loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI, EventsContract.Message.PROJECTION, "number=?", new String[]{getReceiverUri().getSearchEventReference()}, "timestamp");
				break;

			// jump by timestamp with scrolling
			case JUMP_TO_POSITION:
				// -1 is used when the bundle lacks the timestamp.
				timestamp = bundle.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
				loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI, PROJECTION_COUNT, JUMP_TO_POSITION_SELECTION, new String[]{String.valueOf(timestamp), getReceiverUri().getSearchEventReference()}, "timestamp");
				break;

			// jump by timestamp, selecting the position directly
			case GO_TO_POSITION:
				timestamp = bundle.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
				// Same query as JUMP_TO_POSITION; only onLoadFinished differs, selecting the row
				// instead of smooth scrolling.
				loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI, PROJECTION_COUNT, JUMP_TO_POSITION_SELECTION, new String[]{String.valueOf(timestamp), getReceiverUri().getSearchEventReference()}, "timestamp");
				break;

			// for next chat bubbles search
			case FORWARD_SEARCH:
				timestamp = bundle.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
				String text = bundle.getString("EXTRA_SEARCH_TEXT");
				// If EXTRA_SEARCH_TEXT is missing, string concatenation yields the pattern %null%;
				// % or _ inside the text act as LIKE wildcards.
				loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI, SEARCH_PROJECTION, NEXT_SEARCH_SELECTION, new String[]{String.valueOf(timestamp), getReceiverUri().getSearchEventReference(), "%" + text + "%", "%" + text + "%", "%" + text + "%", "%" + text + "%", "%" + text + "%", "%" + text
						+ "%"}, "timestamp");
				break;

			// for previous chat bubbles search
			case BACKWARD_SEARCH:
				timestamp = bundle.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
				String previewText = bundle.getString("EXTRA_SEARCH_TEXT");
				loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI, SEARCH_PROJECTION, PREVIEW_SEARCH_SELECTION, new String[]{String.valueOf(timestamp), getReceiverUri().getSearchEventReference(), "%" + previewText + "%", "%" + previewText + "%", "%" + previewText + "%", "%" + previewText + "%", "%" + previewText + "%", "%" + previewText + "%"}, "timestamp");
				break;
		}
		return loader;
	}

	@Override
	protected void sendTyping(final boolean state)
	{
		// External receivers get no typing notices at all.
		if (!getReceiverUri().isExternal())
		{
			// The SIP work runs on the service executor, which supplies the SipService instance.
			ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable()
			{
				@Override
				public void run(SipService sipService)
				{
					if (state)
					{
						sipService.sendInfo(TYPING_START, getReceiverUri().buildFormattedUri(), "info/typing+xml", null);
					}
					else
					{
						sipService.sendInfo(TYPING_STOP, getReceiverUri().buildFormattedUri(), "info/typing+xml", null);
					}
				}
			});
		}
	}

	@Override
	protected IEntryTypeProvider getEntryTypeProvider()
	{
		return new MessageEntryTypeProvider();
	}

	protected boolean isContact()
	{
		// A contact counts only when it exists and its id is not -1.
		return !(mContact == null || mContact.getId() == -1);
	}

	@Override
	protected int getMessagesType()
	{
		return 3;
	}

	@Override
	protected void requestMessageActionPicker()
	{
		// External receivers get a toast naming the app instead of the action picker.
		if (!getReceiverUri().isExternal())
		{
			hideKeyboard();
			resolverShowDismissMessageActionPicker();
		}
		else
		{
			String msg = String.format(getString(R.string.message_not_vippie), getString(R.string.app_name));
			Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void contactAdd()
	{
		// The handler is kept so onActivityResult can forward the add-contact result to it.
		mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddNewContactAction().setData(getReceiverUri().getDisplayName(), null).perform(this);
	}

	protected void contactDetails(Contact contact)
	{
		Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		startActivity(intent);
	}

	private void setupContact(Intent intent)
	{
		// The intent is consulted only when there are no arguments at all, not when the arguments
		// simply lack the contact.
		if (getArguments() != null)
		{
			mContact = (Contact) getArguments().getParcelable("EXTRA_CONTACT");
		}
		else
		{
			mContact = (Contact) intent.getParcelableExtra("EXTRA_CONTACT");
		}

		if (mContact == null)
		{
			// Last resort: look up a contact by the receiver's contact reference; the result may
			// still be null.
			mContact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(getReceiverUri().getSearchContactReference(), false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		// setupContact runs before the intent handlers, so mContact is already set when they run.
		View view = super.onCreateView(layoutInflater, container, savedInstanceState);
		init(view);
		setupContact(getActivity().getIntent());
		handleShareIntent(getActivity().getIntent());
		handleAttachmentExtra(getActivity().getIntent());
		handleTextExtra(getActivity().getIntent());
		return view;
	}

	private void init(View view)
	{
		mAttachment = (ImageView) view.findViewById(R.id.button_attachment);
		mAttachment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleAttachmentPanel();
				hideKeyboard();
			}
		});
		mOpenCamera = (ImageButton) view.findViewById(R.id.btn_open_camera);
		mAttachmentPanel = view.findViewById(R.id.panel_attachment);
		mFromGallery = (LinearLayout) view.findViewById(R.id.send_from_gallery);
		mShareContact = (LinearLayout) view.findViewById(R.id.share_contact);
		mSendLocation = (LinearLayout) view.findViewById(R.id.send_location);
		mSendDocument = (LinearLayout) view.findViewById(R.id.send_document);

		View.OnClickListener listener = getAttachmentListener();
		mOpenCamera.setOnClickListener(listener);
		mFromGallery.setOnClickListener(listener);
		mShareContact.setOnClickListener(listener);
		mSendLocation.setOnClickListener(listener);
		mSendDocument.setOnClickListener(listener);

		// Chats that are not free hide the attachment, camera and voice-record buttons.
		if (!isFreeChat())
		{
			mAttachment.setVisibility(View.GONE);
			mOpenCamera.setVisibility(View.GONE);
			mRecordVoiceButton.setVisibility(View.GONE);
		}
	}

	// Flips visibility and swaps the icon between add and close, then flips the flag to match.
	private void toggleAttachmentPanel()
	{
		if (isOpenedAttachmentPanel)
		{
			mAttachmentPanel.setVisibility(View.GONE);
			mAttachment.setImageResource(R.drawable.ic_list_add);
		}
		else
		{
			mAttachmentPanel.setVisibility(View.VISIBLE);
			mAttachment.setImageResource(R.drawable.ic_close_white_24);
		}
		isOpenedAttachmentPanel = !isOpenedAttachmentPanel;
	}

	private View.OnClickListener getAttachmentListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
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
						// Picks a contact id from all contacts; the result returns through
						// onActivityResult with PICK_CONTACT_FOR_SHARE.
						Intent intent = ContactsFragmentActivity.newInstance(getContext() , ContactPickMode.PICK_CONTACT_ID , ContactsFilter.ALL);
						startActivityForResult(intent , PICK_CONTACT_FOR_SHARE);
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The base class handles the result first; the handler is null until contactAdd has run.
		super.onActivityResult(requestCode, resultCode, data);
		if (mPhoneBookActionsHandler != null)
		{
			mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected EventData newOutgoingData(String path, int contentType)
	{
		// A null result from super is returned unchanged; otherwise thread data comes from the
		// contact, or from the event's display name when there is no contact.
		EventData eventData = super.newOutgoingData(path, contentType);
		if (eventData != null)
		{
			if (mContact != null)
			{
				eventData.setThread(ThreadData.newInstanceFromContact(eventData, mContact));
			}
			else
			{
				eventData.setThread(new ThreadData(eventData, eventData.getDisplayName()));
			}
		}
		return eventData;
	}

	@Override
	protected void makeCall()
	{
		// Passes true in the same position the overload uses for isVideo.
		CallActivity.makeOutgoingCall(getActivity(), getReceiverUri().buildFormattedUri(), mContact, true);
	}

	@Override
	protected void makeCall(boolean isVideo)
	{
		CallActivity.makeOutgoingCall(getActivity(), getReceiverUri().buildFormattedUri(), mContact, isVideo);
	}

	@Override
	protected void sendSimpleMessage(String message)
	{
		// The type is decided before saving, so the first message in a thread sees an empty query.
		SentMessageType sentType = sentMessageType();
		if (sentType == SentMessageType.FIRST_SMS_MESSAGE || sentType == SentMessageType.SMS_MESSAGE)
		{
			// Marking the receiver external also makes later typing notices and the action picker
			// skip it, since both check isExternal.
			getReceiverUri().setExternal(true);
		}
		final MessageEventData messageEventData = MessageEventData.newOutgoingMessage(getReceiverUri().buildFormattedUri(), message, mContact);
		messageEventData.setEventDataReplay(eventDataReplay);
		// Same blocked test as checkIsBlocked; the status is set before the message is saved for
		// processing.
		if (mContact != null && mContact.getFirstBuddyPhone() != null && mContact.getFirstBuddyPhone().isContactBlockedYou())
		{
			messageEventData.setStatus(-2);
		}
		messageEventData.saveForProcessing(getActivity());
		hideReplay();
		// Only the first SMS restarts the list loader.
		if (sentType == SentMessageType.FIRST_SMS_MESSAGE)
		{
			resetLoader(ALL_MESSAGES);
		}
	}

	@Override
	protected void closePicoCandyAndAttachmentPanel(boolean resetKeyboard)
	{
		super.closePicoCandyAndAttachmentPanel(resetKeyboard);
		// Closes the panel only if it is open, since toggling a closed panel would open it.
		if (isOpenedAttachmentPanel)
		{
			toggleAttachmentPanel();
		}
	}

	@Override
	protected boolean checkIsBlocked()
	{
		return mContact != null && mContact.getFirstBuddyPhone() != null && mContact.getFirstBuddyPhone().isContactBlockedYou();
	}

	private SentMessageType sentMessageType()
	{
		SentMessageType resultType;
		// Unordered query of the pay column for this receiver; only the first row is examined.
		Cursor cursor = getActivity().getContentResolver().query(EventsContract.Message.CONTENT_URI, new String[]{"pay"}, "number=?", new String[]{getReceiverUri().getSearchEventReference()}, null);
		try
		{
			if (cursor != null && cursor.moveToFirst())
			{
				// With rows present: a chat that is not free and has pay other than 1 gives
				// FIRST_SMS_MESSAGE, otherwise pay 1 gives SMS_MESSAGE and anything else
				// FREE_MESSAGE. Example: a chat that is not free with pay 1 gives SMS_MESSAGE.
				if (!isFreeChat() && cursor.getInt(0) != 1)
				{
					resultType = SentMessageType.FIRST_SMS_MESSAGE;
				}
				else
				{
					resultType = cursor.getInt(0) == 1 ? SentMessageType.SMS_MESSAGE : SentMessageType.FREE_MESSAGE;
				}
			}
			else
			{
				// No rows: free chats send free, others start with a first SMS.
				resultType = isFreeChat() ? SentMessageType.FREE_MESSAGE : SentMessageType.FIRST_SMS_MESSAGE;
			}
		}
		catch (Exception e)
		{
			Log.e(e);
			// A failing query falls back to the same choice as an empty one.
			resultType = isFreeChat() ? SentMessageType.FREE_MESSAGE : SentMessageType.FIRST_SMS_MESSAGE;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return resultType;
	}

	private void resetLoader(int id)
	{
		Bundle data = new Bundle();
		// The activity's jump timestamp is reused; the ALL_MESSAGES loader ignores the bundle.
		long timestamp = getActivity().getIntent().getLongExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
		data.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", timestamp);
		getLoaderManager().restartLoader(id, data, MessagesFragment.this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		switch (loader.getId())
		{
			case ALL_MESSAGES:
				super.onLoadFinished(loader, data);
				// Runs after every full reload, so messages that arrive while the screen is open
				// are marked too.
				markMessagesAsRead();
				break;

			case JUMP_TO_POSITION:
				if (data.moveToFirst())
				{
					getListView().smoothScrollToPosition(data.getInt(0) + data.getInt(1) - 1);
				}
				// Stops the one-shot loader so it does not deliver again when the data changes.
				loader.stopLoading();
				break;

			case GO_TO_POSITION:
				if (data.moveToFirst())
				{
					getListView().setSelection(data.getInt(0) + data.getInt(1) - 1);
				}
				loader.stopLoading();
				break;

			case FORWARD_SEARCH:
				if (data.moveToFirst())
				{
					// The hit's timestamp is stored for the next search step and then drives a
					// GO_TO_POSITION load that selects the row.
					search_timestamp = data.getLong(0);
					Bundle bundle = new Bundle();
					bundle.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", search_timestamp);
					getLoaderManager().restartLoader(GO_TO_POSITION, bundle, this);
				}
				else
				{
					Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
				}
				loader.stopLoading();
				break;

			case BACKWARD_SEARCH:
				// Last row because results are ascending, which makes it the nearest earlier hit.
				if (data.moveToLast())
				{
					search_timestamp = data.getLong(0);
					Bundle bundle = new Bundle();
					bundle.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", search_timestamp);
					getLoaderManager().restartLoader(GO_TO_POSITION, bundle, this);
				}
				else
				{
					Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
				}
				loader.stopLoading();
				break;
		}
	}

	private void markMessagesAsRead()
	{
		Cursor cursor = getActivity().getContentResolver().query(EventsContract.Message.CONTENT_URI, EventsContract.Message.PROJECTION, MARK_AS_READ_WHERE, new String[]{getReceiverUri().getSearchEventReference()}, null);
		// The query only checks that at least one row matches; the cursor is closed before the
		// update.
		if (cursor != null && cursor.moveToFirst())
		{
			Log.d("markMessageAsRead count:" + cursor.getCount());
			cursor.close();
			ContentValues contentValues = new ContentValues();
			// Both branches clear new and set dirty; only enabled read receipts also set state to
			// 1.
			if (VippieApplication.getSettings().isReadReceiptsEnabled())
			{
				contentValues.put("new", 0);
				contentValues.put("state", 1);
				contentValues.put("dirty", 1);
			}
			else
			{
				contentValues.put("new", 0);
				contentValues.put("dirty", 1);
			}
			getActivity().getContentResolver().update(EventsContract.Message.CONTENT_URI, contentValues, MARK_AS_READ_WHERE, new String[]{getReceiverUri().getSearchEventReference()});
		}
		else if (cursor != null)
		{
			cursor.close();
		}
	}

	@Override
	protected Uri getBackgroundUriPath()
	{
		IPoliciesRepository storage = new PoliciesRepository();
		// The policy is looked up by the user part of the receiver's formatted URI.
		return storage.fetch(getReceiverUri().buildFormattedUri().getUser(), 0).getBackgroundImageUri();
	}

	@Override
	protected Contact getCurrentContact()
	{
		return mContact;
	}

	protected static class MessageEntryTypeProvider implements IEntryTypeProvider
	{
		/**
		 * Filled once in the static block; LinkedHashMap keeps the factory map's iteration order,
		 * which fixes the subtype order in sEventsList.
		 */
		final static LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<>();
		final static List<Integer> sEventsList;

		static
		{
			for (Map.Entry<Integer, IEventFactory> entry : EventFactoryProvider.getMessageSubEventTypeMap().entrySet())
			{
				sEventsMap.put(entry.getKey(), entry.getValue().getEntry());
			}
			sEventsList = new ArrayList<>(sEventsMap.keySet());
		}

		@Override
		public Collection<EventEntry> getEventTypeMap()
		{
			return sEventsMap.values();
		}

		/**
		 * Indices from getIndexOfType must fall within 0 to size*2-1 for this count to hold.
		 */
		@Override
		public int getViewTypeCount()
		{
			// Two views per each message, mine and not
			return sEventsMap.size() * 2;
		}

		@Override
		public IEntryTypeProvider.ViewMode getViewMode()
		{
			return ViewMode.IN_THREAD;
		}

		@Override
		public EventEntry getEntryByType(Integer eventType, Integer subType)
		{
			// eventType is ignored; lookup is by subtype only and returns null for an unknown
			// subtype.
			return sEventsMap.get(subType);
		}

		/**
		 * Example: subtype at list index 3 with a column value of 1 gives 7. An unknown subtype
		 * makes indexOf return -1, and a column value other than 0 or 1 can fall outside
		 * getViewTypeCount.
		 */
		@Override
		public int getIndexOfType(Integer eventType, Integer subType, Cursor cursor)
		{
			// view type offset taken from the cursor column at index 12
			return sEventsList.indexOf(subType) * 2 + cursor.getInt(12);
		}
	}
}
