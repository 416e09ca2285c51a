/*
 * Shows country spinner rows in the profile-screen layout, while reusing the parent adapter's
 * entries, country-name formatting and flag lookup.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;

public class CountryAdapter extends unique.packagename.registration.CountryAdapter {

    public CountryAdapter(Context context) {
        super(context);
    }

    @Override
    protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is passed in; recycled rows are
        // relabelled and reflagged in place.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_profile, null);
        }
        String entry = mEntries[position];

        TextView label = (TextView) convertView.findViewById(R.id.label);
        label.setText(prepareCountryName(entry));

        updateFlag(convertView, entry);
        return convertView;
    }
}
