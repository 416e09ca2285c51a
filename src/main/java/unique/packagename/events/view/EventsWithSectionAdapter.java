/*
 * Same per-row routing to EventEntry objects as the plain events adapter, built on
 * SectionCursorAdapter so dated header rows appear between groups. Header rows keep view type 0,
 * and every entry type is shifted up by one. A reply listener set on the adapter is attached to
 * each entry as its views are created. Upload or download progress is routed back to an entry's
 * cache by event type and subtype. The header text is a date formatted from the group value.
 */
package unique.packagename.events.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.attachement.Progress;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.cache.AdapterScopeCache;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.entry.cache.IProgressEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.SectionCursorAdapter;

public class EventsWithSectionAdapter extends SectionCursorAdapter {
	
	private final EventsSearchQuery mSearchQuery;
	private IEntryTypeProvider mEntryProvider;
	private Map<EventEntry, IEntryCache> mCacheForEntryMap = new HashMap<EventEntry, IEntryCache>();
	private IEntryCache mAdapterCache = new AdapterScopeCache();
	private LayoutInflater mLayoutInflater;
	/**
	 * Copied onto an entry only inside newView, so it must be set before the list creates views to
	 * reach them.
	 */
	private EventEntry.OnClickReplayListener onClickReplayListener;
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat(
	"MMMM dd, yyyy");

	public EventsWithSectionAdapter(Context context, IEntryTypeProvider entryProvider, EventsSearchQuery searchQuery) {
		// Header rows use the header_section_row layout; the value 9 is handed on to
		// SectionCursorAdapter as it stands.
		super(context, null, R.layout.header_section_row, 9);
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
	public EventsWithSectionAdapter(Context context, IEntryTypeProvider entryProvider) {
	    this(context, entryProvider, null);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		//the constant number 6 represents the cursor column in which we have stored type enum
		//the constant number 7 represents the cursor column in which we have stored subType enum
		EventEntry eventEntry = mEntryProvider.getEntryByType(cursor.getInt(6), cursor.getInt(7));
		// The listener is stored on the shared EventEntry instance, so all rows of that type end
		// up with the listener set most recently.
		eventEntry.setOnClickReplayListener(onClickReplayListener);
		return eventEntry.newView(mLayoutInflater, parent, cursor, mEntryProvider.getViewMode(), mAdapterCache);
	}

	@Override
	public void bindView(View viewGroup, Context context, Cursor cursor) {
		EventEntry eventEntry = mEntryProvider.getEntryByType(cursor.getInt(6), cursor.getInt(7));
		IEntryCache entryCache = mCacheForEntryMap.get(eventEntry);
		eventEntry.bindView(viewGroup, context, cursor, mSearchQuery, entryCache);
	}
	

	
	/**
	 * Resolves the row like the other handlers but forwards it to the entry as onItemClick.
	 */
	public void onItemSelected(int position, View listItemView, Activity activity){
		Cursor cursor = (Cursor) getItem(position);
		EventEntry eventEntry = mEntryProvider.getEntryByType(cursor.getInt(6), cursor.getInt(7));
		IEntryCache entryCache = mCacheForEntryMap.get(eventEntry);
		eventEntry.onItemClick(listItemView, activity, entryCache);
	}
	
	private int getItemViewType(Cursor cursor) {
		return mEntryProvider.getIndexOfType(cursor.getInt(6), cursor.getInt(7), cursor);
	}
	
	@Override
	public String getGroupCustomFormat(Object group) {
		String fdate = null;
		if(group != null) {
			// The group must be a String holding epoch milliseconds, or the cast or parseLong
			// throws; for example "86400000" formats as "January 02, 1970" in UTC with an English
			// locale.
			long lgroup = Long.parseLong((String) group);
			fdate = dateFormatter.format(lgroup);
		}
		return fdate;
	}
	
	@Override
	public int getItemViewType(int position) {
		int typeView = 0;
		// A type of 0 from SectionCursorAdapter marks a header row, which keeps type 0; any other
		// row is mapped from its cursor, so entry index 2 becomes type 3.
		if(super.getItemViewType(position) != 0) {
			Cursor cursor = (Cursor) getItem(position);
			//plus 1, so that the header type stays at 0
			typeView = 1 + getItemViewType(cursor);
		}
		return typeView;
	}
	
	@Override
	public int getViewTypeCount() {
		//plus 1, so that there will be a type for the header
		return mEntryProvider.getViewTypeCount() + 1;
	}
	
    /**
     * Releases each per-entry cache and then the shared adapter cache.
     */
    public void destroy() {
        for (IEntryCache entryCache: mCacheForEntryMap.values()){
            entryCache.destroy();
        }
        mAdapterCache.destroy();
    }
    
    public void setOnClickReplayListener(EventEntry.OnClickReplayListener onClickReplayListener) {
    	this.onClickReplayListener = onClickReplayListener;
	}
    
    public boolean onProgressChanged(Progress progress) {
    	// Finds the entry by the progress event's own type and subtype, not by a cursor row.
    	EventEntry eventEntry = mEntryProvider.getEntryByType(progress.getEventType(), progress.getEventSubType());
    	IEntryCache entryCache = mCacheForEntryMap.get(eventEntry);
    	// instanceof is false for a null cache, so entries without a cache or with a non-progress
    	// cache return false and the progress is dropped.
    	if( entryCache instanceof IProgressEntryCache) {
    		((IProgressEntryCache)entryCache).setProgress(progress);
    		return  true;
    	}
    	return false;
    }
}
