/*
 * Shows one message as a list row loaded from the events content provider, with a child fragment
 * above it for delivery details. onCreateView picks MESSAGE or GROUP_CHAT from the message, builds
 * the adapter with a MessagesProvider for that type, and starts a loader whose id is the type's
 * ordinal. onCreateLoader maps that id back to the type to choose the URI and projection.
 * onViewCreated then adds EventDetailsDataFragment or GcEventDetailsDataFragment to match the
 * type.
 */
package unique.packagename.messages.info;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

import unique.packagename.R;
import unique.packagename.VippieListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EntryProvider.Type;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.view.EventsWithSectionAdapter;

public class EventDetailsFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String P_EXTRA_MESSAGE = "msg";
	private EventsWithSectionAdapter mListAdapter;
	private EventData mMessage;
	private Type messageType;

	public static EventDetailsFragment newInstance(EventData message) {
		EventDetailsFragment f = new EventDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(P_EXTRA_MESSAGE, message);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_info_fragment, container, false);
		mMessage = getArguments().getParcelable(P_EXTRA_MESSAGE);
		// Type 3 selects MESSAGE; any other value, not just group chats, falls to GROUP_CHAT.
		if (mMessage.getType()==3) {
			messageType = Type.MESSAGE;
		} else {
			messageType = Type.GROUP_CHAT;
		}
		mListAdapter = new EventsWithSectionAdapter(getContext(),new MessagesProvider(messageType));
		setListAdapter(mListAdapter);
		// Using the ordinal as the loader id lets onCreateLoader recover the type with no extra
		// arguments.
		getLoaderManager().initLoader(messageType.ordinal(),null,this);
		return view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Fragment f;
		if (messageType.equals(Type.MESSAGE)) {
			f = EventDetailsDataFragment.newInstance(mMessage);
		} else {
			f = GcEventDetailsDataFragment.newInstance(mMessage);
		}
		// Runs after onCreateView, which has already set messageType and mMessage.
		getChildFragmentManager().beginTransaction().replace(R.id.message_info_data_container, f).commit();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Type type = Type.values()[id];
		long msgId = mMessage.getId();
		// Stays null for any Type other than the two cases below, but only onCreateView's two
		// values can reach here.
		CursorLoader loader = null;
		switch (type) {
			case MESSAGE:
				loader = new CursorLoader(
						getActivity(),
						EventsContract.Message.CONTENT_URI,
						EventsContract.DataColumns.PROJECTION,
						"events._id=? ",
						new String[]{String.valueOf((msgId))},
						null
				);
				break;
			case GROUP_CHAT:
				loader = new CursorLoader(
						getActivity(),
						EventsContract.GroupChat.CONTENT_JOIN_URI,
						EventsContract.DataColumns.JOINED_PROJECTION,
						"events._id=? ",
						new String[]{String.valueOf((msgId))},
						null
				);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mListAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Passing null detaches the adapter from the cursor the loader is about to release.
		mListAdapter.changeCursor(null);
	}

	private static class MessagesProvider implements IEntryTypeProvider {
		private Type filterType;

		MessagesProvider(Type filterType){
			this.filterType = filterType;
		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return EntryProvider.getEventMap(filterType);
		}

		@Override
		public int getViewTypeCount() {
			// Gives two view types per entry, matching the doubling in getIndexOfType.
			return EntryProvider.getEventMap(filterType).size() * 2;
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.IN_THREAD;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subtype) {
			return EntryProvider.getEntryByType(type, subtype);
		}

		@Override
		public int getIndexOfType(Integer type, Integer subtype, Cursor cursor) {
			// Doubles the entry index and adds the value in cursor column 12, so index 3 with
			// column 12 equal to 1 gives 7. The result stays below getViewTypeCount only while
			// that column holds 0 or 1.
			return EntryProvider.getIndexOfType(type,subtype,filterType)*2+cursor.getInt(12);
		}
	}
}
