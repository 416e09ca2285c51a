/*
 * Presents image, video and audio gallery events as square grid tiles and opens the matching
 * viewer when a tile is tapped. newView builds its own ViewHolder, sizes the image and selection
 * overlay to a quarter of the screen width and stores the holder as the view's tag. bindView runs
 * the base bind first, then branches on holder.data's subtype: images and videos get thumbnails,
 * and audio gets a flat colour tile. A thumbnail file that is not on disk is queued through
 * saveForProcessing instead of being shown. onItemClick reads the same tag and repeats the subtype
 * branching to choose the activity to start.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.features.player.GalleryAudioPlayerActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.SquareImageView;

public class MediaGalleryEventEntry extends EventEntry {
	
	@Override
	protected MediaGalleryEventEntry.ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
		return new MediaGalleryEventEntry.ViewHolder(adapterScopeCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parentView,
	        Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache adapterScopeCache) {
		// The holder created below replaces whatever tag inflateWrappedView left on the view, so
		// later getTag calls on this view return this class's holder.
		View v = inflateWrappedView(inflater, parentView, cursor, R.layout.media_event_entry, viewMode, adapterScopeCache);
		MediaGalleryEventEntry.ViewHolder holder = new MediaGalleryEventEntry.ViewHolder(adapterScopeCache);
		holder.imageLoader = AppImageLoader.getInstance();
		holder.image = (SquareImageView) v.findViewById(R.id.image);
		holder.loading=(ProgressBar) v.findViewById(R.id.loading);
		holder.playButton=(ImageView)v.findViewById(R.id.play_button);
		holder.checkSection=(LinearLayout) v.findViewById(R.id.gallery_check_selection);
	    // Four columns; the dp value from getRecyclerViewItemSize is truncated to int here, so
	    // 88.5 becomes 88.
	    int tileSize=(int) getRecyclerViewItemSize(parentView.getContext(),4);
	    makeImageViewSquare(parentView,holder,tileSize);
		v.setTag(holder);
		return v;
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryScopeCache){
		// The base bind runs first because holder.data is read right after it to pick the subtype
		// branch.
		super.bindView(view, context, cursor, searchQuery, entryScopeCache);
		MediaGalleryEventEntry.ViewHolder holder=(MediaGalleryEventEntry.ViewHolder)view.getTag();
		  // Only the image, video and audio subtypes change the tile; any other subtype leaves the
		  // image and play button as they were left by the last bind of this view.
		  if(holder.data.getSubtype()==EventsContract.Image.CONTENT_ITEM_SUBTYPE){
			   setImage(holder,context);
			   holder.playButton.setVisibility(View.GONE);
		  }else if(holder.data.getSubtype()==EventsContract.Video.CONTENT_ITEM_SUBTYPE){
			  setVideoImage(context,holder);
			  holder.playButton.setVisibility(View.VISIBLE);
			  holder.playButton.setBackgroundResource(R.drawable.button_attachments_play);
		  }else if(holder.data.getSubtype()==EventsContract.Audio.CONTENT_ITEM_SUBTYPE){
			  holder.playButton.setVisibility(View.VISIBLE);
			  holder.playButton.setBackgroundResource(R.drawable.music);
			  setAudioImage(holder);		  
		  }
	}
	
	private void setImage(final MediaGalleryEventEntry.ViewHolder holder,Context context){
		
		ImageAttachmentEventData data=(ImageAttachmentEventData)holder.data;
		// An empty or null path skips both loading and the processing request, so the tile keeps
		// its previous image.
		String path = data.resolveThumpPath();
		if (!TextUtils.isEmpty(path)) {
			if(new File(path).exists()){
				// The listener shows the spinner while loading runs and hides it on failure,
				// completion or cancellation.
				holder.imageLoader.displayImage(path, holder.image, AppImageLoader.OPTIONS_GALLERY, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						  holder.loading.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						  holder.loading.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						  holder.loading.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						  holder.loading.setVisibility(View.GONE);
					}
				});
			 }else{
			  // A missing thumbnail is requested only when no transaction is already pending and
			  // no error is recorded, which stops repeated binds from queuing the same event
			  // again.
			  if (!data.isPendingTransaction() && !data.isError()) {
				  data.saveForProcessing(context);
			 }
			}
		 }
	}
	
	private void setVideoImage(Context context,final MediaGalleryEventEntry.ViewHolder holder){
		
		// Video events are read through ImageAttachmentEventData here, so the thumbnail path comes
		// from that type's resolveThumpPath; unlike setImage, the path is used without an
		// emptiness check.
		ImageAttachmentEventData data=(ImageAttachmentEventData)holder.data;
		final String path = data.resolveThumpPath();
		if(new File(path).exists()){
			holder.imageLoader.displayImage(path, holder.image, AppImageLoader.OPTIONS_GALLERY, null);
		 }else{
				if (!data.isPendingTransaction() && !data.isError()) {
					data.saveForProcessing(context);
		 }
		}
	}
	
	private void setAudioImage(final MediaGalleryEventEntry.ViewHolder holder){
		holder.image.setImageResource(R.color.vippie_violet);
	}
	
	@Override
	public void onItemClick(View view, Activity activity, Object cache) {
		MediaGalleryEventEntry.ViewHolder holder=(MediaGalleryEventEntry.ViewHolder)view.getTag();
		if(holder.data.getSubtype()==EventsContract.Image.CONTENT_ITEM_SUBTYPE){
			ImageAttachmentEventData data=(ImageAttachmentEventData)holder.data;
			Intent intentToShowImage = new Intent(activity,AttachmentViewerActivity.class);
			AttachmentViewerActivity.addExtraDataToIntent(intentToShowImage,data);
		    activity.startActivity(intentToShowImage);
		}else if(holder.data.getSubtype()==EventsContract.Video.CONTENT_ITEM_SUBTYPE){
			VideoAttachmentEventData data=(VideoAttachmentEventData)holder.data;
			Intent intentToShowVideo = new Intent(activity,AttachmentViewerActivity.class);
			AttachmentViewerActivity.addExtraDataToIntent(intentToShowVideo,data);
			activity.startActivity(intentToShowVideo);
		}else{
			Intent intentToShowAudio = new Intent(activity,GalleryAudioPlayerActivity.class);
			intentToShowAudio.putExtra("number", holder.data.getNumber());
			intentToShowAudio.putExtra("data", holder.data);
			activity.startActivity(intentToShowAudio);
		}
	}
  
  /**
   * Returns a column width in dp: screen width in dp minus the gaps between columns, split evenly.
   * With widthPixels 1080, density 3 and a 6px recycler_margin: dpWidth 360, margin 2, width (360
   * - 2*3) / 4 = 88.5. The context is cast to Activity, so any other Context type throws
   * ClassCastException.
   */
  private float getRecyclerViewItemSize(Context context,int columnCount){
	  Activity activity = (Activity) context;
      Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
      DisplayMetrics outMetrics = new DisplayMetrics ();
      display.getMetrics(outMetrics);
      float density  = activity.getResources().getDisplayMetrics().density;
      float dpWidth  = outMetrics.widthPixels / density;
      float margin=activity.getResources().getDimension(R.dimen.recycler_margin)/density;
      int columns = columnCount;
      float columnWidth = (dpWidth-(margin*(columns-1))) / columns;
      return columnWidth;
  }
  
  /**
   * The value UIHelper.getDpAsPx returns for the tile size becomes both the width and the height
   * of one shared LayoutParams. That object is set on the image and on the check-selection
   * overlay, so the two always cover the same square.
   */
  private void makeImageViewSquare(View parent,MediaGalleryEventEntry.ViewHolder holder,int tileSize){
	  int sizePx=UIHelper.getDpAsPx(parent.getContext(), tileSize);
	  RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sizePx, sizePx);
	  holder.image.setLayoutParams(layoutParams);
	  holder.checkSection.setLayoutParams(layoutParams);
  }
	
	public static class ViewHolder extends EventEntry.ViewHolder {
	    SquareImageView image;
	    ProgressBar loading;
	    ImageView playButton;
	    LinearLayout checkSection;

	    public ViewHolder(IEntryCache adapterScopeCache) {
	    	super(adapterScopeCache);
	    }
	}
}
