package unique.packagename.events.entry;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import unique.packagename.R;
import unique.packagename.contacts.dialog.GroupChatBadgeFragmentActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.GroupChatUtils;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.messages.groupchat.GroupVideoSeenHashSet;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;
import unique.packagename.util.StorageUtils;

/**
 * Thread-list row for a group chat: unread count, archived badge, an avatar that opens the group
 * badge screen, and a one-line preview of the latest event.
 */
public class GroupChatAggregateEventEntry extends EventEntry {

    public static class ViewHolder extends EventEntry.ViewHolder {
        public ViewHolder(IEntryCache adapterScopeCache) {
            super(adapterScopeCache);
        }

        public TextView body, newCount, archivedLabel;
        public ImageView contactVideoIndicator;
        public Animation animationVideoIndicator;
    }

    private EmotIconsImageGetter mEmotIconsImageGetter;

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
        return new ViewHolder(adapterScopeCache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode,
            IEntryCache adapterScopeCache) {
        // The image getter is rebuilt on each inflation and kept in a field shared by all rows.
        // setFormattedAndDecoraredText depends on newView having run at least once.
        mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());
        View view = inflateWrappedView(inflater, parent, cursor, R.layout.messages_threads_list_row, viewMode,
                adapterScopeCache);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.body = (TextView) view.findViewById(R.id.body);
        holder.newCount = (TextView) view.findViewById(R.id.messages_threads_list_number);
        holder.archivedLabel = (TextView) view.findViewById(R.id.messages_thread_archived);

        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor c, EventsSearchQuery searchQuery,
            IEntryCache entryScopeCache) {
        super.bindView(view, context, c, searchQuery, entryScopeCache);
        final ViewHolder holder = (ViewHolder) view.getTag();

        // Skipped when the layout has no such view, since findViewById then returns null.
        if (holder.newCount != null) {
            final int newMessages = holder.data.getNewInt();

            // Each bind sets both visibility and date colour, so a recycled row does not keep the
            // previous thread's look.
            if (newMessages > 0) {
                holder.newCount.setVisibility(View.VISIBLE);
                holder.newCount.setText(Integer.toString(newMessages));
                holder.date.setTextColor(context.getResources().getColor(R.color.yungo_purple));
            } else {
                holder.newCount.setVisibility(View.GONE);
                holder.date.setTextColor(context.getResources().getColor(R.color.vippie_dark_gray));
            }
        }

        if (holder.name != null) {
            String subject = holder.data.getThread().getName();
            // Only an empty subject is written here; a non-empty subject is not touched by this
            // method.
            if (TextUtils.isEmpty(subject)) {
                holder.name.setText(R.string.msg_threads_group_chat);
            }
        }

        if (holder.data.getThread().isArchived()) {
            holder.archivedLabel.setVisibility(View.VISIBLE);
            holder.state.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind and reads holder.data at click time, so it opens
        // the thread bound most recently.
        holder.avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = GroupChatBadgeFragmentActivity.newInstance(context, holder.data.getNumber());
                context.startActivity(i);
            }
        });

        setBody(holder, context);
    }

    @Override
    protected void setContactDetailsView(EventEntry.ViewHolder holder) {
        super.setContactDetailsView(holder);

        // The group avatar is expected at avatars/<number>.jpg. When that file is missing, the
        // loader gets null instead of a path, along with the subject.
        String path = StorageUtils.getFolder("avatars/") + holder.data.getNumber() + ".jpg";
        String subject = holder.data.getThread().getName();

        if (new File(path).exists()) {
            holder.imageLoader.displayPhoto(path, holder.avatar, subject);

        } else {
            holder.imageLoader.displayPhoto(null, holder.avatar, subject, true);
        }

        // Only layouts that include the indicator view get the video indicator.
        if (((ViewHolder) holder).contactVideoIndicator != null) {
            setupGroupVideoIndicator((ViewHolder) holder);
        }

    }

    /**
     * The indicator is shown only when the thread has a non-empty th_data6 value. Otherwise it is
     * hidden and any running animation is cleared.
     */
    private void setupGroupVideoIndicator(ViewHolder holder) {
        ThreadData thread = holder.data.getThread();
        if (thread != null) {
            String videoUrl = thread.getData("th_data6");
            if (!TextUtils.isEmpty(videoUrl)) {
                holder.contactVideoIndicator.setVisibility(View.VISIBLE);
                setVideoAvatarBlinkingPlay(holder.contactVideoIndicator.getContext(), holder);
            } else {
                holder.contactVideoIndicator.setVisibility(View.GONE);
                holder.contactVideoIndicator.clearAnimation();
            }
        } else {
            holder.contactVideoIndicator.setVisibility(View.GONE);
            holder.contactVideoIndicator.clearAnimation();
        }

    }

    private void setVideoAvatarBlinkingPlay(Context context, ViewHolder holder) {
    	String videoUrl = holder.data.getThread().getData("th_data6");
    	
        // Blinks until GroupVideoSeenHashSet reports the URL as seen. Clearing first drops any
        // animation left on a recycled view.
        if(!GroupVideoSeenHashSet.getInstance().isVideoSeen(videoUrl)) {
            holder.contactVideoIndicator.clearAnimation();
            holder.animationVideoIndicator = AnimationUtils.loadAnimation(context, R.anim.profile_video_play);
            holder.contactVideoIndicator.startAnimation(holder.animationVideoIndicator);
        } else {
            // The stored animation is null if this row never blinked.
            if( holder.animationVideoIndicator != null ) {
                holder.animationVideoIndicator.cancel();
                holder.contactVideoIndicator.clearAnimation();
            }
        }
    }

    @Override
    protected void onContactLoaded(EventEntry.ViewHolder holder) {
        // Reads back the preview text built by setBody. Replaces the raw gc sender value with the
        // loaded display name, but only where that value occurs in the text.
        ViewHolder gcHolder = (ViewHolder) holder;
        String body = gcHolder.body.getText().toString();
        if (!TextUtils.isEmpty(gcHolder.data.getGcFrom()) && body.contains(gcHolder.data.getGcFrom())) {
            body = body.replace(gcHolder.data.getGcFrom(), getDisplayName(holder));
            gcHolder.body.setText(body);
        }
    }

    private void setBody(final ViewHolder holder, final Context context) {

        // Group notification subtypes take precedence; the switch only sees subtypes that
        // fromSubtype does not map. Cases 3 and 4 append a duration from data4, 5 appends data2
        // and 6 appends data5. Any other value, including 7, shows the formatted message body.
        EventsContract.GroupChatNotification.SubType notificationType =
                EventsContract.GroupChatNotification.SubType.fromSubtype(holder.data.getSubtype());
        if (notificationType != null) {
            holder.body.setText(GroupChatUtils.getNotificationDescription(context, holder.data, getDisplayName(holder)));
        } else {
            switch (holder.data.getSubtype()) {
                case EventsContract.Location.CONTENT_ITEM_SUBTYPE:
                    holder.body.setText(EmojiMap.getContent(context, EventsContract.Location.CONTENT_ITEM_SUBTYPE));
                    break;
                case EventsContract.Image.CONTENT_ITEM_SUBTYPE:
                    holder.body.setText(EmojiMap.getContent(context, EventsContract.Image.CONTENT_ITEM_SUBTYPE));
                    break;
                case EventsContract.Video.CONTENT_ITEM_SUBTYPE:
                    holder.body.setText(EmojiMap.getContent(context, EventsContract.Video.CONTENT_ITEM_SUBTYPE) + " "
                            + DateAndTimeFormater.getDuration(holder.data.getData("data4")));
                    break;
                case EventsContract.Audio.CONTENT_ITEM_SUBTYPE:
                    holder.body.setText(EmojiMap.getContent(context, EventsContract.Audio.CONTENT_ITEM_SUBTYPE) + " "
                            + DateAndTimeFormater.getDuration(holder.data.getData("data4")));
                    break;
                case EventsContract.ContactVCard.CONTENT_ITEM_SUBTYPE:
                    holder.body.setText(EmojiMap.getContent(context, EventsContract.ContactVCard.CONTENT_ITEM_SUBTYPE) + " "
                            + holder.data.getData("data2"));
                    break;
                case EventsContract.File.CONTENT_ITEM_SUBTYPE:
                    holder.body.setText(EmojiMap.getContent(context, EventsContract.File.CONTENT_ITEM_SUBTYPE) + " "
                            + holder.data.getData("data5"));
                    break;
                case EventsContract.Stickers.CONTENT_ITEM_SUBTYPE:
                    holder.body.setText(EmojiMap.getContent(context, EventsContract.Stickers.CONTENT_ITEM_SUBTYPE));
                    break;
                default:
                    setFormattedAndDecoraredText(holder);
                    break;
            }
        }
    }

    /**
     * The body is converted to HTML with emoticons resolved by mEmotIconsImageGetter, then
     * decorated and highlighted against the search query.
     */
    private void setFormattedAndDecoraredText(final ViewHolder holder) {
        Spanned body = Html.fromHtml(MessageHtmlFormater.formatAsHtml(holder.data.getMessageBody()),
                mEmotIconsImageGetter, null);

        highlightText(holder.body, StringDecorator.getDecoratedString(body), holder.searchQuery);
    }
}
