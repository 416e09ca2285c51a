/*
 * Shows a grid of emoticon icons, one cell for each distinct icon resource, and reports a tapped
 * icon to a registered listener. Every constructor creates the adapter before calling init, which
 * inflates the content layout into this view and binds the grid to the adapter. In edit mode init
 * returns early, so no layout is inflated and no grid is bound. Subclasses can change the layout
 * through getContentLayoutId, but the layout must contain a GridView with the id grid_emot_icons.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;

import unique.packagename.R;
import unique.packagename.messages.EmotIcons;

public class EmotIconsPicker extends RelativeLayout {

    private EmotsAdapter mAdapter;
    private GridView mEmotsGrid;
    private IEmotIconPickedListener mListener;

    public EmotIconsPicker(Context context) {
        super(context);
        // The adapter has to exist before init, because init attaches it to the grid.
        mAdapter = new EmotsAdapter();
        init();
    }

    public EmotIconsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = new EmotsAdapter();
        init();
    }

    public EmotIconsPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mAdapter = new EmotsAdapter();
        init();
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflating with this view as the root attaches the layout's content to the picker; the
        // call returns the picker itself, so findViewById searches the newly inflated children.
        mEmotsGrid = (GridView)layoutInflater.inflate(getContentLayoutId(), this).findViewById(R.id.grid_emot_icons);
        mEmotsGrid.setAdapter(mAdapter);
        mEmotsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EmotIcons.Entry emotIcon = (EmotIcons.Entry)mAdapter.getItem(position);
                // Reading the field once into a local means the null check and the call both use
                // the same reference.
                IEmotIconPickedListener listener = mListener;
                if (listener !=null)
                    listener.onEmotIconPicked(emotIcon);
            }
        });
    }

    public void setEmotIconPickedListener(IEmotIconPickedListener listener) {
        mListener = listener;
    }

    /**
     * This is called from the constructors through init, so an override runs before the subclass's
     * own fields have been set.
     */
    protected int getContentLayoutId() {
        return R.layout.messages_emot_icons_picker;
    }

    public interface IEmotIconPickedListener {
        public void onEmotIconPicked(EmotIcons.Entry icon);
    }

    private class EmotsAdapter extends BaseAdapter {

        private EmotIcons.Entry[] mEmotIcons;

        public EmotsAdapter() {
            mEmotIcons = filterDuplicates(EmotIcons.getEmotIcons());
        }

        /**
         * Keeps the first entry for each iconResId and preserves the original order; for example,
         * resource ids A, B, A, C become A, B, C.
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
        public int getCount() {
            return mEmotIcons.length;
        }

        @Override
        public Object getItem(int position) {
            return mEmotIcons[position];
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; click handling uses the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView icon;
            // A recycled view can be cast to ImageView because getView only ever creates
            // ImageViews.
            if (convertView != null) {
                icon = (ImageView)convertView;
            } else {
                icon = new ImageView(getContext());
            }

            EmotIcons.Entry iconEntry = (EmotIcons.Entry)getItem(position);
            icon.setImageResource(iconEntry.iconResId());
            return icon;
        }
    }



}
