/*
 * Shows starred events in a list, covering either one contact's direct chat, one group chat or
 * every thread. newInstance builds an arguments bundle, and onCreateView turns it into an
 * EntryProvider.Type. That type's ordinal becomes the loader id, and onCreateLoader maps the id
 * back to the type to pick the content URI, projection and selection. Loaded cursors go to an
 * EventsAdapter, whose row view types come from the nested StarredMessagesProvider. Tapping a row
 * opens the matching conversation and passes that event's timestamp.
 */
package unique.packagename.features.starredmessages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Collection;

import unique.packagename.R;
import unique.packagename.VippieListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class StarredMessagesFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor>{

	private EventsAdapter mListAdapter;
	private PolicyOptionsChatFragment.ChatType chatType;
	
	/**
	 * Stores the values under the activity's extra keys so that onCreateView and onCreateLoader
	 * can read them back from getArguments.
	 */
	public static StarredMessagesFragment newInstance(String number, boolean allThreads, PolicyOptionsChatFragment.ChatType chatType) {
		StarredMessagesFragment f = new StarredMessagesFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(StarredMessagesActivity.ALL_THREAD_EXTRA, allThreads);
		bundle.putString(StarredMessagesActivity.SET_CONTACT_NUMBER, number);
		bundle.putSerializable(StarredMessagesActivity.SET_CHAT_TYPE, chatType);
		f.setArguments(bundle);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.messages_starred_fragment, null);
		
		EntryProvider.Type filterType;
		// When allThreads is true the chat type is never read. Otherwise FREE_CHAT selects direct
		// messages, and every other chat type, including null, selects group chat.
		if (getArguments().getBoolean(StarredMessagesActivity.ALL_THREAD_EXTRA))
			filterType = EntryProvider.Type.ALL;
		else{
			chatType = (PolicyOptionsChatFragment.ChatType) getArguments().getSerializable(StarredMessagesActivity.SET_CHAT_TYPE);
			if (chatType == PolicyOptionsChatFragment.ChatType.FREE_CHAT)
				filterType = EntryProvider.Type.MESSAGE;
			else
				filterType = EntryProvider.Type.GROUP_CHAT;
		}
		mListAdapter = new EventsAdapter(getContext(), new StarredMessagesProvider(filterType));
		setListAdapter(mListAdapter);
		
		// The filter type's ordinal doubles as the loader id, and onCreateLoader turns it back
		// into the type with values()[id]. The arguments bundle carries the contact number to the
		// query.
		getLoaderManager().initLoader(filterType.ordinal(), getArguments(), this);
		return view;
	}

	@Override
	public String getName(Context context) {
		return null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;

		// The id must be an ordinal produced by initLoader above. An id outside the enum's range
		// throws ArrayIndexOutOfBoundsException.
		EntryProvider.Type type = EntryProvider.Type.values()[id];

		// A type not listed below leaves loader null.
		switch (type) {
		case MESSAGE:
			// Direct messages are filtered to starred rows whose number matches the contact number
			// argument.
			loader = new CursorLoader(
					getActivity(),
					EventsContract.Message.CONTENT_URI,
					EventsContract.DataColumns.PROJECTION,
					"number=? AND star=1",
					new String[]{args.getString(StarredMessagesActivity.SET_CONTACT_NUMBER)},
					null);
			break;
		case GROUP_CHAT:
			// Group chat queries the joined URI with the same number-and-star filter.
			loader = new CursorLoader(
					getActivity(),
					EventsContract.GroupChat.CONTENT_JOIN_URI,
					EventsContract.DataColumns.JOINED_PROJECTION,
					"number=? AND star=1",
					new String[]{args.getString(StarredMessagesActivity.SET_CONTACT_NUMBER)},
					null);
			break;
		case ALL:
			// ALL drops the number filter and keeps every starred row from the joined data URI.
			loader = new CursorLoader(
					getActivity(),
					EventsContract.DataColumns.CONTENT_JOIN_URI,
					EventsContract.DataColumns.JOINED_PROJECTION,
					"star=1",
					null,
					null);
			break;
		}
		
		return loader;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The row's tag must be an EventEntry.ViewHolder; its data field is the event shown in
		// that row.
		EventEntry.ViewHolder holder = (EventEntry.ViewHolder) v.getTag();

		showMessagesThread(holder.data);
	}
	
	private void showMessagesThread(EventData data) {
		Intent intent = null;
		// Only direct-message and group-chat events open a screen. Any other type leaves intent
		// null, and the tap does nothing.
		switch (data.getType()) {
		case EventsContract.Message.CONTENT_ITEM_TYPE:
			intent = MessagesFragmentActivity.newInstance(getActivity(), data.getRemoteSipUri(), null);
			// The timestamp extra tells the conversation which message to jump to.
			intent.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.getTimestamp());
			break;
		case EventsContract.GroupChat.CONTENT_ITEM_TYPE:
			intent = GroupChatActivity.newInstance(getActivity(),
					data.getNumber());
			intent.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.getTimestamp());
			break;
		}

		if (intent != null) {
			// CLEAR_TOP finishes the activities above an existing instance of the conversation
			// instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Serves EntryProvider's entries for one filter type to the adapter in starred view mode.
	 */
	private static class StarredMessagesProvider implements IEntryTypeProvider {

		private EntryProvider.Type filterType;

		public StarredMessagesProvider(EntryProvider.Type type) {
			filterType = type;
		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return EntryProvider.getEventMap(filterType);
		}

		/**
		 * For example, three entries in the map report six view types, one pair per entry,
		 * matching the range built in getIndexOfType.
		 */
		@Override
		public int getViewTypeCount() {
			return EntryProvider.getEventMap(filterType).size() * 2; // *2 because in list star are show in same item as a list item
																	 // all states are shown
		}
		
		@Override
		public IEntryTypeProvider.ViewMode getViewMode() {
			return ViewMode.STARRED;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subtype) {
			return EntryProvider.getEntryByType(type, subtype);
		}
		
		/**
		 * Each entry index owns two consecutive view types. For example, index 2 with column 12
		 * holding 1 gives 2*2+1 = 5, which stays below the six types reported for three entries.
		 */
		@Override
		public int getIndexOfType(Integer type, Integer subtype, Cursor cursor) {
			// column 12 holds the star flag
			return (EntryProvider.getIndexOfType(type, subtype, filterType) * 2 + cursor.getInt(12));
		}
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor returnCursor) {
		// Each finished load replaces the adapter's cursor, so a reload refreshes the list.
		mListAdapter.changeCursor(returnCursor);
	}

	/**
	 * The adapter is left as it is on reset.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}


	
}
