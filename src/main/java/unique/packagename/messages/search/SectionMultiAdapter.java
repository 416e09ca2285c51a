/*
 * Stacks several list adapters as sections of one expandable list, each under a HeaderData header
 * and keyed by that header's type. The group callbacks look sections up using the group position
 * as that key, so types must run 0 to n-1 and groups appear in type order. A shared observer
 * forwards any section's data change to this adapter. changeCursor lets cursor loaders feed a
 * section by its type.
 */
package unique.packagename.messages.search;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import unique.packagename.R;

public class SectionMultiAdapter extends BaseExpandableListAdapter {

    private CascadeDataSetObserver dataSetObserver = new CascadeDataSetObserver();
    private SparseArray<BaseAdapter> mAdapters = new SparseArray<BaseAdapter>();
    private SparseIntArray mViewTypes = new SparseIntArray();
    private SparseArray<HeaderData> mHeaders = new SparseArray<HeaderData>();

    public void addAdapter(HeaderData group, BaseAdapter adapter) {
        addAdapter(group, adapter, -1);
    }

    /**
     * A viewType of -1 means the section reports its own adapter's item view types. Any other
     * value is returned for every child of that section.
     */
    public void addAdapter(HeaderData group, BaseAdapter adapter, int viewType) {
        mHeaders.put(group.getType(), group);
        mViewTypes.put(group.getType(), viewType);
        mAdapters.put(group.getType(), adapter);
        adapter.registerDataSetObserver(dataSetObserver);
    }

    public BaseAdapter getAdapter(int type) {
        return mAdapters.get(type);
    }

    public void changeCursor(int type, Cursor cursor) {
        BaseAdapter adapter = mAdapters.get(type);
        // Sections whose adapter is not a CursorAdapter, and types with no adapter, are left
        // unchanged.
        if (adapter instanceof CursorAdapter)
            ((CursorAdapter) adapter).changeCursor(cursor);
    }

    @Override
    public int getGroupCount() {
        return mAdapters.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The group position is used directly as the section key, which relies on types matching
        // positions.
        return mAdapters.get(groupPosition).getCount();
    }

    @Override
    public HeaderData getGroup(int groupPosition) {
        return mHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mAdapters.get(getGroup(groupPosition).getType()).getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mAdapters.get(getGroup(groupPosition).getType()).getItemId(childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;

        // Empty sections get a zero-height header
        if (mAdapters.get(getGroup(groupPosition).getType()).getCount() != 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_header_row, null);
            TextView lblListHeader = (TextView) view.findViewById(R.id.text_header);
            lblListHeader.setText(getGroup(groupPosition).getTitleResId());
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zero_height_view, null);

        }


        // parent is assumed to be the ExpandableListView. Expanding on every draw keeps each
        // section open, so a collapsed group reopens when it is redrawn.
        ExpandableListView eLV = (ExpandableListView) parent;
        eLV.expandGroup(groupPosition);

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        return mAdapters.get(mHeaders.get(groupPosition).getType()).getView(childPosition, convertView, parent);
    }

    @Override
    public int getChildTypeCount() {
        int total = 0;

        // Sums every section's own view type count, looking sections up by keys 0 to n-1 like the
        // group methods.
        for (int i = 0; i < mAdapters.size(); i++) {
            BaseAdapter adapter = mAdapters.get(i);
            total += adapter.getViewTypeCount();
        }

        return total;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // A fixed section view type takes precedence over the inner adapter's. On the search
        // screen this makes every contact row type 5, while event rows keep their adapter's types.
        return mViewTypes.get(getGroup(groupPosition).getType()) != -1 ?
                mViewTypes.get(getGroup(groupPosition).getType()) :
                mAdapters.get(getGroup(groupPosition).getType()).getItemViewType(childPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Registered on every added adapter, so a change or invalidation in any one section refreshes
     * the whole expandable list.
     */
    private class CascadeDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }
}
