/*
 * Renders a single call row in the contact-info call list. newView inflates
 * contact_info_callslog_list_row and keeps the duration and direction views on the holder.
 * bindView does not call the base bind; it builds holder.data from the current cursor row through
 * a factory chosen by two cursor columns. It then writes the direction text, the hh:mm:ss duration
 * and the formatted date-time. onItemClick does nothing, so a tap starts no action.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;

public class CallEventEntry extends EventEntry {
	/**
	 * Static nested holder, so it keeps no reference to the entry that created it.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {

		public TextView directionText;

		public TextView duration;
		
		public TextView date_day;

		public ViewHolder(IEntryCache adapterScopeCache) {
			super(adapterScopeCache);
		}
	}


	private SimpleDateFormat dateFormater;

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
		return new ViewHolder(adapterScopeCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parentView, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache adapterScopeCache) {
		final View view = inflateWrappedView(inflater, parentView, cursor, R.layout.contact_info_callslog_list_row, viewMode, adapterScopeCache);
		final ViewHolder holder = (ViewHolder) view.getTag();

		holder.duration = (TextView) view.findViewById(R.id.calllog_row_duration);
		holder.directionText = (TextView) view.findViewById(R.id.calllog_row_direction);

		// Stores the same holder again after its view fields are filled.
		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryScopeCache) {
		// The base bind is skipped, so everything this row shows is set by the steps below.
		final ViewHolder holder = (ViewHolder) view.getTag();
		// Columns 6 and 7 are read by position, so the cursor's projection must keep those two
		// values at exactly these indexes.
		IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
		// The factory builds the data from the cursor's current row, which must stay positioned on
		// this row until newData returns.
		holder.data = factory.newData(cursor);
		setDirection(holder, context);
		setDuration(holder);
		setDateAndTime(holder);
	}

	private void setDuration(ViewHolder holder) {
		int total = ((CallEventData) holder.data).getCallDuration();
		int hours = total / 3600;
		int minutes = (total % 3600) / 60;
		// Equals total % 60. For 3725 seconds this gives 1 hour, 2 minutes and 5 seconds, printed
		// as "01:02:05".
		int seconds = (total % 3600) % 60;

		// A zero is prepended only below 10, so values of 100 hours or more print in full, for
		// example "100:00:00".
		String h = (hours < 10 ? "0" : "") + hours;
		String m = (minutes < 10 ? "0" : "") + minutes;
		String s = (seconds < 10 ? "0" : "") + seconds;

		holder.duration.setText(String.format("%s:%s:%s", h, m, s));
	}

	private void setDirection(ViewHolder holder, Context context) {
		// Checked because a layout may not contain the direction view.
		if (holder.directionText != null) {
			// An unknown direction gives null here, and TextView shows empty text for it.
			holder.directionText.setText(getDirectionAsText(holder.data.getDirection(), context));
		}
	}

	private void setDateAndTime(ViewHolder holder) {
		holder.date.setText(DateAndTimeFormater.formatDateTimeAsListRow(holder.date.getContext(), new Date(holder.data.getTimestamp())));
	}
	
	private void setDateDay(ViewHolder holder) {
		holder.date_day.setText(DateAndTimeFormater.formatDateDayAsListRow(holder.date.getContext(), new Date(holder.data.getTimestampDate())));
	}

	@Override
	public void onItemClick(View view, Activity activity, Object cache) {
	}

	private int getIconForCallType(int callType) {
		int resourceId;
		switch (callType) {
		case EventsContract.Call.Direction.OUTGOING:
			resourceId = R.drawable.callslog_outgoing;
			break;
		case EventsContract.Call.Direction.INCOMING:
			resourceId = R.drawable.callslog_incoming;
			break;
		case EventsContract.Call.Direction.MISSED:
			resourceId = R.drawable.callslog_incoming_missed;
			break;
		case EventsContract.Call.Direction.FAILED:
			resourceId = R.drawable.callslog_outgoing_failed;
			break;
		default:
			resourceId = 0;
			break;
		}
		return resourceId;
	}
	
	@Nullable
	private String getDirectionAsText(int callType, Context context) {
		String directionText;
		switch (callType) {
		case EventsContract.Call.Direction.OUTGOING:
			directionText = context.getString(R.string.calllog_outgoing_call);
			break;
		case EventsContract.Call.Direction.INCOMING:
			directionText = context.getString(R.string.calllog_incoming_call);
			break;
		case EventsContract.Call.Direction.MISSED:
			directionText = context.getString(R.string.calllog_view_missed);
			break;
		case EventsContract.Call.Direction.FAILED:
			directionText = context.getString(R.string.calllog_failed_call);
			break;
		default:
			directionText = null;
			break;
		}
		return directionText;
	}

}
