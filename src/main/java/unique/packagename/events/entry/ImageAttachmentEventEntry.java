/*
 * Renders a chat row for an image attachment. newView inflates the layout, finds the child views
 * and sizes the image to a square based on screen width. bindView then fills each recycled row
 * with the thumbnail, upload or download progress, caption and outgoing-message styling. Progress
 * comes from the ProgressEntryCache returned by initCache, keyed by event id. That same cache
 * holds the flag for the finishing rotation animation, which setProgress sets and the animation
 * listener clears. Clicking a row opens AttachmentViewerActivity with the event data.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import unique.packagename.R;
import unique.packagename.attachement.Progress;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.imageloader.AppImageLoader;

public class ImageAttachmentEventEntry extends EventEntry {

    /**
     * Share of the display width used for both sides of the square image; 0.75 on a
     * 1080-pixel-wide screen gives an 810 by 810 image.
     */
    private static final float VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN = 0.75f;

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
        return new ViewHolder(adapterScopeCache);
    }

    /**
     * Per-row view references, filled once in newView and reused on every bindView of a recycled
     * row.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {
        ImageView image;
        ImageView cover;
        TextView caption;
        ProgressBar loading;
        DonutProgress progressUploadDownload;

        public ViewHolder(IEntryCache adapterScopeCache) {
            super(adapterScopeCache);
        }
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
            IEntryTypeProvider.ViewMode mode, IEntryCache adapterScopeCache) {
        View v = inflateWrappedView(inflater, parent, cursor, R.layout.image_attachement_item,
                mode, adapterScopeCache);

        // The cast relies on the tag being the holder built by getViewHolderInstance.
        ViewHolder holder = (ViewHolder)v.getTag();

        holder.cover = (ImageView) v.findViewById(R.id.cover);

        holder.image = (ImageView) v.findViewById(R.id.body_image);

        holder.tinyComponent = (FrameLayout) v.findViewById(R.id.tiny_component);

        holder.caption = (TextView) v.findViewById(R.id.caption);

        // Must run after image and cover are found, since it writes their layout params.
        setScreenProportionalSquareImageView(parent, holder);

        holder.loading = (ProgressBar) v.findViewById(R.id.loading);

        holder.progressUploadDownload = (DonutProgress) v.findViewById(R.id.progress_uploader_downloader);

        return v;
    }

    private void setScreenProportionalSquareImageView(ViewGroup parent,
            ViewHolder holder) {
        WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();

        ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
        // Uses the default display's full width, not the parent's width, and the int cast
        // truncates any fraction.
        layoutParams.width = (int) (
                display.getWidth() * VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN);
        layoutParams.height = layoutParams.width;
        ViewGroup.LayoutParams coverLayoutParams = holder.cover.getLayoutParams();
        // Only the cover height is set here; its width is matched to the image in bindView, and
        // only for outgoing rows.
        coverLayoutParams.height = layoutParams.height;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor, EventsSearchQuery searchQuery,
            IEntryCache entryScopeCache) {
        super.bindView(v, context, cursor, searchQuery, entryScopeCache);

        ViewHolder holder = (ViewHolder)v.getTag();

        setImage(holder, context);

        // Assumes the entry cache is the ProgressEntryCache made by initCache; any other cache
        // type throws ClassCastException here.
        ProgressEntryCache progressEntryCache = (ProgressEntryCache) entryScopeCache;
        // Null when no transfer progress is recorded for this event id.
        Progress progress = progressEntryCache.getProgress(holder.data.getId());
        setProgress(holder, progress, progressEntryCache);

        // The caption view is null-checked because findViewById returns null when the layout lacks
        // that id.
        if (holder.caption != null) {
            setCaption(holder, context);
        }

        setupShare(holder, context);

        // Outgoing rows get white date and caption text, and a corner cover as wide as the image.
        if (!holder.data.isIncoming()) {
            int white = context.getResources().getColor(R.color.white);
            holder.date.setTextColor(white);
            holder.caption.setTextColor(white);
            holder.cover.getLayoutParams().width = holder.image.getLayoutParams().width;
            holder.cover.setImageResource(R.drawable.left_top_corner);
        }
    }

    /**
     * Shows the thumbnail when its file exists. When the path is set but the file is missing, the
     * data goes to saveForProcessing, but only if no transaction is pending and it is not in
     * error, so rebinding the row does not repeat the call. When no thumbnail is shown, the image
     * is cleared and the loading indicator hidden.
     */
    private void setImage(ViewHolder holder, final Context context) {
        ImageAttachmentEventData data = (ImageAttachmentEventData)holder.data;

        String path = data.resolveThumpPath();
        if (!TextUtils.isEmpty(path)) {
            File imageFile = new File(path);
            if (imageFile.exists()) {
                holder.imageLoader.displayImage(path, holder.image,
                        AppImageLoader.OPTIONS_IMAGE_ATTACHMENT, new ImageLoadingListener() {
                            // The listener only toggles the loading spinner: visible while
                            // loading, hidden on success, failure and cancel alike.
                            public void onLoadingStarted(String imageUri, View view) {
                                holder.loading.setVisibility(View.VISIBLE);
                            }

                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                holder.loading.setVisibility(View.GONE);
                            }

                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                holder.loading.setVisibility(View.GONE);
                            }

                            public void onLoadingCancelled(String imageUri, View view) {
                                holder.loading.setVisibility(View.GONE);
                            }
                        });
                return;
            } else {
                if (!data.isPendingTransaction()) {
                    if (!data.isError()) {
                        data.saveForProcessing(context);
                    }
                }
            }
        }
        holder.image.setImageDrawable(null);
        holder.loading.setVisibility(View.GONE);
    }

    /**
     * The tag holds the holder bound most recently, so the viewer receives this row's current
     * event.
     */
    @Override
    public void onItemClick(View view, Activity activity, Object cache) {
        ViewHolder internalHolder = (ViewHolder)view.getTag();
        ImageAttachmentEventData data = (ImageAttachmentEventData)internalHolder.data;

        Intent intentToShowImage = new Intent(activity, AttachmentViewerActivity.class);
        AttachmentViewerActivity.addExtraDataToIntent(intentToShowImage, data);
        activity.startActivity(intentToShowImage);
    }

    /**
     * Supplies the cache that bindView later casts to ProgressEntryCache.
     */
    @Override
    public IEntryCache initCache() {
        return new ProgressEntryCache();
    }

    /**
     * Maps the cached progress onto the ring. Null, and any state other than UPDATE or SUCCESSFUL,
     * hide it. UPDATE shows the percent. SUCCESSFUL shows the final percent and then starts the
     * finishing rotation.
     */
    private void setProgress(ViewHolder holder, Progress progress,
            ProgressEntryCache progressEntryCache) {
        if (progress == null) {
            // A running finishing animation is flagged in the cache; only when no flag is set is
            // an old animation cleared from the reused view.
            if (!progressEntryCache.hasAnimateProgressBar(holder.data.getId())) {
                holder.progressUploadDownload.clearAnimation();
            }

            holder.progressUploadDownload.setVisibility(View.GONE);
        } else if (progress.getState() == Progress.State.UPDATE) {
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);

        } else if (progress.getState() == Progress.State.SUCCESSFUL) {
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);

            // Removing the progress makes the next bind take the null branch, so the rotation
            // starts once per completion. The flag set next keeps that branch from clearing the
            // rotation while it runs.
            progressEntryCache.deleteProgress(holder.data.getId());
            progressEntryCache.updateAnimateProgressBar(holder.data.getId(), true);
            animateProgressUploadDownload(holder, progressEntryCache);
        } else {
            if (progressEntryCache.hasAnimateProgressBar(holder.data.getId())) {
                holder.progressUploadDownload.clearAnimation();
            }

            holder.progressUploadDownload.setVisibility(View.GONE);

        }
    }

    private void setCaption(ViewHolder holder, Context context) {
        String caption = ((ImageAttachmentEventData)holder.data).getCaption();
        // An empty or null caption hides the view, so a recycled row does not keep an earlier
        // caption.
        if (!TextUtils.isEmpty(caption)) {
            setFormattedAndDecoratedText(holder, caption);
            holder.caption.setVisibility(View.VISIBLE);
            holder.caption.setFocusable(false);
        } else {
            holder.caption.setVisibility(View.GONE);
        }
    }

    private void setFormattedAndDecoratedText(ViewHolder holder, String text) {
        // The caption is turned into HTML, parsed to spans, decorated, then highlighted for the
        // search query held by the holder.
        Spanned formattedText = Html.fromHtml(MessageHtmlFormater.formatAsHtml(text));
        highlightText(holder.caption, StringDecorator.getDecoratedString(formattedText),
                holder.searchQuery);
    }

    private void animateProgressUploadDownload(final ViewHolder holder,
            final ProgressEntryCache progressEntryCache) {
        // The id is captured now because the holder may be rebound to another event before the
        // animation ends.
        final long idEventEntry = holder.data.getId();
        Animation rotation = AnimationUtils.loadAnimation(
                holder.progressUploadDownload.getContext()
                        .getApplicationContext(), R.anim.progress);
        rotation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the flag set in setProgress, so later binds with no progress may again
                // clear the animation.
                progressEntryCache.updateAnimateProgressBar(idEventEntry, false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        holder.progressUploadDownload.startAnimation(rotation);
    }
}
