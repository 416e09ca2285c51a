/*
 * Shows a chat row for a video attachment and opens the video on tap. newView inflates the wrapped
 * layout and fills the ViewHolder with its widgets. It also picks the thumbnail corner colour from
 * the direction column and makes the thumbnail a square sized to the screen. bindView fills that
 * holder from its event data: thumbnail, duration, transfer progress, play icon and caption.
 * Transfer state comes from the ProgressEntryCache that initCache creates, keyed by event id. That
 * cache also flags rows whose completion animation is still running: setProgress sets the flag and
 * the animation's end listener clears it.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;

import unique.packagename.R;
import unique.packagename.attachement.Progress;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.RoundedImageView;

public class VideoAttachmentEventEntry extends EventEntry
{

    /**
     * Fraction of the display width used for both sides of the thumbnail. For example, a display
     * 1080 px wide gives (int) 810.0 = 810 px, so the thumbnail is 810 x 810.
     */
    private static final float VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN = 0.75f;

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache)
    {
        return new ViewHolder(adapterScopeCache);
    }

    public static class ViewHolder extends EventEntry.ViewHolder
    {
        RoundedImageView videoPicture;
        ProgressBar loading;
        LinearLayout statusContainer;
        TextView videoDuration;
        DonutProgress progressUploadDownload;
        View videoPlayer;
        TextView caption;

        public ViewHolder(IEntryCache adapterScopeCache)
        {
            super(adapterScopeCache);
        }
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache adapterScopeCache)
    {
        View v = inflateWrappedView(inflater, parent, cursor, R.layout.message_video_item, viewMode, adapterScopeCache);
        // The cast relies on the inflated view's tag being a holder of this class, which
        // getViewHolderInstance supplies.
        ViewHolder holder = (ViewHolder) v.getTag();

        holder.videoPicture = (RoundedImageView) v.findViewById(R.id.video_image);
        holder.videoDuration = (TextView) v.findViewById(R.id.video_duration);
        holder.caption = (TextView) v.findViewById(R.id.caption);
        // Column 12 equal to INCOMING gives white corners; any other value uses the outgoing row
        // background, so the corners blend with the bubble behind them.
        if(cursor.getInt(12) == EventsContract.DataColumns.Direction.INCOMING)
        {
            holder.videoPicture.setRoundedCorners(R.color.white, 30);
        }
        else
        {
            holder.videoPicture.setRoundedCorners(R.color.messages_outgoing_row_bg, 30);
        }

        // Sizing runs only here, when the view is created, and not on each bind, so a recycled row
        // keeps the square computed when it was inflated.
        setScreenProportionalSquareImageView(parent, holder.videoPicture);
        holder.loading = (ProgressBar) v.findViewById(R.id.loading);
        holder.tinyComponent = (FrameLayout) v.findViewById(R.id.tiny_component);
        holder.progressUploadDownload = (DonutProgress) v.findViewById(R.id.progress_uploader_downloader);
        holder.videoPlayer = v.findViewById(R.id.video_play);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryScopeCache)
    {
        super.bindView(view, context, cursor, searchQuery, entryScopeCache);
        ViewHolder holder = (ViewHolder) view.getTag();
        setVideoImage(context, holder);
        setVideoDuration(holder);

        // This cast only succeeds for the cache type that initCache returns. A null progress means
        // the cache holds no transfer state for this event id.
        ProgressEntryCache progressEntryCache = (ProgressEntryCache) entryScopeCache;
        Progress progress = progressEntryCache.getProgress(holder.data.getId());

        // setProgress may delete the cached progress on success. setVideoPlayer still gets the
        // local reference, so the play icon follows the state read at the start of this bind.
        setProgress(holder, progress, progressEntryCache);
        setVideoPlayer(holder, progress);

        /*if video has caption, the one is displayed*/
        if (holder.caption != null)
        {
            setCaption(holder, context);
        }
    }

    private void setScreenProportionalSquareImageView(ViewGroup parent, RoundedImageView imageView)
    {
        WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = (int) (display.getWidth() * VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN);
        layoutParams.height = layoutParams.width;
    }

    private void setVideoImage(Context context, ViewHolder holder)
    {
        ImageAttachmentEventData imageEventData = (ImageAttachmentEventData) holder.data;
        // If the thumbnail file exists, it is loaded through the image loader. Otherwise the data
        // goes to saveForProcessing, but not while a transaction is pending or after an error, so
        // repeated binds don't hand it over again.
        String resolvedPath = imageEventData.resolveThumpPath();

        if (new File(resolvedPath).exists())
        {
            holder.imageLoader.displayImage(resolvedPath, holder.videoPicture, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT, null);
        }
        else if(!imageEventData.isPendingTransaction() && !imageEventData.isError())
        {
            imageEventData.saveForProcessing(context);
        }
    }

    private void setVideoDuration(ViewHolder holder)
    {
        VideoAttachmentEventData videoAttachmentEventData = (VideoAttachmentEventData) holder.data;
        String duration = getDurationString(videoAttachmentEventData);

        holder.videoDuration.setText(duration);
    }

    private String getDurationString(VideoAttachmentEventData videoAttachmentEventData)
    {
        int duration = videoAttachmentEventData.getDuration();

        // A duration of zero or less gives an empty label, so no time is shown. Positive values
        // are in milliseconds, matching the formatter's name.
        return duration > 0 ? DateAndTimeFormater.formatDurationMilisec(duration) : "";
    }

    @Override
    public void onItemClick(View view, Activity activity, Object cache)
    {
        VideoAttachmentEventEntry.ViewHolder hld = (VideoAttachmentEventEntry.ViewHolder) view.getTag();
        VideoAttachmentEventData data = (VideoAttachmentEventData) hld.data;
        // A readable local original opens the player directly with a back stack. Anything else
        // opens only the attachment viewer, which the existing comment says handles the download.
        File videoFile = new File(data.resolveOrigPath());

        boolean fileExistsAndCanBeRead = videoFile.exists() && videoFile.canRead();

        if(fileExistsAndCanBeRead)
        {
            /*build intent to parent activity*/
            Intent intentToChat;
            // Group chats are opened by number, one-to-one chats by the remote SIP URI.
            if(data.isGroupChatType())
                intentToChat = GroupChatActivity.newInstance(activity, data.getNumber());
            else
                intentToChat = MessagesFragmentActivity.newInstance(activity, data.getRemoteSipUri(), null);

            /*build intent to video view*/
            Intent intentToPlayVideo = new Intent(Intent.ACTION_VIEW);
            intentToPlayVideo.setDataAndType(Uri.parse("file://" + videoFile.getPath()), "video/mp4");

            /*build intent to image viewer, in case of backward navigation*/
            Intent intentToImageViewer = new Intent(activity, AttachmentViewerActivity.class);
            AttachmentViewerActivity.addExtraDataToIntent(intentToImageViewer, data);

            // Intents are stacked in the order they are added and the last one ends up on top.
            // Back from the player therefore leads to the attachment viewer, and back from there
            // leads to the chat.
            TaskStackBuilder tsb = TaskStackBuilder.create(activity);
            tsb.addNextIntentWithParentStack(intentToChat);   // Add all of this intent's parents to the stack.
            tsb.addNextIntent(intentToImageViewer);
            tsb.addNextIntent(intentToPlayVideo);
            tsb.startActivities();
        }
        else
        {
            /*video file is not in local storage therefore require video view to open and download file*/
            Intent intentToDownloadVideo = new Intent(activity, AttachmentViewerActivity.class);
            AttachmentViewerActivity.addExtraDataToIntent(intentToDownloadVideo, data);
            activity.startActivity(intentToDownloadVideo);
        }
    }

    @Override
    public IEntryCache initCache()
    {
        return new ProgressEntryCache();
    }

    /**
     * When progress is null, the cached animate flag decides whether to clear the animation. If no
     * flag is set, any leftover animation is cleared. If it is set, the finish animation started
     * by an earlier successful bind keeps running while the view is hidden.
     */
    private void setProgress(ViewHolder holder, Progress progress, final ProgressEntryCache progressEntryCache)
    {
        if(progress == null)
        {
            if (!progressEntryCache.hasAnimateProgressBar(holder.data.getId()))
            {
                holder.progressUploadDownload.clearAnimation();
            }

            holder.progressUploadDownload.setVisibility(View.GONE);
        }
        else
        {
            // UPDATE shows the current percentage on the donut. A finished transfer shows its
            // final percentage once, then runs the finish animation.
            if (progress.getState() == Progress.State.UPDATE)
            {
                holder.progressUploadDownload.setProgress(progress.getPercentProgress());
                holder.progressUploadDownload.setVisibility(View.VISIBLE);
            }
            else if (progress.getState() == Progress.State.SUCCESSFUL)
            {
                holder.progressUploadDownload.setProgress(progress.getPercentProgress());
                holder.progressUploadDownload.setVisibility(View.VISIBLE);
                // Removing the progress sends later binds of this id to the null branch. The flag
                // set next stops that branch from clearing the animation before onAnimationEnd
                // resets it.
                progressEntryCache.deleteProgress(holder.data.getId());
                progressEntryCache.updateAnimateProgressBar(holder.data.getId(), true);

                animateProgressUploadDownload(holder, progressEntryCache);
            }
            else
            {
                // Any other state hides the donut, and here an animation is cleared only when the
                // flag is set.
                if (progressEntryCache.hasAnimateProgressBar(holder.data.getId()))
                {
                    holder.progressUploadDownload.clearAnimation();
                }

                holder.progressUploadDownload.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The play icon is hidden only while a transfer reports UPDATE. It is shown when there is no
     * progress, after success and for every other state.
     */
    private void setVideoPlayer(ViewHolder holder, Progress progress)
    {
        if(progress == null)
        {
            holder.videoPlayer.setVisibility(View.VISIBLE);
        }
        else
        {
            if (progress.getState() == Progress.State.UPDATE)
            {
                holder.videoPlayer.setVisibility(View.GONE);
            }
            else
            {
                holder.videoPlayer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCaption(ViewHolder holder, Context context)
    {
        VideoAttachmentEventData videoEventData = (VideoAttachmentEventData) holder.data;
        String caption = videoEventData.getCaption();

        // TextUtils.isEmpty treats null as empty, so a missing caption also hides the view. Only
        // outgoing rows get white text; incoming rows keep the colour from the layout.
        if(!TextUtils.isEmpty(caption))
        {
            setFormattedAndDecoratedText(holder, caption);

            holder.caption.setVisibility(View.VISIBLE);
            holder.caption.setFocusable(false);
            if(!holder.data.isIncoming())
            {
                holder.caption.setTextColor(context.getResources().getColor(R.color.white));
            }
        }
        else
        {
            holder.caption.setVisibility(View.GONE);
        }
    }

    private void setFormattedAndDecoratedText(ViewHolder holder, String text)
    {
        // The caption is converted to HTML, parsed into spans and decorated. It is then handed to
        // highlightText with the holder's search query, so matches in the caption are highlighted
        // as in message text.
        Spanned formattedText = Html.fromHtml(MessageHtmlFormater.formatAsHtml(text));
        highlightText(holder.caption, StringDecorator.getDecoratedString(formattedText), holder.searchQuery);
    }

    private void animateProgressUploadDownload(final ViewHolder holder, final ProgressEntryCache progressEntryCache)
    {
        // The id is captured before the animation starts. The end callback then clears the flag
        // for the event that finished, even if this holder has been rebound to another event by
        // then.
        final long idEventEntry = holder.data.getId();

        // The animation is loaded with the application context and runs on the donut view itself.
        Animation animation = AnimationUtils.loadAnimation(holder.progressUploadDownload.getContext().getApplicationContext(), R.anim.progress);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                progressEntryCache.updateAnimateProgressBar(idEventEntry, false);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        holder.progressUploadDownload.startAnimation(animation);
    }
}
