/*
 * Backs a country spinner with the string array of country labels from resources, and shows a flag
 * image from assets for each label. Each label is parsed with regular expressions: the text in
 * square brackets is taken as the ISO code, which picks flags/<iso>.png, and the digits after "(+"
 * are taken as the dialling code. The closed spinner shows only the flag, while the drop-down row
 * shows the label and the flag. Lookups by ISO scan the same array, which is loaded once in the
 * constructor.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;

public class CountryAdapter implements SpinnerAdapter {

    /**
     * Greedy groups: the match runs from the last '[' to the last ']', so "Name (+48) [PL]" yields
     * "PL".
     */
    private static final String COUNTRY_ISO_REGEX = ".+\\[(.+)\\]";
    /**
     * For "Name (+48) [PL]" this captures "48", without the plus sign.
     */
    private static final String COUNTRY_CODE_REGEX = ".+\\(\\+(.+)\\)";

    /**
     * prepareCountryName keeps the text before the first occurrence of this sequence as the
     * country name.
     */
    private static final String PROFILE_COUNTRY_TRIM_SEQ = " (";

    private static final Pattern COUNTRY_ISO_REGEX_PATTERN = Pattern
            .compile(COUNTRY_ISO_REGEX);

    private static final Pattern COUNTRY_CODE_REGEX_PATTERN = Pattern
            .compile(COUNTRY_CODE_REGEX);

    /**
     * Loaded in the constructor and never changed afterwards. It is an empty array, not null, when
     * the resource is missing.
     */
    protected String mEntries[];
    protected Context mContext;

    public CountryAdapter(Context context) {
        mContext = context;
        loadEntries(context);
    }

    protected void loadEntries(Context context) {
        try {
            mEntries = context.getResources().getStringArray(R.array.countries_list);
        } catch (Resources.NotFoundException e) {
            com.jalvatra.util.Log.w("RegistrationActivity error loading country spiner entries: " + e);
            // An empty array lets getCount, isEmpty and the ISO searches run without null checks;
            // they simply find nothing.
            mEntries = new String[0];
        }
    }

    @Override
    public int getCount() {
        return mEntries.length;
    }

    @Override
    public Object getItem(int pos) {
        return mEntries[pos];
    }

    @Override
    public long getItemId(int pos) {
        // Every id is 0 and hasStableIds returns false, so entries are identified by position
        // only.
        return 0;
    }

    @Override
    public int getItemViewType(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // The closed spinner gets the flag-only layout; the text label is set only in the
        // drop-down row.
        return getSpinnerView(pos, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public View getDropDownView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with no parent, so the layout's root parameters are not resolved against
            // the spinner.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item,
                    null);
        }

        String entry = (String) getItem(pos);

        TextView label = (TextView) convertView.findViewById(R.id.label);
        label.setText(entry);

        // A reused row would keep its old flag, so updateFlag either replaces it or clears it.
        updateFlag(convertView, entry);
        return convertView;
    }

    protected View getSpinnerView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.registration_spinner_item_closed, null);
        }

        String entry = (String) getItem(pos);
        updateFlag(convertView, entry);
        return convertView;
    }

    protected String getCountryIsoFromLabel(String label) {
        String isoPrefix = null;

        try {
            Matcher matcher = COUNTRY_ISO_REGEX_PATTERN.matcher(label);
            if (matcher.find()) {
                // Locale.US keeps the asset name the same under any device locale, e.g. "PL"
                // becomes "pl" and then flags/pl.png.
                isoPrefix = matcher.group(1).toLowerCase(Locale.US);
            }
        } catch (Exception e) {
            // Any failure is logged and null is returned, which callers treat as a label with no
            // ISO part.
            com.jalvatra.util.Log.w("RegistrationActivity error parsing country prefix: " + e);
        }
        return isoPrefix;
    }

    protected String getCountryCodeFromLabel(String label) {
        String codePrefix = null;

        try {
            Matcher matcher = COUNTRY_CODE_REGEX_PATTERN.matcher(label);
            if (matcher.find()) {
                codePrefix = matcher.group(1).toLowerCase();
            }
        } catch (Exception e) {
            com.jalvatra.util.Log.w("RegistrationActivity error parsing country prefix: " + e);
        }
        return codePrefix;
    }

    public String getCountryCode(int pos) {
        // Gives the code without the plus sign, e.g. "48", or null when the label has no "(+...)"
        // part.
        return getCountryCodeFromLabel((String) getItem(pos));
    }

    public String getCountryIso(int pos) {
        return getCountryIsoFromLabel((String) getItem(pos));
    }

    private String getAssetFlagFilePathForPrefix(String prefix) {
        return String.format("flags/%s.png", prefix);
    }

    protected void updateFlag(View v, String label) {
        String isoCountryPrefix = getCountryIsoFromLabel(label);
        boolean imgSet = false;

        ImageView imageView = (ImageView) v.findViewById(R.id.flag);

        try {
            if (isoCountryPrefix != null) {
                String filePath = getAssetFlagFilePathForPrefix(isoCountryPrefix);
                Bitmap bitmap = getBitmapFromAsset(filePath);
                imageView.setImageBitmap(bitmap);
                imgSet = true;
            }
        } catch (Throwable t) {
            com.jalvatra.util.Log.w(String.format(
                    "RegistrationActivity error loading flag for prefix:%s e:%s", isoCountryPrefix,
                    t));
        }

        // Clearing the image when nothing was set keeps a recycled row from showing the previous
        // country's flag. This covers labels with no ISO part and flag assets that are missing or
        // unreadable.
        if (!imgSet) {
            imageView.setImageBitmap(null);
        }
    }

    private Bitmap getBitmapFromAsset(String strName) throws IOException {
        AssetManager assetManager = mContext.getAssets();

        InputStream istr = null;
        Bitmap bitmap;

        try {
            istr = assetManager.open(strName);
            // decodeStream returns null for data it cannot decode; that null reaches
            // setImageBitmap and leaves the flag empty.
            bitmap = BitmapFactory.decodeStream(istr);
        } finally {
            // The stream is closed whether decoding succeeded or not. Close errors are swallowed
            // so they never replace the result.
            try {
                istr.close();
            } catch (Exception e) {
                // ignore close exception
            }
        }
        return bitmap;
    }

    /**
     * Returns the text before the first " (", e.g. "Name (+48) [PL]" gives "Name". A null name is
     * passed through unchanged.
     */
    protected final String prepareCountryName(String name) {
        if (name != null) {
            final int pos = name.indexOf(PROFILE_COUNTRY_TRIM_SEQ);
            name = name.substring(0, pos);
        }
        return name;
    }

    /**
     * Compares against the bracketed ISO in upper case, so "pl" finds "[PL]". An empty ISO or no
     * match gives 0, the same as the first entry's position.
     */
    public int findCountryPosByIso(String isoCountry) {
        if (!isoCountry.equals("")) {
            for (int i = 0; i < mEntries.length; i++) {
                if (mEntries[i].toString().contains("[" + isoCountry.toUpperCase() + "]")) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Uses the same search as findCountryPosByIso but returns the matching label's dialling code,
     * or "" when nothing matches.
     */
    public String findCountryCodeByIso(String isoCountry) {
        if (!isoCountry.equals("")) {
            for (int i = 0; i < mEntries.length; i++) {
                if (mEntries[i].contains("[" + isoCountry.toUpperCase() + "]")) {
                    return getCountryCodeFromLabel(mEntries[i]);
                }
            }
        }
        return "";
    }

	/**
	 * Observers are not stored, because the entries do not change after construction and there is
	 * nothing to report.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver arg0) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver arg0) {
	}
}
