/*
 * Renders a group chat notice as a single text row whose text GroupChatUtils builds from the event
 * data and the display name. The layout is always inflated in COMMON mode, whatever mode the
 * caller passes. The holder's name field is repointed at the notification text view, so the base
 * binding and this class share that view. The state icon appears only for errored events, and
 * contact loading leaves the row unchanged.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.GroupChatUtils;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.widget.SendingProgressImageView;

public class GroupChatNotificationEventEntry extends EventEntry {

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
        return new ViewHolder(adapterScopeCache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode,
            IEntryCache adapterScopeCache) {
        View view = inflateWrappedView(inflater, parent, cursor,
                R.layout.groupchat_message_notification_row, IEntryTypeProvider.ViewMode.COMMON, adapterScopeCache);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.name = (TextView) view.findViewById(R.id.nofification_text);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor c, EventsSearchQuery searchQuery,
            IEntryCache entryScopeCache) {
        super.bindView(view, context, c, searchQuery, entryScopeCache);
        ViewHolder holder = (ViewHolder) view.getTag();
        // The text view may be absent from the layout, so binding skips it rather than failing.
        if (holder.name != null) {
            holder.name.setText(GroupChatUtils.getNotificationDescription(context, holder.data, getDisplayName(holder)));
        }
    }

    @Override
    protected void setState(SendingProgressImageView stateImage, EventData data) {
        // The icon may be missing from the layout; non-error states hide it entirely instead of
        // showing progress or delivery state.
        if (stateImage != null) {

            if (data.isError()) {
                stateImage.setVisibility(View.VISIBLE);
                stateImage.readyView(data.getState(), data.getError(), true);
            } else {
                stateImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onContactLoaded(ViewHolder holder) {
        // no op
    }

}
