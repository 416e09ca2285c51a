/*
 * Shows one data-usage row per cursor row, either as a message count or as a byte size. The mode
 * is fixed at construction, and bindView follows it on every bind. newView only attaches the value
 * TextView to the holder that inflateWrappedView has already stored as the view's tag.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.StorageUtils;

public class MessageDataUsageEventEntry extends EventEntry {
	
	public final static int MODE_MESSAGES_COUNT = 0;
	public final static int MODE_MESSAGES_SIZE = 1;

	public static class ViewHolder extends EventEntry.ViewHolder {
        public TextView dataUsage;
		public ViewHolder(IEntryCache adapterScopeCache) {
			super(adapterScopeCache);
		}
	}
	
	/**
	 * Any value other than MODE_MESSAGES_COUNT selects the size display in bindView.
	 */
	private int mMode = MODE_MESSAGES_COUNT;

	public MessageDataUsageEventEntry(int mode) {
		mMode = mode;
	}

	@Override
	protected MessageDataUsageEventEntry.ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
		return new MessageDataUsageEventEntry.ViewHolder(adapterScopeCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent,
			Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache adapterScopeCache) {


		View view = inflateWrappedView(inflater, parent, cursor, R.layout.data_usage_list_row, viewMode, adapterScopeCache);

		// This cast depends on the tag set during inflation already being this class's ViewHolder.
		MessageDataUsageEventEntry.ViewHolder holder=(MessageDataUsageEventEntry.ViewHolder)view.getTag();

		holder.dataUsage = (TextView) view.findViewById(R.id.data_usage_value);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryScopeCache) {
		super.bindView(view, context, cursor, searchQuery, entryScopeCache);

		MessageDataUsageEventEntry.ViewHolder holder = (MessageDataUsageEventEntry.ViewHolder)view.getTag();
		if (mMode == MODE_MESSAGES_COUNT) {
			setCount(holder, cursor);
		} else {
			setSize(holder, cursor);
		}
		
	}

	private void setCount(MessageDataUsageEventEntry.ViewHolder holder, Cursor cursor) {
		// If the cursor has no "count" column the text is not set at all, so a recycled row keeps
		// its previous value.
		int countColumnIndex = cursor.getColumnIndex("count");
		if (countColumnIndex > -1) {
			int count = cursor.getInt(countColumnIndex);
			holder.dataUsage.setText(String.valueOf(count));
		}
	}
	
	private void setSize(MessageDataUsageEventEntry.ViewHolder holder, Cursor cursor) {
		// The size is read from the fixed column position 25, not looked up by name, so it depends
		// on the query's column order. The byte count is then formatted by
		// StorageUtils.humanReadableByteCount.
		long size = cursor.getLong(25);
		holder.dataUsage.setText(StorageUtils.humanReadableByteCount(size, true));
	}
}
