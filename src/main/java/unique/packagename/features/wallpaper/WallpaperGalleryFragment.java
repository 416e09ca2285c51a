/*
 * Lists the file names in the app's "wallpaper" asset folder, turns each into a file URI under
 * StorageUtils.getFolder("wallpaper"), and shows them as square tiles in a four-column grid.
 * Tapping a tile outside selection mode sends that URI back to the hosting activity as a result
 * and finishes it. The adapter keeps the selected positions and a selection flag, and the
 * fragment, acting as an ActionMode.Callback, reads that adapter to build the action menu. Tile
 * size and MarginDecoration both assume SPAN_COUNT columns with a gap between neighbouring
 * columns, so changing one means checking the other.
 */
package unique.packagename.features.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class WallpaperGalleryFragment extends VippieFragment implements ActionMode.Callback
{
	/**
	 * Extra key under which the chosen wallpaper is stored as a Uri in the result intent.
	 */
	public static final String KEY_RESULT_URI = "key_result_uri";
	private MediaGalleryAdapter mAdapter;
	/**
	 * Menu item ids; the order values given in onPrepareActionMode place delete (0) before forward
	 * (1) whatever the order they are added in.
	 */
	private static final int MENU_ITEM_DELETE = 0;
	private static final int MENU_ITEM_FORWARD = 1;
	private static final int SPAN_COUNT = 4;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.wallpaper_gallery_fragment, null);
		RecyclerView mGalleryRecycler = (RecyclerView)view.findViewById(R.id.gallery_recycler);
		mGalleryRecycler.setLayoutManager(new GridLayoutManager(getActivity(), SPAN_COUNT));
		mGalleryRecycler.addItemDecoration(new MarginDecoration(getActivity()));
	
		final TextView mEmptyMessage = (TextView)view.findViewById(R.id.gallery_message);
		// When the list is empty no adapter is set, so mAdapter stays null and the empty message
		// stays visible.
		ArrayList<String> listUris = loadUris();
		if(!listUris.isEmpty())
		{
			mAdapter = new MediaGalleryAdapter(this, listUris);
			mGalleryRecycler.setAdapter(mAdapter);
			mEmptyMessage.setVisibility(View.GONE);
		}
		return view;
	}

	
	/**
	 * The only IOException source is the asset listing, so a failure logs and returns an empty
	 * list rather than a partial one.
	 */
	private ArrayList<String> loadUris()
	{
		ArrayList<String> uriPaths = new ArrayList<String>();
		String[] nameFiles;
		
		try
		{
			 nameFiles = getContext().getAssets().list("wallpaper");
			 if(nameFiles != null)
			 {
				 for(String nameFile : nameFiles)
				 {
					 uriPaths.add(getWallpaperGalleryPath(nameFile));
				 }	 
			 }
			
		} catch (IOException e)
		{
			Log.e("StorageUtils", e);
		}
		
		return uriPaths;
	}

	private String getWallpaperGalleryPath(String filename)
	{
		String pathToWallpaperGralley = StorageUtils.getFolder("wallpaper") + filename;
		File file = new File(pathToWallpaperGralley);
		return Uri.fromFile(file).toString();
	}

	private static class MediaGalleryAdapter extends RecyclerView.Adapter<ViewHolder>
	{
		boolean mSelectionMode = false;
		private List<String> mList;
		private final WallpaperGalleryFragment fragment;
		/**
		 * Tile width in dp, computed once at construction from the screen width, so it does not
		 * follow later size changes.
		 */
		private float mTileSize;
		/**
		 * Holds only selected positions, because toggleSelection deletes keys instead of storing
		 * false, so its size equals the selection count.
		 */
		private SparseBooleanArray selectedItems;
		
		private MediaGalleryAdapter(WallpaperGalleryFragment f, List<String> list)
		{
			this.fragment = f;
			this.mList = list;
			this.selectedItems = new SparseBooleanArray(mList.size());
			mTileSize = getRecyclerViewItemSize(fragment.getActivity(), SPAN_COUNT);
		}
		
		/**
		 * Puts the URI as a parsed Uri, not a String, so the receiver must read it as a parcelable
		 * Uri.
		 */
		private void onItemClick(String uriPath)
		{
			Intent data = new Intent();
			data.putExtra(WallpaperGalleryFragment.KEY_RESULT_URI, Uri.parse(uriPath));
			fragment.getActivity().setResult(Activity.RESULT_OK, data);
			fragment.getActivity().finish();
		}
		
		private void setThumbnail(ViewHolder holder, String uriPath)
		{
			AppImageLoader.getInstance().displayImage(uriPath, holder.imageView);
		}
		
		/**
		 * Works in dp. With widthPixels 1080, density 3 and recycler_margin 12 px: screen width
		 * 360 dp, three gaps of 4 dp = 12 dp, so each tile is (360 - 12) / 4 = 87 dp. It uses
		 * spanCount - 1 gaps because MarginDecoration adds a right margin to three of four
		 * columns.
		 */
		private float getRecyclerViewItemSize(Activity activity, int spanCount)
		{
	        Display display = activity.getWindowManager().getDefaultDisplay();
	        DisplayMetrics outMetrics = new DisplayMetrics();
	        display.getMetrics(outMetrics);

	        float density  = activity.getResources().getDisplayMetrics().density;
	        float screenWidth  = outMetrics.widthPixels / density;
	        float horizontalMarginSum = activity.getResources().getDimension(R.dimen.recycler_margin)/density * (spanCount -1);
	        return (screenWidth-horizontalMarginSum)/spanCount;
		}

		private void toggleSelection(int pos) 
		{
			if (selectedItems.get(pos, false)) 
				selectedItems.delete(pos);
			else 
				selectedItems.put(pos, true);
			
			// Recomputed on every toggle, so deselecting the last item turns selection mode off
			// and the next tap returns a wallpaper again.
			mSelectionMode = getSelectedItemCount() > 0;
			// Rebinding the row is what shows or hides its checkmark.
			notifyItemChanged(pos);
		}
		
		private int getSelectedItemCount() 
		{
			return selectedItems.size();
		}

		/**
		 * SparseBooleanArray keeps its keys in ascending order, so the URIs come back in grid
		 * order, not click order.
		 */
		private List<String> getSelectedItems() 
		{
			List<String> items = new ArrayList<>(selectedItems.size());
			for (int i = 0; i < selectedItems.size(); i++) 
			{
				items.add(getItem(selectedItems.keyAt(i)));
			}
			return items;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_search_web_thumbnail, parent, false);
			final ViewHolder vh = new ViewHolder(v);
			// The tile size is truncated before conversion, for example 87.6 dp becomes 87 dp, and
			// the same square is used for width and height.
			final int dpWidth = UIHelper.getDpAsPx(parent.getContext(), (int)mTileSize);
			
			final RelativeLayout.LayoutParams layoutParams  = new RelativeLayout.LayoutParams(dpWidth, dpWidth);
			vh.imageView.setLayoutParams(layoutParams);
			
			// The checkmark shares the image's layout params so the overlay covers exactly the
			// same square.
			if(vh.checkmark != null)
				vh.checkmark.setLayoutParams(layoutParams);
			
			return vh;
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position)
		{
			// Stored on the holder so the click listener returns the item bound at this moment.
			holder.item = getItem(position);
			holder.imageView.setBackgroundColor(holder.imageView.getContext().getResources().getColor(R.color.transparent));
			setThumbnail(holder, holder.item);
			
			// A missing key reads as false, so only positions in the set show the checkmark.
			if (selectedItems.get(position)) 
				holder.checkmark.setVisibility(View.VISIBLE);
			else 
				holder.checkmark.setVisibility(View.GONE);

			// Re-set on every bind so the captured position and item match the current row.
			holder.view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mSelectionMode)
						// Select or unselect item
						toggleSelection(position);
					else
						// Return the chosen wallpaper
						onItemClick(holder.item);
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return mList.size();
		}
		
		private String getItem(int position)
		{
			return mList.get(position);
		}
	}

	/**
	 * Caches the tile's views. checkmark may be null when the inflated layout lacks that id.
	 */
	private static class ViewHolder extends RecyclerView.ViewHolder
	{
		private View view;
		private ImageView imageView;
		private LinearLayout checkmark;
		private String item;
		
		private ViewHolder(View v)
		{
			super(v);
			view = v;
			imageView = (ImageView)v.findViewById(R.id.image);
			checkmark = (LinearLayout)v.findViewById(R.id.gallery_check_selection);
		}
	}

	private void deleteItem(Object item)
	{
		
	}

	/**
	 * Returning true lets the action mode start. Its items are filled in onPrepareActionMode.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		return true;
	}

	/**
	 * Clears and rebuilds the menu on each prepare, so it always reflects the current count. With
	 * no selection it returns false and adds no items.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		int selectedcount = mAdapter.getSelectedItemCount();
		Log.d("MediaGalleryFragment onPrepareActionMode() selectedcount: " + selectedcount);
		menu.clear();
		
		if(selectedcount > 0)
		{ 
			// FORWARD
			menu.add(0, MENU_ITEM_FORWARD, 1, "");
			setParamsForActionMenu(menu, MENU_ITEM_FORWARD, R.drawable.ic_forward);

			// TITLE 
			mode.setTitle(getString(R.string.gallery_selected, String.valueOf(selectedcount)));
			
			// DELETE
			menu.add(0, MENU_ITEM_DELETE, 0, "");
			setParamsForActionMenu(menu, MENU_ITEM_DELETE, R.drawable.ic_delete_w);
			
			return true;
		}
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		// Only the delete id has a branch here. Any item, forward included, ends the action mode
		// afterward.
		switch (item.getItemId())
		{
		case MENU_ITEM_DELETE:
			List<String> selection = mAdapter.getSelectedItems();
			for(Object o : selection)
				deleteItem(o);
			break;
		}
		mode.finish();
	    return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		
	}
	
	/**
	 * The id must already be in the menu, because findItem is dereferenced straight away. The item
	 * is forced into the action bar as an icon.
	 */
	private MenuItem setParamsForActionMenu(Menu menu, int menuItem, int drawable)
	{
		final MenuItem item = menu.findItem(menuItem).setIcon(drawable);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return item;
	}
	
	/*
	 * Allows to put margin between each item in grid
	 */
	private static class MarginDecoration extends RecyclerView.ItemDecoration
	{
		/**
		 * Margin in pixels, read from the same recycler_margin dimension the tile size subtracts.
		 */
		private final int margin;

		private MarginDecoration(Context context) 
		{
			margin = context.getResources().getDimensionPixelSize(R.dimen.recycler_margin);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			// First-column items (position % 4 == 0) get no right margin, and the other three
			// columns get a full margin on the right. For example position 5 gives 1, so it gets a
			// right margin. Half margins above and below give a full margin between rows.
			if((parent.getChildLayoutPosition(view) % SPAN_COUNT) == 0)
				outRect.set(0, margin/2, 0, margin/2);
			else
				outRect.set(0, margin/2, margin, margin/2);
		}
	}

	@Override
	public String getName(Context context)
	{
		return context.getString(R.string.policy_media_links_docs);
	}
}
