/*
 * Mirrors a ListAdapter as plain child views. setAdapter moves the data observer from the old
 * adapter to the new one, and setupChildren then throws away all rows and asks the adapter for
 * each one again. There is no view recycling, so every change costs one getView call per row.
 */
package unique.packagename.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A LinearLayout that shows every row of a ListAdapter, for short lists inside a scrolling
 * screen. Rows are rebuilt whenever the adapter reports a change.
 */
public class LinearListView extends LinearLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private ListAdapter mAdapter;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setupChildren();
        }

        @Override
        public void onInvalidated() {
            setupChildren();
        }
    };

    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOrientation(attrs);
    }

    public LinearListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOrientation(attrs);
    }

    /**
     * Rows stack vertically unless the layout says otherwise.
     */
    private void initOrientation(AttributeSet attrs) {
        // An explicit android:orientation in the XML is left to LinearLayout's own parsing;
        // otherwise VERTICAL replaces LinearLayout's horizontal default.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "orientation") == null) {
            setOrientation(VERTICAL);
        }
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering first stops a replaced adapter from rebuilding this view later.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        setupChildren();
    }

    private void setupChildren() {
        // Old rows go before the null check, so setAdapter(null) leaves the view empty.
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // convertView is always null, so each row is a new view; passing this as the parent
            // lets the adapter build layout params that fit this layout.
            View child = mAdapter.getView(i, null, this);
            addView(child);
        }
    }
}
