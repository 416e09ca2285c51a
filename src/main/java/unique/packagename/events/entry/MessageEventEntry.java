/*
 * Renders plain-text message events as HTML-formatted, emoticon-aware text. newView reuses the
 * holder from the inflated view's tag, adds the body and tiny-component views to it, and creates
 * the image getter. setText turns the event's "data1" value into HTML, pads it, decorates it and
 * passes it to highlightText for the search query. Outgoing messages get white body and date text.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;

public class MessageEventEntry extends EventEntry {
	
	public static class ViewHolder extends EventEntry.ViewHolder {
        public TextView body;
		public ViewHolder(IEntryCache adapterScopeCache) {
			super(adapterScopeCache);
		}
	}
	
	/**
	 * A new getter is created in every newView call and replaces the previous one, so all binds
	 * use the getter from the most recent inflation.
	 */
	private EmotIconsImageGetter mEmotIconsImageGetter;

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
		return new ViewHolder(adapterScopeCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache adapterScopeCache) {
        View v = inflateWrappedView(inflater, parent, cursor, R.layout.message_plain_item, viewMode, adapterScopeCache);
		ViewHolder holder = (ViewHolder)v.getTag();
        holder.body = (TextView) v.findViewById(R.id.messages_list_row_text);
		holder.tinyComponent = (FrameLayout) v.findViewById(R.id.tiny_component);
		mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());
		return v;
	}

	@Override
	public void bindView(View view, Context context,
			Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryScopeCache) {
		super.bindView(view, context, cursor, searchQuery, entryScopeCache);
		ViewHolder holder = (ViewHolder) view.getTag();
        setText(holder, searchQuery);
		// Only outgoing messages set a colour here; incoming binds leave the text colours as they
		// are.
		if (!holder.data.isIncoming()) {
			int color = context.getResources().getColor(R.color.white);
			holder.body.setTextColor(color);
			holder.date.setTextColor(color);
		}
	}
	
	private void setText(ViewHolder holder, EventsSearchQuery query) {
		
		Spanned htmlBody = null;
		// Both branches append a run of non-breaking spaces after the formatted text; the outgoing
		// run is longer than the incoming one.
		if (holder.data.isIncoming()) {
			htmlBody = Html.fromHtml(
					MessageHtmlFormater.formatAsHtml(holder.data.getData("data1"))
							+ " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;",
					mEmotIconsImageGetter, null);
		} else {
			htmlBody = Html.fromHtml(
					MessageHtmlFormater.formatAsHtml(holder.data.getData("data1"))
							+ " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;",
					mEmotIconsImageGetter, null);
		}
		// The decorator's result is cast to Spanned, so a return of any other CharSequence type
		// would throw ClassCastException here.
		Spanned decorated = (Spanned) StringDecorator.getDecoratedString(htmlBody);
		highlightText(holder.body, decorated, query);
	}
}
