/*
 * Builds and fills list rows for message events read from a database cursor, in three layouts
 * chosen by view mode: in-thread bubbles, starred rows and a common row. inflateWrappedView picks
 * the inflater; each inflater creates a ViewHolder, stores it as the view's tag and records the
 * mode, and bindView later reads that tag back, so bindView needs a view made by these inflaters.
 * bindView turns the cursor row into EventData through a type factory, then fills name, avatar,
 * date, send state, star and an inline replied-event preview. Contact lookup finishes through
 * ContactLoader, which fills name, group sender name and avatar, and drops results meant for a row
 * that has since been rebound.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.entry.IEntryTypeProvider.ViewMode;
import unique.packagename.events.entry.cache.AdapterScopeCache;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.tiny.entry.ITinyEntryTypeProvider;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.SendingProgressImageView;

public class EventEntry {

	/**
	 * Created lazily by setDate and then kept on this entry, so every row bound by the same
	 * EventEntry shares one formatter instance.
	 */
	private SimpleDateFormat dateFormatter;
	
    /**
     * Contact lookup service taken from the provider when the entry is constructed; loadContact
     * sends every asynchronous contact request through it.
     */
    IContactsDAO mContactDAO = ContactsDAOProvider.getProvider();
    /**
     * Read at click time inside the reply preview's click handler, so setting it after rows are
     * bound still affects those rows; null means reply clicks do nothing.
     */
    private OnClickReplayListener onClickReplayListener;
    
    /**
     * Per-instance wrapper around a static subtype map, so all EventEntry instances resolve the
     * same tiny entry objects and can compare them by identity.
     */
    private TinyEntryTypeProvider tinyEntryTypeProvider = new TinyEntryTypeProvider();
    
    /**
     * The base entry returns no cache; setAdditionalName only does work when a holder carries a
     * non-null cache.
     */
    public IEntryCache initCache(){
    	return null;
    }
    
    
    
    /**
     * Every inflater gets its holder through this method, so overriding it lets a subtype attach a
     * ViewHolder subclass that bindView and the setters then receive.
     */
    protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
        return new ViewHolder(adapterScopeCache);
    }
    
    /**
     * Creates the view for the given cursor; the base entry provides none.
     */
    public View newView(LayoutInflater inflater, ViewGroup viewGroup, Cursor cursor, ViewMode viewMode, IEntryCache adapterScopeCache) {
        // The base entry returns no view; inflateWrappedView is the shared helper that builds the
        // framed row around a type-specific layout.
        return null;
    }
    
    /**
     * Inflating the view to display in the entry thread.
     * Specific views will apply additional formatting over this base view action.
     */
    protected View inflateInThreadView(LayoutInflater inflater, Cursor cursor, int layoutId, IEntryCache adapterScopeCache)
    {
    	// The holder keeps the cache it is given, which setAdditionalName later checks.
    	ViewHolder holder = getViewHolderInstance(adapterScopeCache);
        View v;
        // INCOMING in cursor column 12 selects the incoming bubble layout. Any other value,
        // including 0, selects the outgoing one. The same test decides the name view below and the
        // starred layout.
        if(cursor.getInt(12) == EventsContract.DataColumns.Direction.INCOMING)
        	v = inflater.inflate(R.layout.messages_incoming, null);
        else
        	v = inflater.inflate(R.layout.messages_outgoing, null);
        
        // The type-specific layout is inflated into this frame, inside the incoming or outgoing
        // bubble.
        holder.component = (FrameLayout) v.findViewById(R.id.component);
        inflater.inflate(layoutId, holder.component);
        holder.avatar = (ImageView) v.findViewById(R.id.avatar_image);
        holder.imageLoader = AppImageLoader.getInstance();
        // The tag is how bindView finds the holder again when the row is bound or recycled.
        v.setTag(holder);

        // Date, star, state and share views are optional in the bubble layouts; each holder field
        // stays null when its view is missing, and the matching setter then skips it.
        View date = v.findViewById(R.id.date);
        if (date != null)
        {
            holder.date = (TextView) date;
        }
        View star = v.findViewById(R.id.star);
        if (star != null)
        {
            holder.starIcon = (ImageView)star;
        }
        View state = v.findViewById(R.id.state);
    	if (state != null)
        {
            holder.state = (SendingProgressImageView) state;
        }
    	View shareMessage = v.findViewById(R.id.share_message);
    	if (shareMessage != null)
        {
            holder.shareMessage = (ImageView) shareMessage;
        }
    	
        // Column 6 is the event type, the same column bindView passes to the factory lookup; only
        // incoming group-chat rows get a visible sender name view, so all other bubbles leave
        // holder.name null and bindView writes no thread name into them.
        if (cursor.getInt(12) == EventsContract.DataColumns.Direction.INCOMING && EventsContract.GroupChat.CONTENT_ITEM_TYPE == cursor.getInt(6))
        {
            // in group chat must show the sender name for incoming messages
            View name = v.findViewById(R.id.name);
            if(name != null)
            {
                holder.name = (TextView) name;
                holder.name.setVisibility(View.VISIBLE);
            }
        }
        // Stored once at inflate time and reused for outgoing avatars on every later bind of this
        // view.
        holder.myAvatarUri = AvatarManager.getInstance().getMyAvatarUri();
        holder.viewMode = ViewMode.IN_THREAD;
        return v;
    }
    
    /**
     * Wrapping the specific view type with additional formatting.
     * This will select the base view action for the given view mode.
     */
    protected View inflateWrappedView(LayoutInflater inflater, ViewGroup viewGroup, Cursor cursor, int layoutId, ViewMode mode, IEntryCache adapterScopeCache) 
    {
    	View view;
        // IN_THREAD and STARRED need the cursor to choose an incoming or outgoing shell; every
        // other mode falls to the common layout, which inflates layoutId directly with no shell.
        switch (mode)
        {
        case IN_THREAD:
            view = inflateInThreadView(inflater, cursor, layoutId, adapterScopeCache);
            break;
        case STARRED:
            view = inflateStarredView(inflater, cursor, layoutId, adapterScopeCache);
            break;
        default:
            view = inflateCommonView(inflater, layoutId, adapterScopeCache);
            break;
        }
        return view;
    }
    
    /**
     * Inflating the view to display in the entry common thread screen.
     * Specific views for common thread will apply additional formatting over this base view action.
     */
    private View inflateCommonView(LayoutInflater inflater, int layoutId, IEntryCache adapterScopeCache) {

        // Unlike the other two inflaters, the type-specific layout itself is the row here, so
        // name, date, state and avatar must come from layoutId and stay null when it lacks them.
        View v = inflater.inflate(layoutId, null);
        
        ViewHolder holder = getViewHolderInstance(adapterScopeCache);
        
        View name = v.findViewById(R.id.name);
        if(name != null)
            holder.name = (TextView) name;
        View date = v.findViewById(R.id.date);
        if (date != null)
        {
            holder.date = (TextView) date;
        }
        View state = v.findViewById(R.id.state);
        if (state != null)
        {
            holder.state = (SendingProgressImageView) state;
        }
        View avatar = v.findViewById(R.id.avatar_image);
        if (avatar != null)
        {
            holder.avatar = (ImageView) avatar;
        }
        holder.imageLoader = AppImageLoader.getInstance();
        v.setTag(holder);
        holder.viewMode = ViewMode.COMMON;
        return v;
    }
    
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryScopeCache) 
    {
        // Assumes the tag is a ViewHolder set by one of the inflaters above.
        ViewHolder holder = (ViewHolder) view.getTag();
        // Columns 6 and 7 hold type and subtype; an unknown pair falls back to a plain EventData
        // so the row still binds, and a warning is logged.
        IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
        
        holder.searchQuery = searchQuery;
        
        if (null == factory)
        {
            Log.w("EventEntry", "Cannot bind a factory to type:" + cursor.getInt(6) + " and subtype:" + cursor.getInt(7));
            holder.data = new EventData(cursor);
        }
        else
        {
            holder.data = factory.newData(cursor);
        }
        
        // Cleared before the async lookup starts so a recycled row never shows the previous
        // event's contact while the new one loads; getDisplayName falls back to event data
        // meanwhile.
        holder.contact = null;
        if (holder.name != null && holder.data.getThread() != null)
        {
        	// Thread name is written first, with search highlighting; for rows whose contact is
        	// loaded, setName later overwrites it once the contact arrives.
        	highlightText(holder.name, holder.data.getThread().getName(), searchQuery);
        }
        
        setupBackgroundComponent(holder.component, holder);
        
        // set the remaining views content
        setContactDetailsView(holder);
        
        // setDate fills the standard date and time text; setupDate is a no-op hook here for
        // subtypes that format the date further.
        setDate(holder);
        setupDate(holder.date, holder.data);
        setState(holder.state, holder.data);
        setStar(holder.starIcon, holder.data);
        // Runs last so the replied-event preview is built from the data just assigned to the
        // holder.
        setupTinyEventEntry(holder);
    }
    
    /**
     * No-op hook called from bindView with the bubble frame; in common view it receives null
     * because that inflater never sets component.
     */
    protected void setupBackgroundComponent(FrameLayout background, ViewHolder holder)
    {
        
    }

    public void onItemClick(View view, Activity activity, Object cache) {
    }

    public void onItemSelected(View view, Activity activity, Object cache) {
    }
    
    protected void setupDate(TextView date, EventData eventData) {
    }

    /**
     * Decides per mode whether to wait for a contact lookup: outgoing in-thread rows show the
     * user's own avatar at once, starred rows load a contact only for message and group-chat
     * types, and common rows always load one; a null mode does nothing.
     */
    protected void setContactDetailsView(ViewHolder holder)
    {
        if (null != holder.viewMode)
        {
            switch (holder.viewMode)
            {
            case IN_THREAD:
                if (holder.data.isIncoming())
                {
                    loadContact(holder);
                }
                else
                {
                    if (null != holder.avatar) {
                        // Passes the display name and the mode's font size dimension along with
                        // the own-avatar URI to the image loader.
                        holder.imageLoader.displayPhoto(holder.myAvatarUri, holder.avatar, getDisplayName(holder), holder.viewMode.getPhotoInitialFontSizeDimen());
                    }
                }
                break;
            case STARRED:
                if (holder.data.getType() == EventsContract.Message.CONTENT_ITEM_TYPE)
                {
                    loadContact(holder);
                }
                else if (holder.data.getType() == EventsContract.GroupChat.CONTENT_ITEM_TYPE)
                {
                    if (holder.data.isIncoming())
                    {
                        loadContact(holder);
                    }
                    else
                    {
                        // Outgoing starred group-chat rows never query a contact; the own avatar
                        // and the "you to subject" caption are set right away.
                        holder.imageLoader.displayPhoto(holder.myAvatarUri, holder.avatar, getDisplayName(holder), holder.viewMode.getPhotoInitialFontSizeDimen());
                        setName(holder);
                    }
                }
                break;
            default:    // common view
                loadContact(holder);
                break;
            }
        }
    }

    protected String getNumber(ViewHolder holder)
    {
        // In group chat the sender is gcFrom rather than the event's number, so names and avatars
        // fall back to the person who posted the message.
        return holder.data.isGroupChatType() ? holder.data.getGcFrom() : holder.data.getNumber();
    }

    private void loadContact(ViewHolder holder)
    {
        // The second argument is passed as false; ContactLoader reports back through
        // onContactLoaded.
        mContactDAO.fetchByEvent(holder.data, false, new ContactLoader(holder));
    }
    
    /**
     * Called after a contact lookup; incoming rows in thread and starred modes and all common rows
     * show the remote person's photo, outgoing ones the user's own avatar.
     */
    protected void setAvatar(ViewHolder holder) 
    {
        if (null != holder.viewMode)
        {
            switch (holder.viewMode)
            {
            case IN_THREAD:
            case STARRED:
                if (holder.data.isIncoming())
                {
                    setRemoteAvatar(holder);
                }
                else
                {
                    holder.imageLoader.displayPhoto(holder.myAvatarUri, holder.avatar, getDisplayName(holder), holder.viewMode.getPhotoInitialFontSizeDimen());
                }
                break;
            default:    // common view
                setRemoteAvatar(holder);
                break;
            }
        }
    }
    
    /**
     * Without a loaded contact or thumbnail, displayPhoto gets a null URI plus the display name
     * and the mode's font size, and the view's visibility is left unchanged.
     */
    private void setRemoteAvatar(ViewHolder holder)
    {
        if (holder.avatar != null)
        {
            if (holder.contact != null && holder.contact.getThumbnailUri() != null)
            {
                holder.imageLoader.displayPhoto(holder.contact.getThumbnailUri(), holder.avatar, getDisplayName(holder));
                holder.avatar.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.imageLoader.displayPhoto(null, holder.avatar, getDisplayName(holder), holder.viewMode.getPhotoInitialFontSizeDimen());
            }
        }
    }

    /**
     * Returns a new pattern formatter in the default locale giving two-digit day, two-digit month
     * and four-digit year, dot-separated; setDate keeps the first one it gets.
     */
    protected SimpleDateFormat getDateFormatter()
	{
		return new SimpleDateFormat("dd.MM.yyyy");
	}
    
    protected void setDate(ViewHolder holder)
    {
        EventData data = holder.data;
        if (holder.date != null)
        {
            // view specific date format
            CharSequence dateStr;
            // The switch needs holder.viewMode to be set, which each inflater does before
            // returning.
            switch (holder.viewMode)
            {
            case IN_THREAD:
                // In-thread bubbles show only the time of day, using the device's 12/24-hour
                // setting from DateFormat.
                dateStr = DateFormat.getTimeFormat(holder.date.getContext()).format(new Date(data.getTimestamp()));
                break;
            case STARRED:
                dateStr = DateFormat.getTimeFormat(holder.date.getContext()).format(new Date(data.getTimestamp()));
                // Starred rows split the timestamp: time goes into date, while a Today or
                // Yesterday label or the full date goes into secondaryDate when that view exists.
                String secondaryDateStr;
                if (DateAndTimeFormater.isToday(data.getTimestamp()))
                {
                    secondaryDateStr = holder.date.getContext().getString(R.string.date_today);
                }
                else if (DateAndTimeFormater.isYesterday(data.getTimestamp()))
                {
                    secondaryDateStr = holder.date.getContext().getString(R.string.date_yesterday);
                }
                else
                {
                	if(dateFormatter == null)
                	{
                		dateFormatter = getDateFormatter();
                	}
                
                    // The long timestamp is passed straight to format, which accepts a Number and
                    // treats it as epoch milliseconds.
                    secondaryDateStr = dateFormatter.format(data.getTimestamp());
                }
            	if (holder.secondaryDate != null)
                {
                	holder.secondaryDate.setText(secondaryDateStr);
                }
                break;
            default:
                // Common rows show the time for events from today and the dd.MM.yyyy date for
                // anything older.
                if (DateUtils.isToday(data.getTimestamp()))
                {
                    dateStr = DateFormat.getTimeFormat(holder.date.getContext()).format(new Date(data.getTimestamp()));
                }
                else
                {
                	if(dateFormatter == null)
                	{
                		dateFormatter = getDateFormatter();
                	}
                    dateStr = dateFormatter.format(data.getTimestamp());
                }
                break;
            }
            
            holder.date.setText(dateStr);
        }
    }
    
    /**
     * Set the UI data for the state icon in the view.
     * @param stateImage
     */
    protected void setState(SendingProgressImageView stateImage, EventData data) {
        
        // Incoming events have no sending state, so the icon is hidden; outgoing ones show state
        // and error through readyView.
        if (null != stateImage)
        {
            if (data.isIncoming())
            {
                stateImage.setVisibility(View.GONE);
            }
            else
            {
                stateImage.setVisibility(View.VISIBLE);
                // Group chat always passes true as the third flag, while other types pass the
                // user's read-receipts setting.
                if (data.getType() == EventsContract.GroupChat.CONTENT_ITEM_TYPE) {
                    stateImage.readyView(data.getState(), data.getError(), true);
                    
                } else {
                    stateImage.readyView(data.getState(), data.getError(), VippieApplication.getSettings().isReadReceiptsEnabled());
                }
                
            }
        }
    }

    /**
     * common point for all contact load callbacks
     * @param holder
     */
    protected void onContactLoaded(ViewHolder holder) {
        // Order matters only loosely: name and extra name are text, while setAvatar needs the
        // contact just stored by ContactLoader for the remote thumbnail.
        setName(holder);
        setAdditionalName(holder);
        setAvatar(holder);
    }

    protected void setName(ViewHolder holder)
    {
        if (holder.name != null)
        {
            // Starred captions use string resources: for group chat, incoming reads as sender to
            // subject and outgoing as you to subject; otherwise, incoming reads as contact to you
            // and outgoing as you to contact; other modes show the plain display name with search
            // highlighting.
            switch (holder.viewMode)
            {
            case STARRED:
                if (holder.data.getType() == EventsContract.GroupChat.CONTENT_ITEM_TYPE)
                {
                    if (holder.data.getThread() != null)
                    {
                        String subject = holder.data.getThread().getName();
                        if (holder.data.isIncoming())
                        {
                            holder.name.setText(holder.name.getContext().getString(R.string.starred_he_to_gc, getDisplayName(holder), subject));
                            // Returns so the outgoing caption below is not applied over the
                            // incoming one; a group chat with no thread leaves the name untouched.
                            return;
                        }
                        holder.name.setText(holder.name.getContext().getString(R.string.starred_you_to_he, subject));
                    }
                    break;
                }
                else if (holder.data.isIncoming())
                {
                    holder.name.setText(holder.name.getContext().getString(R.string.starred_he_to_you, getDisplayName(holder)));
                    break;
                }
                holder.name.setText(holder.name.getContext().getString(R.string.starred_you_to_he, getDisplayName(holder)));
                break;
            default:
                highlightText(holder.name, getDisplayName(holder), holder.searchQuery);
                break;
            }
        }
    }

    /**
     * Order of fallbacks: a loaded contact's name, else its number; with no contact, the thread
     * name in common mode, else the event's own name, else its number; empty string when both
     * contact and data are null.
     */
    protected String getDisplayName(ViewHolder holder)
    {
        String displayName = "";
        if (holder.contact != null)
        {
            if (TextUtils.isEmpty(holder.contact.getDisplayName()))
            {
                displayName = getNumber(holder);
            }
            else
            {
                displayName = holder.contact.getDisplayName();
            }
        }
        else if (holder.data != null)
        {
            if (ViewMode.COMMON.equals(holder.viewMode) && holder.data.getThread() != null && !TextUtils.isEmpty(holder.data.getThread().getName()))
            {
                displayName = holder.data.getThread().getName();
            }
            else
            {
                displayName = holder.data.getDisplayName();
                if(TextUtils.isEmpty(displayName))
                {
                    displayName = getNumber(holder);
                }
            }
        }
        return displayName;
    }

    /**
     * Case-insensitive search using the default locale; an empty or null query returns -1 so
     * nothing is highlighted. Example: "Hello World" with "wor" gives 6.
     */
    private int indexOfSearchQuery(String fullString, String searchString) {
        return !TextUtils.isEmpty(searchString) ?
                fullString.toLowerCase(Locale.getDefault()).indexOf(searchString.toLowerCase(Locale.getDefault())) : -1;
    }
    
    /**
     * A null query or text, or no match, sets the text unchanged; only the first match is styled.
     */
    protected void highlightText(TextView tw, CharSequence text, @Nullable EventsSearchQuery query) {
        if (query == null || text == null) {
            tw.setText(text);
            return;
        }

        int startIndex = indexOfSearchQuery(text.toString(), query.getTextSearchQuery());
        if (startIndex == -1) { // the text doesn't contain the query string, so no need continuing
            tw.setText(text);
            return;
        }
        // The span length comes from the query, so "wor" found at 6 gives end 9 and covers
        // characters 6 to 8.
        int endIndex = startIndex + query.getTextSearchQuery().length();

        SpannableString highlightedText = new SpannableString(text);

        // Text style and background color are optional and applied independently; with both null
        // the text is set without visible styling.
        Integer styleTextId = query.getStyleId();
        if (styleTextId != null) {
            TextAppearanceSpan highlightTextSpan = new TextAppearanceSpan(tw.getContext(), styleTextId);
            highlightedText.setSpan(highlightTextSpan, startIndex, endIndex, 0);
        }

        Integer colorBackgroundId = query.getColorBackgroundId();
        if (colorBackgroundId != null) {
            BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(tw.getContext().getResources().getColor(colorBackgroundId));
            highlightedText.setSpan(backgroundColorSpan, startIndex, endIndex, 0);
        }

        tw.setText(highlightedText);
    }

    /**
     * Star icon is shown only for starred events and hidden otherwise, so recycled rows do not
     * keep an old star.
     */
    private void setStar(ImageView starIcon, EventData data)
    {
        if (starIcon != null) {
            if (data.isStar())
        	{
            	starIcon.setVisibility(View.VISIBLE);
            	if (data.isIncoming()) {
				}
			}
            else
            {
            	starIcon.setVisibility(View.GONE);
            }
            
        }
    }
    
    /**
     * Inflating the view to display in the entry starred thread.
     * Specific views will apply additional formatting over this base view action.
     */
    private View inflateStarredView(LayoutInflater inflater, Cursor cursor, int layoutId, IEntryCache adapterScopeCache)
    {
    	ViewHolder holder = getViewHolderInstance(adapterScopeCache);
        View v;
        // Same direction test as the in-thread view, choosing between the incoming and outgoing
        // starred row layouts.
        if(cursor.getInt(12) == EventsContract.DataColumns.Direction.INCOMING)
        	v = inflater.inflate(R.layout.message_starred_row_incoming, null);
        else
        	v = inflater.inflate(R.layout.message_starred_row_outgoing, null);
        
        
        holder.avatar = (ImageView) v.findViewById(R.id.avatar_image);
        holder.imageLoader = AppImageLoader.getInstance();
        v.setTag(holder);
        
        FrameLayout rl = (FrameLayout) v.findViewById(R.id.component);
        inflater.inflate(layoutId, rl);
        View date = v.findViewById(R.id.date);
        if (date != null)
        {
            holder.date = (TextView) date;
        }
        View state = v.findViewById(R.id.state);
        if (state != null)
        {
            holder.state = (SendingProgressImageView) state;
        }
        View star = v.findViewById(R.id.star);
        if (star != null)
        {
            holder.starIcon = (ImageView)star;
        }
        // Starred rows reuse holder.name for the from/to caption that setName fills.
        View fromTo = v.findViewById(R.id.from_to);
        if (fromTo != null)
        {
            holder.name = (TextView) fromTo;
            holder.name.setVisibility(View.VISIBLE);
        }
        holder.myAvatarUri = AvatarManager.getInstance().getMyAvatarUri();
        holder.viewMode = ViewMode.STARRED;
        return v;
    }
    
    /**
     * Renders the replied-to event inside tinyComponent; it is skipped when the holder has no
     * tinyComponent, and the area is hidden when there is no reply or the reply data is null.
     */
    private void setupTinyEventEntry(ViewHolder holder)
    {
        if(null != holder.tinyComponent)
        {
            if (!holder.data.hasReplay())
            {
                holder.tinyComponent.setVisibility(View.GONE);
            }
            else
            {
                final EventData eventDataReplay = holder.data.getEventDataReplay();
                
                if (null != eventDataReplay)
                {
                    IEventFactory factory = EventFactoryProvider.getFactoryByType(eventDataReplay.getType(), eventDataReplay.getSubtype());
                    // The reply data is rebuilt through its type factory when one exists, so the
                    // tiny entry gets the specialized EventData subclass.
                    final EventData eventDataReplayNew = null == factory ? eventDataReplay : factory.newData(eventDataReplay);
                    // Tiny entries are compared by identity with the sticker entry from the shared
                    // static map to learn whether the current tiny view has the sticker layout.
                    boolean lastSticker = null != holder.tinyEventEntry && holder.tinyEventEntry == tinyEntryTypeProvider.getEntryByType(EventsContract.Stickers.CONTENT_ITEM_SUBTYPE);
                    boolean willBeSticker = eventDataReplayNew.getSubtype() == EventsContract.Stickers.CONTENT_ITEM_SUBTYPE ? true : false;
                    holder.tinyEventEntry = tinyEntryTypeProvider.getEntryByType(eventDataReplayNew.getSubtype());
                    // The first bind creates the tiny view; later binds reuse it unless the reply
                    // switches between sticker and non-sticker, in which case the old child views
                    // are removed and a fresh view is inflated.
                    if (null == holder.tinyView)
                    {
                        holder.tinyView = holder.tinyEventEntry.newView(LayoutInflater.from(holder.tinyComponent.getContext()), holder.tinyComponent);
                    }
                    else if (lastSticker && !willBeSticker)
                    {
                        holder.tinyComponent.removeAllViewsInLayout();
                        holder.tinyView = holder.tinyEventEntry.newView(LayoutInflater.from(holder.tinyComponent.getContext()), holder.tinyComponent);
                    }
                    else if (!lastSticker && willBeSticker)
                    {
                        holder.tinyComponent.removeAllViewsInLayout();
                        holder.tinyView = holder.tinyEventEntry.newView(LayoutInflater.from(holder.tinyComponent.getContext()), holder.tinyComponent);
                    }
                    
                    // The listener is replaced on every bind so a click reports the reply data of
                    // the current binding, not of an earlier event shown in this recycled view.
                    holder.tinyView.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            if(null != onClickReplayListener)
                            {
                                onClickReplayListener.onClickReplay(eventDataReplayNew);
                            }
                        }
                    });
                    holder.tinyComponent.setVisibility(View.VISIBLE);
                    holder.tinyEventEntry.bindView(holder.tinyView, eventDataReplayNew);
                }
                else
                {
                    holder.tinyComponent.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Listener for clicking on replied event in entry list
     */
    public interface OnClickReplayListener {

        /**
         * Clicking on replied event in entry list
         * @param eventData replied event data
         */
        void onClickReplay(EventData eventData);
        
    }
    
    /**
     * Setter for OnClickReplayListener
     * @param onClickReplayListener OnClickReplayListener instance
     */
    public void setOnClickReplayListener(OnClickReplayListener onClickReplayListener)
    {
        this.onClickReplayListener = onClickReplayListener;
    }
    
    /**
     * Remembers which EventData the holder had when the lookup began; a callback arriving after
     * the row was rebound to other data is dropped, so a late result cannot show the wrong
     * contact.
     */
    private class ContactLoader implements IContactLoaderCallback {

        private final ViewHolder mHolder;
        private final EventData mData;

        public ContactLoader(ViewHolder holder) {
            mHolder = holder;
            mData = holder.data;
        }

        public void onContactLoaded(Contact contact)
        {
            if (mHolder.data != mData) {
                return;
            }
            mHolder.contact = contact;
            EventEntry.this.onContactLoaded(mHolder);
        }
    }

    /**
     * One per inflated row, stored as the view tag; data and searchQuery are replaced on every
     * bind, and contact stays null until a lookup returns.
     */
    public static class ViewHolder
    {
        public Contact contact;
        public EventData data;
        public TextView name;
        public TextView secondaryDate;
        public TextView date;
        public TextView additionalName;
        public ImageView avatar;
        public AppImageLoader imageLoader;
        public ImageView starIcon;
        public String myAvatarUri;
        public ViewMode viewMode;
        public SendingProgressImageView state;
        public FrameLayout component;
        public FrameLayout tinyComponent;
        public View tinyView;
        public TinyEventEntry tinyEventEntry;
        public EventsSearchQuery searchQuery;
		public IEntryCache adapterScopeCache;
		public ImageView shareMessage;
        
        public ViewHolder(IEntryCache adapterScopeCache) {
        	this.adapterScopeCache = adapterScopeCache;
		}
    }
    
    /**
     * The map is filled once when the class is initialized, from the message subtype factories,
     * mapping each subtype to its factory's tiny entry; LinkedHashMap keeps the factories'
     * iteration order.
     */
    private static class TinyEntryTypeProvider implements ITinyEntryTypeProvider
    {
        static final LinkedHashMap<Integer, TinyEventEntry> sTinyEventsMap = new LinkedHashMap<Integer, TinyEventEntry>();
        static
        {
            Set<Map.Entry<Integer, IEventFactory>> set = EventFactoryProvider.getMessageSubEventTypeMap().entrySet();
            for (Map.Entry<Integer, IEventFactory> entry : set)
            {
                sTinyEventsMap.put(entry.getKey(), entry.getValue().getTinyEventEntry());
            }
        }
        
        /**
         * Returns null for a subtype with no registered factory.
         */
        public TinyEventEntry getEntryByType(Integer subtype)
        {
            return sTinyEventsMap.get(subtype);
        }

        /**
         * Equals the number of registered subtypes, one per map key.
         */
        public int getViewTypeCount()
        {
            return sTinyEventsMap.size();
        }

    }
    
 
    
    /**
     * Only incoming group-chat rows with a cache and an additional name view are touched; without
     * a contact, an AdapterScopeCache supplies a name shown with a tilde prefix, e.g. "X" becomes
     * "~ X", and with a contact the text is cleared so a recycled row drops the old name.
     */
    private void setAdditionalName(ViewHolder holder)
    {
        if (holder.adapterScopeCache != null && holder.additionalName != null && holder.data.isGroupChatType() && holder.data.isIncoming())
        {
            if (null == holder.contact)
            {
                if (holder.adapterScopeCache instanceof AdapterScopeCache)
                {
                    AdapterScopeCache nonContactNameCache = (AdapterScopeCache)holder.adapterScopeCache;
                    String name = nonContactNameCache.loadAdditionalName(holder.data.getDisplayName(), getNumber(holder), holder.name.getContext());
                    holder.additionalName.setText("~ " + name);
                }
            }
            else
            {
                holder.additionalName.setText("");
            }
        }
    }
    /**
     * Adjust the view to display the share area.
     */
    
	protected void setupShare(final ViewHolder holder, final Context context) {
		
		// Shows the share button only when the layout has one; the click handler reads holder.data
		// at click time, so it shares whatever event the row shows at that moment.
		if (holder.shareMessage != null) {
			holder.shareMessage.setVisibility(View.VISIBLE);
			holder.shareMessage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ImageAttachmentEventData mediaData = null;
					// Only image attachments can be shared; any other event type shows a failure
					// toast.
					if (holder.data instanceof ImageAttachmentEventData)
					{
						mediaData = (ImageAttachmentEventData)holder.data;
					}
					if (null != mediaData)
					{
						
						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						
						// Builds a file URI from the attachment's original path and uses the
						// attachment's content type as the send intent's MIME type.
						shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + mediaData.getOrigPath()));
						shareIntent.setType(mediaData.getAttachmentContentType());
						// A chooser wraps the send intent, with its title taken from a string
						// resource.
						context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.menu_quit)));
					}
					else
					{
						Toast.makeText(context, context.getResources().getString(R.string.share_document_failed), Toast.LENGTH_LONG).show();
					}
				}
			});
		}

	}

	}
