/*
 * Lists the device's media albums for a picker, as two-column tiles. Each onResume runs
 * loadImages, which queries MediaStore images or videos, newest added first, depending on the
 * display mode. It groups the rows by bucket name into mBucketMap and adds one cover item per
 * album to mList, with an all-files album first. The adapter draws mList and takes each album's
 * size from mBucketMap. A tap hands that album's list to MediaPickerActivity.
 */
package unique.packagename.features.gallery;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.BitmapManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.util.FileUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class AlbumsGalleryPickerFragment extends GalleryFragment {

	public static final String ALL_FILES_BUCKET_NAME = "ALL";

	static AlbumsGalleryPickerFragment newInstance() {
		return new AlbumsGalleryPickerFragment();
	}

	/**
	 * Sets the query URI, the projection and the thumbnail path used by loadImages and
	 * setThumbnail.
	 */
	private DisplayMode mDisplayMode = DisplayMode.IMAGE;

	/**
	 * Maps a bucket display name to all of its items, newest first. The all-files list is held
	 * under the localized all-files name. The map is rebuilt on each loadImages.
	 */
	private Map<String, List<MediaContent>> mBucketMap;
	/**
	 * Holds one cover item per album, in order of first appearance in the query. The adapter
	 * shares this list, so it is cleared and refilled in place instead of replaced.
	 */
	protected List<MediaContent> mList = new ArrayList<MediaContent>();

	private static final DisplayImageOptions GALLERY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.cacheInMemory(true).considerExifParams(true).build();
	protected static final int SPAN_COUNT = 2;

	public AlbumsGalleryPickerFragment() {
		super();

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);

		// loadImages runs from onResume and needs this map to exist. Android calls onCreateView
		// before onResume, so the map is ready by then.
		mBucketMap = new HashMap<String, List<MediaContent>>();

		return root;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadImages();
	}

	@Override
	protected int getSpanCount() {
		return SPAN_COUNT;
	}

	@Override
	protected GalleryAdapter getAdapter() {

		GalleryAdapter adapter = new ImagePickerAdapter(mList, getSpanCount());
		return adapter;
	}

	@Override
	protected void deleteItem(Object item) {

	}

	@Override
	protected void forwardItems(List<Object> selectedItems) {

	}

	private void myToggleSelection(int idx) {
		mAdapter.toggleSelection(idx);
		if (mAdapter.getSelectedItemCount() > 0) {
		}

	}

	/**
	 * Appends the row id to the mode's content URI. For example, id 42 in image mode gives the
	 * external images URI followed by "/42".
	 */
	protected Uri getMediaItemContentUri(MediaContent item) {
		StringBuilder sb = new StringBuilder(mDisplayMode.getContentUri()
				.toString());
		sb.append("/").append(item.getId());
		String itemUriString = sb.toString();
		return Uri.parse(itemUriString);
	}

	/**
	 * Only records the mode. The new mode takes effect on the next loadImages, which runs in
	 * onResume.
	 */
	public void setDisplayMode(DisplayMode displayMode) {
		mDisplayMode = displayMode;
	}

	/**
	 * Each constant pairs a MediaStore table with the four columns read by loadImages. loadImages
	 * looks the columns up by the Images column names, which carry the same strings as the Video
	 * ones.
	 */
	protected abstract static class DisplayMode {

		protected static final DisplayMode IMAGE = new DisplayMode() {
			String[] projection = new String[] { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATE_TAKEN,
					MediaStore.Images.Media.DATA };

			protected String[] getProjection() {
				return projection;
			}

			@Override
			protected Uri getContentUri() {
				return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}
		};

		protected static final DisplayMode VIDEO = new DisplayMode() {
			String[] projection = new String[] { MediaStore.Video.Media._ID,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATE_TAKEN,
					MediaStore.Video.Media.DATA };

			protected String[] getProjection() {
				return projection;
			}

			@Override
			protected Uri getContentUri() {
				return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}
		};

		protected abstract Uri getContentUri();

		protected abstract String[] getProjection();

	}

	protected void loadImages() {
		mBucketMap.clear();
		mList.clear();
		final String[] projection = mDisplayMode.getProjection();
		final Uri images = mDisplayMode.getContentUri();
		// Newest-added-first order makes the first row seen for each bucket its newest item, and
		// that item becomes the album cover.
		final Cursor cur = getActivity().getContentResolver().query(images,
				projection, null, null, MediaStore.Images.Media.DATE_ADDED
						+ " DESC");
		Log.i("ListingImages  query count=" + cur.getCount());

		// showGallery runs whether or not the query returns rows. An empty result attaches the
		// cleared list and shows the empty message.
		if (cur.moveToFirst()) {
			final int idColumn = cur.getColumnIndex(MediaStore.Images.Media._ID);
			final int bucketColumn = cur
					.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			final int dateColumn = cur
					.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
			final int dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);

			List<MediaContent> allFiles = new ArrayList<MediaContent>();

			String allFilesBucketName = getString(R.string.all_files);
			do {
				// Get the field values
				final String bucket = cur.getString(bucketColumn);
				final String date = cur.getString(dateColumn);
				final String data = cur.getString(dataColumn);
				final String id = cur.getString(idColumn);
				// This is read before any insert below, so a null result marks the first row of a
				// new bucket.
				List<MediaContent> tempMediaList = mBucketMap.get(bucket);
				MediaContent content = new MediaContent(id, data, bucket);
				
				// The newest item also serves as the cover of the all-files album
				if(!mBucketMap.containsKey(allFilesBucketName)){
					mBucketMap.put(allFilesBucketName, allFiles);
					mList.add(new MediaContent(id, data, allFilesBucketName));
				}
				// On the first row of a bucket, its item becomes that album's cover in mList. Rows
				// that share a display name merge into one album.
				if (tempMediaList == null) {
					tempMediaList = new ArrayList<MediaContent>();
					mBucketMap.put(bucket, tempMediaList);
					mList.add(content);
				}
				
				
				// Every item goes both into the all-files list and into its own bucket, so the
				// all-files count equals the row count.
				allFiles.add(content);
				tempMediaList.add(content);

				Log.i("ListingImages id =" + id + " bucket=" + bucket
						+ "  date_taken=" + date + " DATA: " + data);
			} while (cur.moveToNext());

		}
		cur.close();
		showGallery();
		if (mList.isEmpty()) {
			// showGallery attaches only a non-empty adapter, so the empty one replaces the stale
			// adapter here.
			mGalleryRecycler.setAdapter(mAdapter);
			mEmptyMessage.setVisibility(View.VISIBLE);
		}

	}

	public class ImagePickerAdapter extends GalleryAdapter<MediaContent> {

		public ImagePickerAdapter(List<MediaContent> list, int spanCount) {
			super(list, spanCount);
		}

		/**
		 * manager supplies video micro thumbnails and imageLoader loads image files. setThumbnail
		 * chooses between them by display mode.
		 */
		private BitmapManager manager = BitmapManager.instance();
		AppImageLoader imageLoader = AppImageLoader.getInstance();

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.media_gallery_album_view_holder, parent, false);
			ViewHolder holder = new AlbumViewHolder(v);
			makeImageViewSquare(parent, holder);
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			final MediaContent item = getItem(position);
			holder.item = item;
			AlbumViewHolder albumVH = (AlbumViewHolder) holder;
			// Resets the background on a recycled holder before the new thumbnail is set.
			albumVH.imageView.setBackgroundColor(holder.imageView.getContext()
					.getResources().getColor(R.color.transparent));
			setThumbnail(holder, item);
			// Position 0 is always the all-files album, because loadImages adds it to mList before
			// any bucket cover. Other positions clear the icon so a recycled view does not keep
			// it.
			if (position == 0) {
				albumVH.icon.setImageResource(R.drawable.files);
			} else {
				albumVH.icon.setImageDrawable(null);
			}
			albumVH.title.setText(item.bucket);
			albumVH.size.setText(Integer.toString(getBucketSize(item)));

			holder.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(item);
				}
			});
		}

		/**
		 * Reads the album's item count from the map built in the same loadImages pass as mList.
		 */
		private int getBucketSize(MediaContent item) {
			return mBucketMap.get(item.bucket).size();
		}

		@Override
		protected void onItemClick(MediaContent item) {
			// The host must be a MediaPickerActivity, or the cast throws. The picker receives the
			// bucket's list straight from mBucketMap.
			MediaPickerActivity activity = (MediaPickerActivity) getActivity();
			activity.showItemPickerFragment(mDisplayMode,
					mBucketMap.get(item.getBucket()));
		}

		@Override
		protected void setThumbnail(ViewHolder holder, MediaContent item) {
			// Images load by file path through the async image loader. Videos get a micro
			// thumbnail fetched on this thread by row id, and that id must parse as a long.
			if (mDisplayMode.equals(DisplayMode.IMAGE)) {

				imageLoader.displayImage(
						FileUtils.fixImagePath(item.getPath()),
						holder.imageView, GALLERY_IMAGE_OPTIONS);
			} else {
				Bitmap thumbnail = manager.getThumbnail(getActivity()
						.getContentResolver(), Long.parseLong(item.getId()),
						MediaStore.Video.Thumbnails.MICRO_KIND, null, true);
				holder.imageView.setImageBitmap(thumbnail);
			}
		}

		private class AlbumViewHolder extends ViewHolder {

			public ImageView icon;
			public TextView title;
			public TextView size;

			public AlbumViewHolder(View v) {
				super(v);
				icon = (ImageView) v.findViewById(R.id.album_icon);
				title = (TextView) v.findViewById(R.id.album_title);
				size = (TextView) v.findViewById(R.id.album_size);
			}
		}
	}

}
