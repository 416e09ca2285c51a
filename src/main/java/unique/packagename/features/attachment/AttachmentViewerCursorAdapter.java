package unique.packagename.features.attachment;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.attachement.Progress;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.views.VideoViewer;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * One page per row of the viewer's cursor (image and video events of a chat). An image page shows
 * the full picture once it is on the device, its thumbnail before; a video page shows the
 * thumbnail and a play button that opens the video. A transfer in progress shows its percentage.
 */
public class AttachmentViewerCursorAdapter extends PagerAdapter {

    private final Activity mActivity;
    private Cursor mCursor;
    /** Percentage of the transfers in progress, by event id. */
    private final Map<Long, Integer> mProgress = new HashMap<Long, Integer>();

    public AttachmentViewerCursorAdapter(Activity activity, Cursor cursor) {
        mActivity = activity;
        mCursor = cursor;
    }

    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }

    public int getCursorCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /** The event of a page (of its type's class), or null without a cursor or past its end. */
    public EventData getDataFromPosition(int position) {
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            return null;
        }
        EventData data = new EventData(mCursor);
        IEventFactory factory = EventFactoryProvider.getFactoryByType(data.getType(), data.getSubtype());
        return factory != null ? factory.newData(mCursor) : data;
    }

    /**
     * Keeps the progress of an attachment shown here; true when the pages must be redrawn.
     */
    public boolean onProgressChanged(Progress progress) {
        if (progress.getState() == Progress.State.UPDATE) {
            mProgress.put(progress.getEventId(), progress.getPercentProgress());
        } else {
            mProgress.remove(progress.getEventId());
        }
        return true;
    }

    @Override
    public int getCount() {
        return getCursorCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // pages are rebuilt on every change, so a new cursor or a progress step shows at once
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(mActivity).inflate(R.layout.attachment_viewer_page, container, false);
        ImageView image = (ImageView) page.findViewById(R.id.image);
        ImageView play = (ImageView) page.findViewById(R.id.play);
        ProgressBar progressBar = (ProgressBar) page.findViewById(R.id.progress);

        EventData data = getDataFromPosition(position);
        if (data != null) {
            String path;
            if (data.getSubtype() == EventsContract.Video.CONTENT_ITEM_SUBTYPE) {
                final VideoAttachmentEventData video = new VideoAttachmentEventData(data);
                path = video.resolveThumpPath();
                final String videoPath = video.resolveOrigPath();
                boolean playable = !TextUtils.isEmpty(videoPath) && new File(videoPath).exists();
                play.setVisibility(playable ? View.VISIBLE : View.GONE);
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.startActivity(VideoViewer.newInstance(mActivity, Uri.fromFile(new File(videoPath))));
                    }
                });
            } else {
                ImageAttachmentEventData picture = new ImageAttachmentEventData(data);
                String full = picture.getOrigPath();
                path = !TextUtils.isEmpty(full) && new File(full).exists() ? full : picture.getThumpPath();
                play.setVisibility(View.GONE);
            }
            AppImageLoader.getInstance().displayImage(path, image, AppImageLoader.OPTIONS_ATTACHMENT_VIEWER);

            Integer percent = mProgress.get(data.getId());
            progressBar.setVisibility(percent == null ? View.GONE : View.VISIBLE);
            if (percent != null) {
                progressBar.setProgress(percent);
            }
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
