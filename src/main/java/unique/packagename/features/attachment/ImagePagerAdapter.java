/*
 * Builds the pages of a swipeable viewer over a list of attachment models, inflating an image
 * layout for type 2 entries and a video layout for every other type. Each page's root view is
 * itself the key object returned from instantiateItem, so isViewFromObject is an identity check
 * and destroyItem only removes that view. setPrimaryItem pauses videos on pages that are off
 * screen and starts the video on the page that becomes current. swapList replaces the list, and
 * because getItemPosition returns POSITION_NONE for every page, all pages are then rebuilt.
 */
package unique.packagename.features.attachment;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.isseiaoki.simplecropview.CropImageView;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

public class ImagePagerAdapter extends PagerAdapter {
    public static final String TAG = ImagePagerAdapter.class.getSimpleName();

    private final LayoutInflater inflater;
    /**
     * Replaced by swapList; getCount and every page look up their entry in it by position.
     */
    private ArrayList<MultiAttachmentModel> attachmentPathsList;
    private final Context context;
    /**
     * Page last made primary, compared by identity so the video starts only when the current page
     * actually changes.
     */
    private View currentPrimaryItem;


    ImagePagerAdapter(Context context, ArrayList<MultiAttachmentModel> mImagePaths) {
        this.attachmentPathsList = mImagePaths;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return attachmentPathsList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View view = null;

        // type 2 is an image, anything else is shown as video
        if (attachmentPathsList.get(position).getType() == 2) {
            view = inflater.inflate(R.layout.multi_attachment_pager_image_item, container, false);

            final CropImageView imageView = (CropImageView) view.findViewById(R.id.image);
            imageView.setCropEnabled(false);
            imageView.setCropMode(CropImageView.CropMode.RATIO_FREE);

            AppImageLoader imageloader = AppImageLoader.getInstance();

            imageloader.displayImage(attachmentPathsList.get(position).getFullPath().getPath(), imageView);
        } else {
            view = inflater.inflate(R.layout.multi_attachment_pager_video_item, container, false);

            final VideoView videoView = (VideoView) view.findViewById(R.id.video);

            videoView.setVideoPath(attachmentPathsList.get(position).getFullPath().getPath());
            videoView.seekTo(100);
            // Drawn above the window until the player is prepared; the prepared listener puts it
            // back into normal ordering.
            videoView.setZOrderOnTop(true);
            videoView.start();
            videoView.requestFocus();
            videoView.performClick();
            final View finalView = view;
            // Once prepared, a hidden MediaController is attached, and a tap anywhere on the page
            // rewinds to the start and shows the controls.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.setZOrderOnTop(false);
                    final MediaController mController = new MediaController(context);
                    mController.setMediaPlayer(videoView);
                    mController.hide();

                    videoView.setMediaController(mController);
                    finalView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videoView.seekTo(0);
                            mController.show();
                        }
                    });
                }
            });
        }
        container.addView(view);
        // The tag is TAG plus the position, so position 3 gives "ImagePagerAdapter3", which lets a
        // page's view be found by tag.
        view.setTag(TAG + position);

        return view;
    }

    public void swapList(ArrayList<MultiAttachmentModel> uris) {
        this.attachmentPathsList = uris;

        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every object makes the pager destroy and re-instantiate all
        // pages on each notifyDataSetChanged, so swapList never leaves stale pages; video pages
        // are rebuilt and start again as a result.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Every child other than the primary page has its video paused; image pages hold no
        // R.id.video view, so findViewById returns null and they are skipped.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child != object) {
                VideoView hiddenVideo = (VideoView) child.findViewById(R.id.video);
                if (hiddenVideo != null) {
                    hiddenVideo.pause();
                }
            }
        }
        if (object != currentPrimaryItem) {
            currentPrimaryItem = (View) object;
            if (currentPrimaryItem != null) {
                VideoView primaryVideo = (VideoView) currentPrimaryItem.findViewById(R.id.video);
                if (primaryVideo != null) {
                    primaryVideo.start();
                }
            }
        }
    }

    /**
     * containerView must be an image page holding R.id.image, and currentItem must be a valid
     * index into the current list. The path's cache entry is removed before display, so the loader
     * reads the file again instead of reusing what it showed before.
     */
    public void reloadCurrentItem(View containerView, int currentItem) {
        AppImageLoader imageLoader = AppImageLoader.getInstance();
        CropImageView imageView = (CropImageView) containerView.findViewById(R.id.image);

        String path = attachmentPathsList.get(currentItem).getFullPath().getPath();
        AppImageLoader.getInstance().removeFromCache(path);
        imageLoader.displayImage(path, imageView);
    }
}
