/*
 * A ViewPager that spreads the deduplicated emoticon set across pages, each page a GridView.
 * During onMeasure it works out how many icons fit in a row from the width, and how many rows each
 * page needs so that all icons fit on about two pages. It then forces an exact height and passes
 * this layout to IconPagesAdapter, which recalculates the page count and notifies the pager. Each
 * page's PageAdapter shows a window of the shared array that starts at page times icons per page.
 * Taps reach the listener through GridItemClickListener, and the listener is cleared when the view
 * is detached.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import unique.packagename.R;
import unique.packagename.messages.EmotIcons;

public class HorizontalEmotIconsPicker extends ViewPager {

    public static final int MAX_PAGES = 2;

    private IconPagesAdapter mAdapter;

    public HorizontalEmotIconsPicker(Context context) {
        super(context);
        init(context);
    }

    public HorizontalEmotIconsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mAdapter = new IconPagesAdapter(context);
        setAdapter(mAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int iconSize = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_width);
        int iconHeight = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_height);
        int iconPadding = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_padding);
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_max_height);

        // Each cell is the icon width plus padding on both sides; for example, width 480, icon 40
        // and padding 4 give 480 / 48 = 10 icons per row.
        int iconsPerRow = widthSpecSize / (iconPadding+iconPadding+iconSize);
        int rowsCount = countRowsPerPage(iconsPerRow);

        // The height is rows times (icon height + 2 paddings), plus 4 more paddings; for example,
        // 3 rows, icon height 40 and padding 4 give 3 * 48 + 16 = 160.
        int height = (iconPadding+iconPadding+iconHeight)*rowsCount+iconPadding*4;
        String log = String.format("EMOTS maxH:%d H:%d rows : %d iconSize:%d iconPadding:%d", maxHeight, height, rowsCount, iconHeight, iconPadding);
        Log.v(log);
        // The EXACTLY spec replaces whatever height the parent offered, so the pager always takes
        // the computed height.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This runs on every measure pass, so the page geometry follows width changes, and each
        // pass calls notifyDataSetChanged.
        mAdapter.updatePages(rowsCount, iconsPerRow, iconSize, iconHeight, iconPadding);
    }

    protected int countRowsPerPage(int iconsPerRow) {
        // For example, 45 icons at 10 per row need 5 rows in total; ceil(5 / 2.0) gives 3 rows per
        // page, so a page holds 30 icons and the set fills 2 pages.
        int totalRows = (int) Math.ceil(mAdapter.mEmots.length / (double) iconsPerRow);
        int rowsPerPage = (int) Math.ceil(totalRows / 2.0);
        return rowsPerPage;
    }

    /**
     * Maps a MeasureSpec mode to its constant name and returns an empty string for any other
     * value.
     */
    private String specMode(int mode) {
        switch (mode) {
            case MeasureSpec.AT_MOST: return "AT_MOST";
            case MeasureSpec.EXACTLY: return "EXACTLY";
            case MeasureSpec.UNSPECIFIED: return "UNSPECIFIED";
        }
        return "";
    }

    public void setEmotIconPickedListener(EmotIconsPicker.IEmotIconPickedListener listener) {
        mAdapter.setEmotIconPickedListener(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping the listener on detach releases the adapter's reference to it, so the listener
        // must be set again after the view is reattached.
        mAdapter.setEmotIconPickedListener(null);
        super.onDetachedFromWindow();
    }

    /**
     * Backs one page and shows the range [mOffset, mOffset + mCount) of the shared icon array, cut
     * off at the end of the array.
     */
    private static class PageAdapter extends BaseAdapter {

        private EmotIcons.Entry[] mEmotIcons;
        private Context mContext;
        private int mOffset;
        private int mCount;
        private int mIconWidth;
        private int mIconHeight;
        private int mIconPadding;
        private int mIconWidthWithPaddings;
        private int mIconHeightWithPaddings;

        public PageAdapter(Context context, EmotIcons.Entry[] icons, int offset, int count, int iconWidth, int iconHeight, int iconPadding) {
            mEmotIcons = icons;
            mOffset = offset;
            mCount = count;
            mContext = context;
            mIconWidth = iconWidth;
            mIconHeight = iconHeight;
            mIconPadding = iconPadding;
            mIconWidthWithPaddings = iconPadding + iconPadding + iconWidth;
            mIconHeightWithPaddings = iconPadding + iconPadding + iconHeight;
        }

        @Override
        public int getCount() {
            // For example, 45 icons with offset 30 and count 30 give min(30, 15) = 15 icons on the
            // last page.
            int numItems = mEmotIcons.length - mOffset;
            return Math.min(mCount, numItems);
        }

        @Override
        public Object getItem(int position) {
            return mEmotIcons[mOffset+position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView != null)
                imageView = (ImageView) convertView;
            else
                imageView = new ImageView(mContext);

            EmotIcons.Entry entry = (EmotIcons.Entry)getItem(position);

            // Each cell is the icon size plus padding on both sides, the same cell width onMeasure
            // used to count icons per row.
            imageView.setLayoutParams(new GridView.LayoutParams(mIconWidthWithPaddings, mIconHeightWithPaddings));
            imageView.setImageResource(entry.iconResId());
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);

            return imageView;
        }
    }

    private static class IconPagesAdapter extends PagerAdapter {

        private Context mContext;
        private EmotIcons.Entry[] mEmots;
        private int mPagesCount;
        private int mIconsPerPage;
        private int mCols;
        private int mIconWidth;
        private int mIconHeight;
        private int mIconPadding;
        private EmotIconsPicker.IEmotIconPickedListener mListener;

        /**
         * mPagesCount stays 0, so the pager shows no pages, until the first onMeasure calls
         * updatePages.
         */
        public IconPagesAdapter(Context context) {
            mContext = context;
            mEmots = filterDuplicates(EmotIcons.getEmotIcons());
        }

        /**
         * Uses the same rule as EmotIconsPicker: the first entry for each icon resource id is
         * kept, in its original order.
         */
        private EmotIcons.Entry[] filterDuplicates(EmotIcons.Entry[] emotIcons) {
            HashSet<Integer> iconsIds = new HashSet<Integer>();
            ArrayList<EmotIcons.Entry> filtered = new ArrayList<EmotIcons.Entry>();

            for (EmotIcons.Entry entry : emotIcons) {
                Integer resId = entry.iconResId();
                if (!iconsIds.contains(resId)) {
                    iconsIds.add(resId);
                    filtered.add(entry);
                }
            }

            EmotIcons.Entry[] filteredArray = new EmotIcons.Entry[filtered.size()];
            filtered.toArray(filteredArray);
            return  filteredArray;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the GridView itself as the page key, so the key matches its
            // view when they are equal.
            return view.equals(o);
        }

        @Override
        public int getCount() {
            return mPagesCount;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            GridView grid = new GridView(mContext);
            grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            grid.setHorizontalSpacing(0);
            grid.setVerticalSpacing(0);
            // The column count comes from the latest updatePages call, so it matches the
            // icons-per-row figure from onMeasure.
            grid.setNumColumns(mCols);
            grid.setGravity(Gravity.CENTER);
            grid.setOnItemClickListener(new GridItemClickListener());

            int iconPadding = mContext.getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_padding);
            grid.setPadding(0, iconPadding, 0, 0);

            // The page's first icon index; for example, with 30 icons per page, page 1 starts at
            // index 30.
            int offset = position*mIconsPerPage;
            PageAdapter adapter = new PageAdapter(mContext, mEmots, offset, mIconsPerPage, mIconWidth, mIconHeight, mIconPadding);
            grid.setAdapter(adapter);
            ViewPager pager = ((ViewPager) container);
            // The grid is added to the pager that is passed in as the container, and the same grid
            // is returned as the page key.
            pager.addView(grid, 0);

            return grid;
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
            ((ViewPager) container).removeView((GridView) view);
        }

        /**
         * Stores the geometry from onMeasure and recounts the pages. Because getItemPosition is
         * not overridden, pages that already exist keep the adapters they were built with, and
         * only newly created pages use these values.
         */
        public void updatePages(int rowsCount, int colsCount, int iconSize, int iconHeight, int iconPadding) {
            mIconsPerPage = rowsCount * colsCount;
            mCols = colsCount;
            mIconWidth = iconSize;
            mIconHeight = iconHeight;
            mIconPadding = iconPadding;
            calculatePagesCount();
            notifyDataSetChanged();
        }

        private void calculatePagesCount() {
            // no page fits while the measured width is too small for a single icon
            if (mIconsPerPage <= 0) {
                mPagesCount = 0;
                return;
            }
            // Rounds the division up; for example, 45 icons at 30 per page give 1 with a remainder
            // of 15, which makes 2 pages.
            mPagesCount = mEmots.length / mIconsPerPage;
            if ((mEmots.length % mIconsPerPage) > 0)
                mPagesCount++;
        }

        private class GridItemClickListener implements GridView.OnItemClickListener {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is looked up in the clicked grid's own adapter, so it resolves
                // within that page's slice and not the whole array.
                EmotIcons.Entry icon = (EmotIcons.Entry)parent.getAdapter().getItem(position);
                EmotIconsPicker.IEmotIconPickedListener listener = mListener;
                if (listener != null)
                    listener.onEmotIconPicked(icon);
            }
        }

        public void setEmotIconPickedListener(EmotIconsPicker.IEmotIconPickedListener listener) {
            mListener = listener;
        }
    }
}
