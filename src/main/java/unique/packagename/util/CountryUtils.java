/*
 * Looks up a country's display name in the string array resource countries_list. getCountryName
 * upper-cases the ISO code and takes the first row that contains it in square brackets. It returns
 * that row's text from its start up to, but not including, the character just before the first
 * '('.
 */
package unique.packagename.util;

import android.content.Context;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class CountryUtils {


    private String[] mCountryList;
    private Context mContext;

    public CountryUtils(Context context) {
        mContext = context;
        mCountryList = context.getResources().getStringArray(R.array.countries_list);
    }


    public String getCountryName(String countryIso) {
        // Stays empty when no row matches.
        String mReturenedString = "";
        int max = mCountryList.length;
        for (int i = 0; i < max; i++) {
            final String countryRow = mCountryList[i];
            boolean isCountry = isCountry(countryRow, countryIso);
            if (isCountry) {
                mReturenedString = extractCountryName(countryRow);
                break;
            }
        }
        return mReturenedString;
    }


    private boolean isCountry(String countryRow, String countryIso) {
        // Plain substring test for "[CODE]"; lower-case input still matches because it is
        // upper-cased, and a null code throws.
        return countryRow.contains("[" + countryIso.toUpperCase() + "]");
    }

    private String extractCountryName(String row) {
        String toReturn = "";
        try {
            int start = 0;
            // Subtracting one drops the character before '(': with '(' at index 7, end is 6 and
            // substring(0, 6) is returned. With no '(', end is -2, and with '(' at index 0 or 1
            // end is not above 0, so the guard leaves the result empty.
            int end = row.indexOf("(")-1;
            if (start > -1 && end > start) {
                toReturn = row.substring(start, end);
            }
        } catch (Exception e) {
            Log.e("Error getting country name from row", e);
        }
        return toReturn;
    }

}
