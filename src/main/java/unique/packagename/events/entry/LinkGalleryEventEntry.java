/*
 * Renders a link preview row in the gallery layout, showing the host, an optional icon, a headline
 * that falls back to the URL, and a description. It has no message body and no click handling of
 * its own. As in the other link row, a missing headline triggers saveForProcessing unless the data
 * is pending or in error.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.imageloader.AppImageLoader;

public class LinkGalleryEventEntry extends EventEntry {

    public static class ViewHolder extends EventEntry.ViewHolder {
        private TextView headline;
        private TextView description;
        private TextView uri;
        private ImageView image;

        public ViewHolder(IEntryCache adapterScopeCache) {
            super(adapterScopeCache);
        }
    }

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
        return new ViewHolder(adapterScopeCache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
            IEntryTypeProvider.ViewMode mode, IEntryCache adapterScopeCache) {
        View v = inflateWrappedView(inflater, parent, cursor, R.layout.link_gallery_attachment_item, mode,
                adapterScopeCache);
        // The cast relies on the tag being the holder built by getViewHolderInstance.
        ViewHolder holder = (ViewHolder)v.getTag();

        holder.headline = (TextView)v.findViewById(R.id.headline);
        holder.description = (TextView)v.findViewById(R.id.description);
        holder.uri = (TextView)v.findViewById(R.id.url);
        holder.image = (ImageView)v.findViewById(R.id.image);

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor, EventsSearchQuery searchQuery,
            IEntryCache entryScopeCache) {
        super.bindView(v, context, cursor, searchQuery, entryScopeCache);

        ViewHolder holder = (ViewHolder)v.getTag();

        LinkEventData data = (LinkEventData) holder.data;

        // Shows only the host; an empty URL clears the field so a recycled row does not keep the
        // previous host.
        if (TextUtils.isEmpty(data.getUrl())) {
            holder.uri.setText("");
        } else {
            holder.uri.setText(Uri.parse(data.getUrl()).getHost());
        }

        // Visibility is set both ways because a previous row may have hidden the reused view.
        if (TextUtils.isEmpty(data.getIconLink())) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            AppImageLoader.getInstance()
                    .displayImage(data.getIconLink(), holder.image);
        }

        // Falls back to the raw URL when no headline has been fetched.
        if (TextUtils.isEmpty(data.getHeadLine())) {
            holder.headline.setText(data.getUrl());
        } else {
            holder.headline.setText(data.getHeadLine());
        }
        holder.description.setText(data.getDescription());

        // The pending and error checks stop repeated requests across rebinds while one is in
        // flight or has failed.
        if (TextUtils.isEmpty(data.getHeadLine())) {
            if (!data.isPendingTransaction()) {
                if (!data.isError()) {
                    data.saveForProcessing(context);
                }
            }
        }
    }
}
