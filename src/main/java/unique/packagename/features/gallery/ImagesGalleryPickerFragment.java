/*
 * Lets the user pick images from a list supplied by setExtraContent and returns them to the
 * calling activity as content URIs. A plain tap returns one item at once, while a long press
 * starts selection mode, whose check action returns every selected item. Both paths end in
 * sendResults, which puts the URIs in a "multi_uris" extra, sets RESULT_OK and finishes the
 * activity. setExtraContent has to run before onCreateView, because the gallery is shown there
 * only for a non-empty list, and mDisplayMode is read for both thumbnails and URIs.
 */
package unique.packagename.features.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.camera.BitmapManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.util.FileUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class ImagesGalleryPickerFragment extends GalleryFragment {
    /**
     * Hides the parent's constant with the same value; the grid columns still come from the
     * parent's getSpanCount, while the adapter receives this one.
     */
    protected static final int SPAN_COUNT = 4;
    /**
     * Kept apart from the parent's delete and forward ids, 0 and 1.
     */
    protected static final int MENU_ITEM_PICK = 3;
    protected List<MediaContent> mList = new ArrayList<MediaContent>();
    private Map<String, List<MediaContent>> mBucketMap;
    private GestureDetector mGestureDetector;
    /**
     * Chooses how thumbnails load and which content URI item ids are appended to.
     */
    private AlbumsGalleryPickerFragment.DisplayMode mDisplayMode;

    public class ImagePickerAdapter extends GalleryAdapter<MediaContent> {

        private BitmapManager manager = BitmapManager.instance();
        private AppImageLoader imageLoader = AppImageLoader.getInstance();

        ImagePickerAdapter(List list, int span) {
            super(list, span);
        }

        /**
         * The base bind sets the tap listener; the long-press added here is what first enters
         * selection mode, since a tap outside that mode opens the item.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            holder.view.setOnLongClickListener(mOnLongClickListener);
        }

        View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position is read from the view at press time rather than captured at bind
                // time.
                int idx = mGalleryRecycler.getChildAdapterPosition(v);
                myToggleSelection(idx);

                // Returning true consumes the press so no tap follows it.
                return true;
            }
        };

        @Override
        protected void onItemClick(MediaContent t) {
            // A single tap returns just this item and ends the picker.
            sendResult(getMediaItemContentUri(t));
        }

        protected void setThumbnail(final ViewHolder holder, final MediaContent content) {
            // IMAGE mode loads the file path through the image loader; any other mode fetches a
            // micro thumbnail by id, which must parse as a long, or Long.parseLong throws.
            if (mDisplayMode.equals(AlbumsGalleryPickerFragment.DisplayMode.IMAGE)) {
                imageLoader.displayImage(FileUtils.fixImagePath(content.getPath()), holder.imageView,
                        AppImageLoader.GALLERY_IMAGE_OPTIONS);
            } else {
                Bitmap thumbnail = manager.getThumbnail(getActivity().getContentResolver(),
                        Long.parseLong(content.getId()), MediaStore.Images.Thumbnails.MICRO_KIND, null, true);
                holder.imageView.setImageBitmap(thumbnail);
            }
        }

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mBucketMap = new HashMap<>();

        if (mList != null && !mList.isEmpty()) {
            showGallery();
        }

        return view;
    }

    @Override
    public String getName(Context context) {
        return getString(R.string.media_picker_title);
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        return (GridLayoutManager) super.getLayoutManager();
    }

    @Override
    protected GalleryAdapter getAdapter() {
        // A new adapter over the current mList is built each time showGallery asks.
        return new ImagePickerAdapter(mList, SPAN_COUNT);
    }

    /**
     * Offers only the pick action, and only while something is selected; no title is set.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean res = false;
        int selectedcount = mAdapter.getSelectedItemCount();
        Log.d("GalleryFragment onPrepareActionMode() selectedcount: " + selectedcount);
        menu.clear();
        if (selectedcount > 0) {
            res = true;
            menu.add(0, MENU_ITEM_PICK, 1, "");
            setParamsForActionMenu(menu, MENU_ITEM_PICK, R.drawable.ic_check_white);
        }
        return res;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Collects one URI per selected item in position order and returns them all.
        switch (item.getItemId()) {
        case MENU_ITEM_PICK:

            ArrayList<Uri> files = new ArrayList<>();
            List<MediaContent> selectedItems = mAdapter.getSelectedItems();
            for (MediaContent info : selectedItems) {
                Uri uri = getMediaItemContentUri(info);
                files.add(uri);
            }
            sendResults(files);
            break;
        default:
        }

        mode.finish();
        mActionMode = null;

        return true;
    }

    /**
     * Delete and forward are never offered in this fragment's action menu, so these hooks have
     * nothing to do.
     */
    @Override
    protected void deleteItem(Object item) {

    }

    @Override
    protected void forwardItems(List<Object> items) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Long-press selection goes through the adapter's toggle, which also starts or ends the action
     * mode.
     */
    private void myToggleSelection(int idx) {
        mAdapter.toggleSelection(idx);
        if (mAdapter.getSelectedItemCount() > 0) {
        }
    }


    /**
     * Appends the id to the display mode's content URI, so a base B and id 42 give B/42.
     */
    protected Uri getMediaItemContentUri(MediaContent content) {
        String itemUriString = mDisplayMode.getContentUri().toString() + "/" + content.getId();
        return Uri.parse(itemUriString);
    }

    /**
     * Always the external-storage images collection.
     */
    protected Uri getContentUri() {
        return android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Must be called before the view is created, for both the list and the display mode are read
     * from then on.
     */
    public void setExtraContent(AlbumsGalleryPickerFragment.DisplayMode displayMode, List<MediaContent> list) {
        mDisplayMode = displayMode;
        mList = list;
    }

    /**
     * Needs an attached activity; a null or empty list still reports RESULT_OK, just without the
     * "multi_uris" extra.
     */
    protected void sendResults(ArrayList<Uri> uris) {
        Activity activity = getActivity();

        // Put the list of URIs in the intent
        Intent resultIntent = new Intent();
        if (uris != null && !uris.isEmpty()) {
            resultIntent.putParcelableArrayListExtra("multi_uris", uris);
        }
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    /**
     * Wraps one URI in a list so single and multiple picks return the same way.
     */
    protected void sendResult(Uri uri) {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        sendResults(uris);
    }
}
