/*
 * Narrows the inherited country spinner entries to those whose ISO code is in a given set, and
 * serves the narrowed list in place of the full one. filterCountries must run first to fill
 * mFiltered. Until then, getCount, getItem and the spinner rows fall back to the parent's entries,
 * and getIso returns an empty string.
 */
package unique.packagename.features.recharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;
import unique.packagename.util.StringUtils;

public class CountryAdapter extends unique.packagename.registration.CountryAdapter {
    private static final String PROFILE_COUNTRY_TRIM_SEQ = " (";
    // Matches entries like "Name (+code) [ISO]" and captures the ISO code
    private static final String ISO_REGEXP = "\\w* \\(\\+\\w*\\) \\[([A-Z]*)\\]";

    /**
     * Stays null until filterCountries runs. Once set, even when empty, getCount reports its size
     * instead of the parent's.
     */
    ArrayList<CountryItem> mFiltered;

    public CountryAdapter(Context context) {
        super(context);
    }

    @Override
    protected View getSpinnerView(final int position, View convertView, ViewGroup parent) {
        // Inflates a row only when no recycled view is passed in, so reused rows keep their
        // existing layout.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_recharge, null);
        }

        final String entry = (String)getItem(position);
        final TextView label = (TextView) convertView.findViewById(R.id.label);
        label.setText(prepareCountryName(entry));
        updateFlag(convertView, entry);

        Log.e("Rate Spinner: " + label.getText());

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        if (mFiltered != null && mFiltered.size() > 0) {
            final CountryItem item = mFiltered.get(position);
            return item.label;
        } else {
            return super.getItem(position);
        }
    }

    public String getIso(int position) {
        if (mFiltered != null && mFiltered.size() > 0) {
            final CountryItem item = mFiltered.get(position);
            return item.iso;
        } else {
            return "";
        }
    }

    @Override
    public int getCount() {
        return mFiltered != null ? mFiltered.size() : super.getCount();
    }

    public void filterCountries(Set<String> availableCc) {
        final Pattern pattern = Pattern.compile(ISO_REGEXP);

        mFiltered = new ArrayList<>(availableCc.size());
        for (int i = 0; i < mEntries.length; i++) {
            final String entry = mEntries[i];
            final Matcher matcher = pattern.matcher(entry);

            // find scans substrings, so a multi-word name still matches on its last word: "United
            // Kingdom (+44) [GB]" yields "GB" from "Kingdom (+44) [GB]".
            while (matcher.find()) {
                final String iso = matcher.group(1);
                if (!StringUtils.isNullOrEmpty(iso) && availableCc.contains(iso)) {
                    mFiltered.add(new CountryItem(entry, iso));
                }
            }
        }

        // The list was sized for the whole set but may hold fewer items, so unused capacity is
        // dropped.
        mFiltered.trimToSize();
    }

    /**
     * Pairs an entry's full label with the ISO code captured from it.
     */
    public class CountryItem {
        public final String label;
        public final String iso;

        public CountryItem(String label, String iso) {
            this.label = label;
            this.iso = iso;
        }
    }
}
