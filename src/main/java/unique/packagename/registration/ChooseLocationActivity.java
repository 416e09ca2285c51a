/*
 * Lets the user choose a server region before login. The region spinner is preselected from the
 * stored region ISO or else from the SIM country. Pressing the agree view stores the chosen region
 * and server URLs in settings, resets the server provider and opens the login screen. Labels come
 * from R.array.regions, but preselection by stored ISO uses indexes into R.array.regions_iso, so
 * the two arrays must stay in the same order.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.settings.SettingsEditor;

@SuppressWarnings("rawtypes")
public class ChooseLocationActivity extends VippieActionBarActivity {
    private Spinner mRegionSpinner;
    private CountryAdapter mRegionAdapter;
    private TextView mAgree;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_choose_location);
        setupActionBar();
        setupOnclicks();
    }

    @Override
    protected void setupActionBar() {
        // Guards against a missing action bar. setActionBarTitle dereferences the action bar
        // without a check, so it relies on this guard.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            setActionBarTitle(getName());
        }
    }

    @Override
    public String getName() {
        return getString(R.string.app_name);
    }

    @Override
    public void setActionBarTitle(String title) {
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    private void setupOnclicks() {
        mRegionSpinner = (Spinner) findViewById(R.id.registration_region_spiner);
        mRegionAdapter = new RegionsAdapter(this);
        mRegionSpinner.setAdapter(mRegionAdapter);
        selectedRegionByDefault();
        mAgree = (TextView) findViewById(R.id.agree_location);
        mAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The region is stored before login starts, so the login screen runs with the new
                // settings already committed.
                storeRegionApiUrl(getRegionIsoFromSpinner());
                startAuthenticationActivity();
            }
        });
    }

    private void startAuthenticationActivity() {
        startActivity(SingleActivityLogin.newInstanceLoginViaLogin(this));
    }

    private String getRegionIsoFromSpinner() {
        // The adapter maps the selected label text back to its ISO code.
        return mRegionAdapter.getCountryIsoFromLabel((String) mRegionSpinner.getSelectedItem());
    }

    private void storeRegionApiUrl(String regionIso) {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // Stored uppercase, and selectedRegionByDefault compares it with equals, so regions_iso
        // entries must also be uppercase to be found again.
        editor.setSetting("region_iso", regionIso.toUpperCase());
        editor.setSetting("web_server_url", "https://api.vendor.example/");
        editor.setSetting("provisioning_server_url", "");
        editor.commit();
        // Called after commit, once the new values are stored.
        VippieApplication.getWAServersProvider().reset();
    }

    /**
     * A stored region takes priority. If it is not found in regions_iso, the method still returns
     * without falling back to the SIM, and the spinner stays on its default entry.
     */
    private void selectedRegionByDefault() {
        String regionIso = VippieApplication.getSettings().getRegionIso();
        if (!TextUtils.isEmpty(regionIso)) {
            String[] stringArray = getResources().getStringArray(R.array.regions_iso);
            for (int i = 0; i < stringArray.length; i++) {
                if (stringArray[i].equals(regionIso)) {
                    mRegionSpinner.setSelection(i);
                    return;
                }
            }
            return;
        }

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephony.getSimCountryIso();
        // Only reached when no region is stored. The SIM ISO is matched as "[ISO]" inside the
        // region labels, and no match gives position 0.
        mRegionSpinner.setSelection(findCountryPosByIso(iso), true);
    }

    /**
     * Same matching as in BaseRegistrationFragment, but over the region labels: the uppercased ISO
     * in brackets, with 0 for empty or not found.
     */
    protected int findCountryPosByIso(String iso) {
        if (!iso.equals("")) {
            for (int i = 0; i < mRegionAdapter.getCount(); i++) {
                if (mRegionAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]"))
                    return i;
            }
        }
        return 0;
    }

    @Override
    protected boolean isActivityInScopeOfRegisteredUser() {
        // False because this screen is shown before any user has logged in.
        return false;
    }

    @SuppressWarnings("unchecked")
    private class RegionsAdapter extends CountryAdapter {
        public RegionsAdapter(Context ctx) {
            super(ctx);
        }

        @Override
        protected void loadEntries(Context context) {
            try {
                mEntries = context.getResources().getStringArray(R.array.regions);
            } catch (Resources.NotFoundException e) {
                Log.w("RegistrationActivity error loading country spiner entries: " + e);
                mEntries = new String[0];
            }
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given. Otherwise it inflates a new row with no
            // parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item, null);
            }
            String entry = (String) getItem(position);
            TextView label = (TextView) convertView.findViewById(R.id.label);
            label.setText(prepareCountryName(entry));
            updateFlag(convertView, entry);
            return convertView;
        }
    }
}
