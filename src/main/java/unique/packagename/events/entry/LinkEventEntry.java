/*
 * Renders a chat row for a message with a link preview: the URL's host, an optional icon, a
 * headline that falls back to the raw URL, a description and the formatted message body with
 * emoticons. When no headline is known yet, binding hands the data to saveForProcessing, unless a
 * transaction is pending or the data is in error. Clicking opens the URL through an ACTION_VIEW
 * intent.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.imageloader.AppImageLoader;

public class LinkEventEntry extends EventEntry {

    /**
     * Created in newView and used by bindView, so newView must run on this instance before any
     * bind; each newView replaces it with one for that inflater's context.
     */
    private EmotIconsImageGetter mEmotIconsImageGetter;

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
        return new ViewHolder(adapterScopeCache);
    }

    public static class ViewHolder extends EventEntry.ViewHolder {
        private TextView headline;
        private TextView description;
        private TextView uri;
        private ImageView image;
        private TextView body;

        public ViewHolder(IEntryCache adapterScopeCache) {
            super(adapterScopeCache);
        }
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
            IEntryTypeProvider.ViewMode mode, IEntryCache adapterScopeCache) {
        View v = inflateWrappedView(inflater, parent, cursor, R.layout.link_attachment_item, mode,
                adapterScopeCache);
        ViewHolder holder = (ViewHolder)v.getTag();
        holder.headline = (TextView) v.findViewById(R.id.headline);
        holder.description = (TextView) v.findViewById(R.id.description);
        holder.uri = (TextView) v.findViewById(R.id.url);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.body = (TextView) v.findViewById(R.id.message_body);
        holder.tinyComponent = (FrameLayout) v.findViewById(R.id.tiny_component);

        mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor, EventsSearchQuery searchQuery,
            IEntryCache entryScopeCache) {
        super.bindView(v, context, cursor, searchQuery, entryScopeCache);

        ViewHolder holder = (ViewHolder)v.getTag();

        LinkEventData data = (LinkEventData) holder.data;

        // Only the host part of the URL is shown; an empty URL clears the text so a recycled row
        // shows nothing stale.
        if (TextUtils.isEmpty(data.getUrl())) {
            holder.uri.setText("");
        } else {
            holder.uri.setText(Uri.parse(data.getUrl()).getHost());
        }

        // The icon view is hidden when there is no icon link and made visible again otherwise,
        // since rows are reused.
        if (TextUtils.isEmpty(data.getIconLink())) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            AppImageLoader.getInstance()
                    .displayImage(data.getIconLink(), holder.image);
        }

        // Without a headline, the full URL stands in as the title.
        if (TextUtils.isEmpty(data.getHeadLine())) {
            holder.headline.setText(data.getUrl());
        } else {
            holder.headline.setText(data.getHeadLine());
        }
        holder.description.setText(data.getDescription());
        setFormattedAndDecoratedText(holder, searchQuery);

        // A missing headline also asks for processing; the pending and error checks stop each
        // rebind from requesting it again.
        if (TextUtils.isEmpty(data.getHeadLine())) {
            if (!data.isPendingTransaction()) {
                if (!data.isError()) {
                    data.saveForProcessing(context);
                }
            }
        }
    }

    private void setFormattedAndDecoratedText(ViewHolder holder, final EventsSearchQuery searchQuery) {
        LinkEventData data = (LinkEventData) holder.data;
        // The image getter resolves img tags in the formatted HTML into emoticon drawables.
        Spanned text = Html.fromHtml(MessageHtmlFormater.formatAsHtml(data.getMessageBody()),
                mEmotIconsImageGetter, null);
        highlightText(holder.body,
                StringDecorator.getDecoratedString(text), searchQuery);
    }

    @Override
    public void onItemClick(View view, Activity activity, Object cache) {
        ViewHolder internalHolder = (ViewHolder)view.getTag();
        LinkEventData data = (LinkEventData)internalHolder.data;
        String webUrl = data.getUrl();
        if (!TextUtils.isEmpty(webUrl)) {
            if (!webUrl.startsWith("http")) {
                webUrl = "http://" + webUrl;
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }

}
