/*
 * Feeds a spinner with the countries that have offers, ordered alphabetically by displayed country
 * name rather than by ISO code. The constructor copies the caller's map into a name-sorted TreeMap
 * and snapshots its keys into an array. Position-based calls read only that array, so position i
 * is the ISO code of the i-th country by name. Both the closed and dropped-down rows are filled by
 * setCountryRow, which shows the country name and a flag image loaded from app assets.
 */
package unique.packagename.features.did;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.util.CountryUtils;

public class CountryAdapter implements SpinnerAdapter {
    
    protected Context mContext;    
    /**
     * Keyed by country ISO code, sorted by the comparator built in initMap.
     */
    protected TreeMap<String, CountryOffer[]> mMap;
    protected String[] mCountryIsos;
    private CountryUtils mCountryUtils;
    
    public CountryAdapter(Context context, TreeMap<String, CountryOffer[]> CountryList) {
        mContext = context;
        // Must be created before initMap and putAll, because the map's comparator calls it on
        // every insertion.
        mCountryUtils = new CountryUtils(mContext);
        initMap();
        mMap.putAll(CountryList); // sortedList
        mCountryIsos = new String[mMap.size()];
        // Snapshot of the sorted keys; later changes to the map returned by getOffers do not reach
        // it.
        mMap.keySet().toArray(mCountryIsos);
    }
    
    private void initMap() {
        mMap = new TreeMap<String, CountryOffer[]>(new Comparator<String>() {
            
            @Override
            public int compare(String lhs, String rhs) {
                // Keys sort by what CountryUtils returns for each code, not by the codes
                // themselves.
                String lCountry = mCountryUtils.getCountryName(lhs);
                String rCountry = mCountryUtils.getCountryName(rhs);
                return lCountry.compareTo(rCountry);
            }
        });
    }
    
    public TreeMap<String, CountryOffer[]> getOffers() {
        return mMap;
    }
    
    @Override
    public int getCount() {
        return mCountryIsos == null ? 0 : mCountryIsos.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the ISO code string, which setCountryRow casts back to String.
        return mCountryIsos[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as is, and only their text and flag are overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.did_spiner_droped, null);
        }
        
        setCountryRow(position, convertView);
        
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getSpinnerView(position, convertView, parent);
    }

    protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.did_spiner_closed, null);
        }
        
        setCountryRow(position, convertView);
        
        return convertView;
    }
    
    private void setCountryRow(int position, View convertView) {
        String countryIso = (String)getItem(position);
        String country = "";
        // A null code leaves the text empty and does not touch the flag view.
        if(countryIso != null) {
            country = mCountryUtils.getCountryName(countryIso);
        
            updateFlag(convertView, countryIso);
        }
        TextView row = (TextView) convertView.findViewById(R.id.did_spiner_text);
        row.setText(country);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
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
    
    private String getAssetFlagFilePathForPrefix(String prefix) {
        return String.format("flags/%s.png", prefix);
    }
    
    protected void updateFlag(View convertView, String iso) {
        boolean flagSet = false;
        
        ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
        flag.setVisibility(View.VISIBLE);

        if (iso != null) {
            try {
                // Lowercased with a fixed locale so the path stays stable whatever the device
                // locale; for example, FR becomes flags/fr.png.
                iso = iso.toLowerCase(Locale.US);
                String filePath = getAssetFlagFilePathForPrefix(iso);
                Bitmap flagBitmap = getBitmapFromAsset(filePath);
                flag.setImageBitmap(flagBitmap);
                flagSet = true;
            } catch (Throwable t) {
                Log.w(String.format("SignUpActivity error loading flag for prefix:%s e:%s", iso, t));
            }
        }

        if (!flagSet) {
            // Clearing matters for recycled views, which would otherwise keep the previous
            // country's flag.
            flag.setImageBitmap(null);
        }
    }
    
    private Bitmap getBitmapFromAsset(String strName) throws IOException {
        AssetManager assetManager = mContext.getAssets();
        InputStream istr = null;
        Bitmap bitmap;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
        } finally {
            try {
                istr.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return bitmap;
    }

}
