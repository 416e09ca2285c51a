/*
 * Routes each row of an events cursor to the EventEntry chosen by the row's type and subtype
 * values in columns 6 and 7. The constructor asks every entry from the provider for its own cache
 * once. View creation, binding, clicks and selections then look the entry up again per row and
 * hand it the matching cache. destroy releases all caches when the adapter is finished.
 */
package unique.packagename.events.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.cache.AdapterScopeCache;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;

public class EventsAdapter extends CursorAdapter {
	
	private final EventsSearchQuery mSearchQuery;
	private IEntryTypeProvider mEntryProvider;
	/**
	 * Holds only entries whose initCache returned non-null, so a lookup for any other entry gives
	 * null and that null is passed on to the entry.
	 */
	private Map<EventEntry, IEntryCache> mCacheForEntryMap = new HashMap<EventEntry, IEntryCache>();
	/**
	 * A single cache passed to every newView call, shared by all entry types, unlike the per-entry
	 * caches in mCacheForEntryMap.
	 */
	private IEntryCache mAdapterCache = new AdapterScopeCache();
	private LayoutInflater mLayoutInflater;

	public EventsAdapter(Context context, IEntryTypeProvider entryProvider, EventsSearchQuery searchQuery) {
		// The adapter starts with no cursor and shows no rows until one is supplied through the
		// CursorAdapter API.
		super(context, null, 0);
		this.mEntryProvider = entryProvider;
		this.mSearchQuery = searchQuery;
		
		Collection<EventEntry> eventTypeMapList = mEntryProvider.getEventTypeMap();
		for (EventEntry eventEntry : eventTypeMapList) {
			IEntryCache EventEntryCache = eventEntry.initCache();
			if (EventEntryCache != null) {
				mCacheForEntryMap.put(eventEntry, EventEntryCache);
			}
		}
		mLayoutInflater = LayoutInflater.from(context);
	}
	public EventsAdapter(Context context, IEntryTypeProvider entryProvider) {
	    this(context, entryProvider, null);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		//the constant number 6 represents the cursor column in which we have stored type enum
		//the constant number 7 represents the cursor column in which we have stored subType enum
		EventEntry eventEntry = mEntryProvider.getEntryByType(cursor.getInt(6), cursor.getInt(7));
		// The view mode comes from the provider, so all rows of one adapter share it, whatever
		// their type.
		return eventEntry.newView(mLayoutInflater, parent, cursor, mEntryProvider.getViewMode(), mAdapterCache);
	}

	@Override
	public void bindView(View viewGroup, Context context, Cursor cursor) {
		EventEntry eventEntry = mEntryProvider.getEntryByType(cursor.getInt(6), cursor.getInt(7));
		IEntryCache entryCache = mCacheForEntryMap.get(eventEntry);
		eventEntry.bindView(viewGroup, context, cursor, mSearchQuery, entryCache);
	}
	
	public void onItemClick(int position, View listItemView, Activity activity){
		// CursorAdapter.getItem moves the shared cursor to the position and returns it, so columns
		// 6 and 7 are read from that row.
		Cursor cursor = (Cursor) getItem(position);
		EventEntry eventEntry = mEntryProvider.getEntryByType(cursor.getInt(6), cursor.getInt(7));
		IEntryCache entryCache = mCacheForEntryMap.get(eventEntry);
		eventEntry.onItemClick(listItemView, activity, entryCache);
	}
	
	public void onItemSelected(int position, View listItemView, Activity activity){
		Cursor cursor = (Cursor) getItem(position);
		EventEntry eventEntry = mEntryProvider.getEntryByType(cursor.getInt(6), cursor.getInt(7));
		IEntryCache entryCache = mCacheForEntryMap.get(eventEntry);
		eventEntry.onItemSelected(listItemView, activity, entryCache);
	}
	
	private int getItemViewType(Cursor cursor) {
		// The result is the row's view type, and Android expects it to lie between 0 and
		// getViewTypeCount() minus 1.
		return mEntryProvider.getIndexOfType(cursor.getInt(6), cursor.getInt(7), cursor);
	}
	
	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}
	
	@Override
	public int getViewTypeCount() {
		return mEntryProvider.getViewTypeCount();
	}
	
    /**
     * Destroys the per-entry caches and then the shared one; views should not be bound through
     * this adapter afterwards.
     */
    public void destroy() {
        for (IEntryCache entryCache: mCacheForEntryMap.values()){
            entryCache.destroy();
        }
        mAdapterCache.destroy();
    }

}
