/*
 * Backs a list view with rate entries, drawing each as a rates_list_row that shows the entry's
 * country and rate text. The adapter starts with an empty list, so the table shows no rows until
 * setEntries is called.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import unique.packagename.R;

/**
 * Rows of a rates table: the destination and its formatted rate. Empty until setEntries.
 */
public class RatesListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Never null: it starts empty and setEntries replaces null with an empty list, so getCount
     * needs no check.
     */
    private ArrayList<RateEntry> mEntries = new ArrayList<RateEntry>();

    public RatesListAdapter(Context context) {
        mContext = context;
    }

    /** A null list empties the table. Call notifyDataSetChanged afterwards. */
    public void setEntries(ArrayList<RateEntry> entries) {
        mEntries = entries == null ? new ArrayList<RateEntry>() : entries;
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public RateEntry getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the only id, so ids change when the entries are replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one and fills both texts every time.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.rates_list_row, parent, false);
        }
        RateEntry entry = getItem(position);
        ((TextView) convertView.findViewById(R.id.rates_row_country)).setText(entry.getCountry());
        ((TextView) convertView.findViewById(R.id.rates_row_rate)).setText(entry.getRate());
        return convertView;
    }
}
