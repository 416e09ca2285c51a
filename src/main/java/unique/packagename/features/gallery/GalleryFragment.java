/*
 * Shows media items as a grid of square tiles in a RecyclerView and lets the user multi-select
 * them through a contextual action mode. onCreateView inflates the layout and installs a grid
 * layout manager; a subclass supplies the adapter through getAdapter, and showGallery attaches it
 * only when it holds items. The adapter records selection by position and starts, refreshes or
 * finishes the fragment's shared mActionMode as the selection changes. The fragment, as the
 * action-mode callback, builds the delete and forward menu from the selected count and hands the
 * selected items to the subclass hooks forwardItems and deleteItem.
 */
package unique.packagename.features.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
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

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.ui.UIHelper;

public abstract class GalleryFragment extends VippieFragment implements ActionMode.Callback {

    /**
     * Menu ids; delete is added with order 0 and forward with order 1, so delete is placed first.
     */
    private final static int MENU_ITEM_DELETE = 0;
    private final static int MENU_ITEM_FORWARD = 1;
    public static final int SPAN_COUNT = 4;
    protected RecyclerView mGalleryRecycler;
    protected TextView mEmptyMessage;
    protected GalleryAdapter mAdapter;
    protected ActionMode mActionMode;
    protected Handler mHandler = new Handler();

    /**
     * Gives each tile half a margin above and below, and a right gap to every tile except those
     * whose position is a multiple of the span.
     */
    public class MarginDecoration extends RecyclerView.ItemDecoration {
        private int margin;

        public MarginDecoration(Context context) {
            // Stored in pixels, because Rect offsets are pixel values.
            margin = context.getResources().getDimensionPixelSize(R.dimen.recycler_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // With margin 8 and span 4, position 4 gets (0, 4, 0, 4) and position 5 gets (0, 4, 8,
            // 4).
            if (parent.getChildLayoutPosition(view) % getSpanCount() == 0) {
                outRect.set(0, margin / 2, 0, margin / 2);
            } else {
                outRect.set(0, margin / 2, margin, margin / 2);
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated without a parent, so the layout root's own layout_* attributes are not applied
        // as parent params.
        View view = inflater.inflate(R.layout.gallery_fragment_media_pick, null);

        mGalleryRecycler = (RecyclerView) view.findViewById(R.id.gallery_recycler);
        mGalleryRecycler.setLayoutManager(getLayoutManager());

        mEmptyMessage = (TextView) view.findViewById(R.id.gallery_message);

        // Closes an action mode left open from an earlier view so the new view starts with no
        // selection UI.
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }

        return view;
    }

    @NonNull
    protected RecyclerView.LayoutManager getLayoutManager() {
        // Column count comes from getSpanCount, which subclasses can override; MarginDecoration
        // uses the same count for its column test.
        return new GridLayoutManager(getActivity(), getSpanCount());
    }

    protected int getSpanCount() {
        return SPAN_COUNT;
    }

    protected abstract GalleryAdapter getAdapter();

    protected abstract void forwardItems(List<Object> items);

    protected abstract void deleteItem(Object item);

    /**
     * Asks the subclass for a fresh adapter on every call and keeps it in mAdapter, which the
     * action-mode callbacks read. With a null or empty adapter the recycler is left as it was and
     * the empty message stays visible.
     */
    protected void showGallery() {
        mAdapter = getAdapter();

        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            mGalleryRecycler.setAdapter(mAdapter);
            mEmptyMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean res = false;
        int selectedcount = mAdapter.getSelectedItemCount();
        Log.d("GalleryFragment onPrepareActionMode() selectedcount: " + selectedcount);
        // The menu is rebuilt from scratch on every invalidate so items are not added twice; with
        // nothing selected it stays empty and false is returned.
        menu.clear();
        if (selectedcount > 0) {
            res = true;
            menu.add(0, MENU_ITEM_FORWARD, 1, "");
            setParamsForActionMenu(menu, MENU_ITEM_FORWARD, R.drawable.ic_forward);
            // The count is passed as a string into the gallery_selected format, so three selected
            // items give it "3".
            mode.setTitle(getString(R.string.gallery_selected, String.valueOf(selectedcount)));
            menu.add(0, MENU_ITEM_DELETE, 0, "");
            setParamsForActionMenu(menu, MENU_ITEM_DELETE, R.drawable.ic_delete_w);
        }
        return res;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Forward receives the whole selected list at once; delete calls deleteItem once per item,
        // in ascending position order.
        switch (item.getItemId()) {
        case MENU_ITEM_FORWARD:
            forwardItems(mAdapter.getSelectedItems());

            break;

        case MENU_ITEM_DELETE:

            List selected = mAdapter.getSelectedItems();
            for (Object o : selected) {
                deleteItem(o);
            }

            break;
        default:
        }

        // Whichever item was tapped, the mode ends and the selection is wiped; clearSelections
        // rebinds every row so all checkmarks disappear.
        mode.finish();
        mActionMode = null;
        mAdapter.mSelectionMode = false;
        mAdapter.clearSelections();

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    /**
     * The id must already have been added to the menu, since findItem's result is used directly.
     */
    protected MenuItem setParamsForActionMenu(Menu menu, int id, int icon) {
        MenuItem item = menu.findItem(id).setIcon(icon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return item;
    }

    /**
     * adapter for recycler
     */
    public abstract class GalleryAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
        protected List<T> mList;
        /**
         * Holds only selected positions as true; unselected ones are removed, so size() is the
         * selected count.
         */
        protected SparseBooleanArray selectedItems;
        /**
         * True while at least one item is selected; it switches taps from opening an item to
         * toggling it.
         */
        boolean mSelectionMode = false;
        private int mSpan;
        /**
         * Tile edge length in dp, computed once from the screen width when the adapter is built.
         */
        private float mTileSize;

        /**
         * Needs a non-null list and an attached activity, because both are read here.
         */
        public GalleryAdapter(List<T> list, int span) {
            mList = list;
            mSpan = span;
            selectedItems = new SparseBooleanArray(mList.size());
            mTileSize = getRecyclerViewItemSize(GalleryFragment.this.getActivity(), mSpan);
        }

        protected abstract void setThumbnail(ViewHolder holder, T content);

        protected abstract void onItemClick(T content);

        /**
         * Removing the key rather than storing false keeps getSelectedItemCount equal to the
         * number of checked tiles.
         */
        public void toggleSelection(int pos) {

            if (selectedItems.get(pos, false)) {
                selectedItems.delete(pos);
            } else {
                selectedItems.put(pos, true);
            }

            mSelectionMode = getSelectedItemCount() > 0;
            // Runs before the row refresh so the action-mode title already shows the new count.
            handleActionMode();
            notifyItemChanged(pos);
        }

        // local call to start/finish an action mode
        // based on the current selection mode
        protected void handleActionMode() {
            // The mode is started only once; later changes just invalidate it, which reruns
            // onPrepareActionMode to refresh title and menu.
            if (mSelectionMode) {
                if (mActionMode == null) {
                    mActionMode = getActivity().startActionMode(GalleryFragment.this);
                }
                mActionMode.invalidate();
            } else {
                if (mActionMode != null) {
                    mActionMode.finish();
                    mActionMode = null;
                }
            }
        }

        public void clearSelections() {
            selectedItems.clear();
            notifyDataSetChanged();
        }

        public int getSelectedItemCount() {
            return selectedItems.size();
        }

        /**
         * Maps stored positions back to list items in ascending position order; each position must
         * still index mList.
         */
        public List<T> getSelectedItems() {
            List<T> items = new ArrayList(selectedItems.size());
            for (int i = 0; i < selectedItems.size(); i++) {
                items.add(getItem(selectedItems.keyAt(i)));
            }
            return items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_search_web_thumbnail,
                    parent, false);
            ViewHolder vh = new ViewHolder(v);

            // Sizes each tile when its holder is created, so every recycled holder keeps the
            // square size.
            makeImageViewSquare(parent, vh);

            return vh;
        }

        /**
         * The same params object goes on the image and the checkmark, so the selection overlay
         * covers exactly the tile; UIHelper converts the dp size to pixels.
         */
        protected void makeImageViewSquare(ViewGroup parent, ViewHolder vh) {
            int dp = UIHelper.getDpAsPx(parent.getContext(), mTileSize);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dp, dp);
            vh.imageView.setLayoutParams(layoutParams);
            if (vh.checkmark != null) {
                vh.checkmark.setLayoutParams(layoutParams);
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Stores the bound item on the holder so the click listener acts on this item.
            holder.item = getItem(position);

            holder.imageView.setBackgroundColor(holder.imageView.getContext().getResources()
                    .getColor(R.color.transparent));
            setThumbnail(holder, (T) holder.item);

            // A missing key reads as false, so unselected positions hide the checkmark.
            if (selectedItems.get(position)) {
                holder.checkmark.setVisibility(View.VISIBLE);
            } else {
                holder.checkmark.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind and captures the position it was bound at.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectionMode) {
                        // The selection cap applies only when the host is MediaPickerActivity;
                        // other hosts toggle freely.
                        if (getActivity() instanceof MediaPickerActivity) {
                            // The check runs before toggling. With getMaxItem() of 5, a fifth item
                            // can still be added; from five selected on, a tap can only deselect.
                            if (selectedItems.size() < ((MediaPickerActivity) getActivity()).getMaxItem()) {
                                toggleSelection(position);
                            } else if (selectedItems.get(position, false)) {
                                selectedItems.delete(position);
                                mSelectionMode = getSelectedItemCount() > 0;
                                handleActionMode();
                                notifyItemChanged(position);
                            }
                        } else {
                            toggleSelection(position);
                        }
                    } else {
                        // Outside selection mode a tap goes to the subclass hook for opening that
                        // single item.
                        GalleryAdapter.this.onItemClick((T) holder.item);
                    }
                }

            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public T getItem(int position) {
            return mList.get(position);
        }
    }

    /**
     * Caches the tile's sub-views; an id absent from the inflated layout leaves its field null,
     * and item holds the object last bound.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView imageView;
        public Object item;
        public LinearLayout infoSection;
        public TextView label;
        public ImageView smallIcon;
        public ImageView icon;
        public LinearLayout checkmark;

        public ViewHolder(View v) {
            super(v);
            view = v;
            imageView = (ImageView) v.findViewById(R.id.image);
            infoSection = (LinearLayout) v.findViewById(R.id.gallery_info_section);
            label = (TextView) v.findViewById(R.id.gallery_info_label);
            smallIcon = (ImageView) v.findViewById(R.id.gallery_info_icon_small);
            icon = (ImageView) v.findViewById(R.id.gallery_icon);
            checkmark = (LinearLayout) v.findViewById(R.id.gallery_check_selection);
        }
    }

    /**
     * Splits the screen width in dp, less one margin per gap between columns, evenly across the
     * span. Example: 1080 px at density 3 is 360 dp; a 24 px margin is 8 dp, times 3 gaps is 24
     * dp; (360 - 24) / 4 gives 84 dp per tile.
     */
    public static float getRecyclerViewItemSize(Activity activity, int span) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = activity.getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        float margin = (activity.getResources().getDimension(R.dimen.recycler_margin) / density) * (span - 1);
        float tileSize = (dpWidth - margin) / span;
        return tileSize;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.gallery_title);
    }
}
