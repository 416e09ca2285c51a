package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;

/**
 * Row in the threads list that shows a summary of the thread's latest event, an unread counter and
 * an archived marker.
 */
public class MessageAggregateEventEntry extends EventEntry {
	private EmotIconsImageGetter mEmotIconsImageGetter;
	
	public static class ViewHolder extends EventEntry.ViewHolder{
		public View actionIcon;
		public Animation animationVideoIndicator;
		public ImageView contactVideoIndicator;
		public TextView body;
		public TextView newCount;
		public TextView archivedLabel;

		public ViewHolder(IEntryCache adapterScopeCache) {
			super(adapterScopeCache);
		}
	}
	
	@Override
	protected MessageAggregateEventEntry.ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
		return new MessageAggregateEventEntry.ViewHolder(adapterScopeCache);
	}
	
	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent,
			Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache adapterScopeCache) {
			// Recreated on every newView from the inflater's context. All rows bound afterwards
			// share this single instance.
			mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());		

			View view = inflateWrappedView(inflater, parent, cursor, R.layout.messages_threads_list_row, viewMode, adapterScopeCache);
			
			// Expects the wrapped inflation to have tagged the view with this entry's ViewHolder
			// type; the cast fails otherwise.
			MessageAggregateEventEntry.ViewHolder holder=(MessageAggregateEventEntry.ViewHolder)view.getTag();
			
			holder.actionIcon = view.findViewById(R.id.messages_threads_list_row_add_contact);
			holder.body = (TextView)view.findViewById(R.id.body);
			holder.newCount =(TextView)view.findViewById(R.id.messages_threads_list_number);
			holder.archivedLabel = (TextView)view.findViewById(R.id.messages_thread_archived);
			return view;
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryScopeCache) {
		super.bindView(view, context, cursor, searchQuery, entryScopeCache);
		MessageAggregateEventEntry.ViewHolder holder = (MessageAggregateEventEntry.ViewHolder)view.getTag();
		// The counter view can be absent from the layout, so it is null-checked.
		if (holder.newCount != null) {
			int newCountInt = holder.data.getNewInt();
				// Both branches set the date colour, so a reused row never keeps the unread tint
				// from an earlier thread.
				if (newCountInt > 0) {
					holder.newCount.setVisibility(View.VISIBLE);
					holder.newCount.setText(Integer.toString(newCountInt));
					holder.date.setTextColor(
							context.getResources().getColor(R.color.yungo_purple));
				} else {
					holder.newCount.setVisibility(View.GONE);
					holder.date.setTextColor(
							context.getResources().getColor(R.color.vippie_dark_gray));
				}
		}
		setBody(holder,context);
		if(holder.data.getThread().isArchived()){
			holder.archivedLabel.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.GONE);			
		}
	}
	
	private void setBody(MessageAggregateEventEntry.ViewHolder holder,Context context){
		 // Media and other non-text subtypes show a fixed label from EmojiMap. Subtypes 3 and 4
		 // append a formatted duration from data4, 5 appends data2, and 6 appends data5. Subtype 7
		 // and any unlisted subtype fall through to the message text.
		 switch (holder.data.getSubtype()){
		 case EventsContract.Location.CONTENT_ITEM_SUBTYPE:
				holder.body.setText(EmojiMap.getContent(context,EventsContract.Location.CONTENT_ITEM_SUBTYPE));
		        break;  
		        
		case EventsContract.Image.CONTENT_ITEM_SUBTYPE:
			holder.body.setText(EmojiMap.getContent(context,EventsContract.Image.CONTENT_ITEM_SUBTYPE));
			break;
			
		case EventsContract.Video.CONTENT_ITEM_SUBTYPE:
			String videoDuration=holder.data.getData("data4");
			holder.body.setText(EmojiMap.getContent(context,EventsContract.Video.CONTENT_ITEM_SUBTYPE)+" "+DateAndTimeFormater.getDuration(videoDuration));
			break;    
			
		case EventsContract.Audio.CONTENT_ITEM_SUBTYPE:
			String audioDuration=holder.data.getData("data4");
			holder.body.setText(EmojiMap.getContent(context,EventsContract.Audio.CONTENT_ITEM_SUBTYPE)+" "+DateAndTimeFormater.getDuration(audioDuration));
			break;
			
		case EventsContract.ContactVCard.CONTENT_ITEM_SUBTYPE:
			String contactName=holder.data.getData("data2");
			holder.body.setText(EmojiMap.getContent(context,EventsContract.ContactVCard.CONTENT_ITEM_SUBTYPE)+" "+contactName);
			break;
			
		case EventsContract.File.CONTENT_ITEM_SUBTYPE:
			String fileName=holder.data.getData("data5");
			holder.body.setText(EmojiMap.getContent(context,EventsContract.File.CONTENT_ITEM_SUBTYPE)+" "+fileName);
			break;
			
		case EventsContract.Stickers.CONTENT_ITEM_SUBTYPE:
			holder.body.setText(EmojiMap.getContent(context,EventsContract.Stickers.CONTENT_ITEM_SUBTYPE));
			break;
			
		default:
			setFormattedAndDecoraredText(holder);
			break;		
		}
	}
	
	/**
	 * The body is converted to HTML with emoticon images, decorated, then highlighted with the
	 * row's search query.
	 */
	private void setFormattedAndDecoraredText(MessageAggregateEventEntry.ViewHolder holder){
		 Spanned htmlBody = Html.fromHtml(MessageHtmlFormater.formatAsHtml(holder.data.getMessageBody()),
				 mEmotIconsImageGetter, null);
		 Spanned decorated=(Spanned) StringDecorator.getDecoratedString(htmlBody);
		 highlightText(holder.body, decorated, holder.searchQuery);
	}

}
