/*
 * Shows call and SMS rates for a country picked from a spinner. The spinner starts on the country
 * matching the SIM's ISO code. Each selection extracts the dialling prefix from the item text and
 * asks RatesProvider for rates. The provider answers on a worker thread, so results are posted to
 * the main-thread handler and copied into two list adapters. Each section's label is shown only
 * when its list has rows.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.util.Set;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.recharge.CountryAdapter;
import unique.packagename.widget.LinearListView;

public class RatesActivity extends VippieActionBarActivity
{
    private static final boolean AUTO_LOAD = true;
    private CountryAdapter mCountriesAdapter;
    private ProgressBar mCountriesProgress;
    
    private Spinner mCountriesSpinner;
    private LinearListView mCallRates;
    private LinearListView mSmsRates;
    private TextView mCallRatesLabel;
    private TextView mSmsRatesLabel;
    private RatesListAdapter mCallRatesAdapter;
    private RatesListAdapter mSmsRatesAdapter;
    /**
     * Created with the activity on the main thread, so runnables posted here run where views can
     * be touched.
     */
    private Handler mHandler = new Handler();
    private RatesProvider mRatesProvider;
    /**
     * Index of the selected spinner item; getChosenCountryPrefix reads the item at this index.
     */
    private int mCurrentPosition = 0;
    private String mCurrentCC = "";
    private boolean firstStart = true;
    private Context mContext;

    @Override
    public String getName()
    {
        return getString(R.string.account_rates);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rates_activity);
        mContext = this;
        // Widgets come first because setupRatesLabels reads the adapters created there. The
        // provider is set up last.
        initRatesWidets();
        setupRatesLabels();
        setupRatesProvider();
    }


    private void initRatesWidets() {
        mCallRatesLabel = (TextView) findViewById(R.id.rates_call_rates);
        mSmsRatesLabel = (TextView) findViewById(R.id.rates_sms_rates);
        mCountriesSpinner = (Spinner) findViewById(R.id.rates_country_spiner);
        mCallRates= (LinearListView) findViewById(R.id.rates_cr);
        mSmsRates = (LinearListView) findViewById(R.id.rates_sr);
        //спинер для выбора стран отображаем на начальном экране
        mCountriesAdapter = new CountryAdapter(this);
        mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                    long arg3) {

                Log.e("RechargeActivity: on spiner item" + position);
                // The position is stored before getChosenCountryPrefix reads it; the rates for
                // that prefix are then requested.
                mCurrentPosition = position;
                mCurrentCC = getChosenCountryPrefix();
                if (AUTO_LOAD || !firstStart) {
                }
                getRates(mCurrentCC);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                mCurrentPosition = 0;
                mCurrentCC = "";
            }
        });

        mCountriesSpinner.setAdapter(mCountriesAdapter);
        // getRates ignores any selection made before setupRatesProvider has run, because
        // mRatesProvider is null until then.
        setCurrentCountry();
        mCountriesProgress = (ProgressBar) findViewById(R.id.rates_country_progress);
        mCallRatesAdapter = new RatesListAdapter(this);
        mCallRates.setAdapter(mCallRatesAdapter);
        mSmsRatesAdapter = new RatesListAdapter(this);
        mSmsRates.setAdapter(mSmsRatesAdapter);
    }

    private void setupRatesLabels() {
        // An empty section hides its heading. This runs once at start-up and again after every
        // result.
        if(mCallRatesAdapter.isEmpty()){
            mCallRatesLabel.setVisibility(View.GONE);
        }
        else{
            mCallRatesLabel.setVisibility(View.VISIBLE);
        }
        if(mSmsRatesAdapter.isEmpty()){
            mSmsRatesLabel.setVisibility(View.GONE);
        }
        else{
            mSmsRatesLabel.setVisibility(View.VISIBLE);
        }
    }

    private void handleRates(RateEntries entries) {
        // Runs on the main thread via mHandler. The adapters get the new lists and are notified
        // before the labels are recomputed from whether they are empty.
        mCallRatesAdapter.setEntries(entries.getCallRatesList());
        mCallRatesAdapter.notifyDataSetChanged();
        mSmsRatesAdapter.setEntries(entries.getSmsRatesList());
        mSmsRatesAdapter.notifyDataSetChanged();
        setupRatesLabels();
        firstStart = false;
    }

    private void setupRatesProvider()
    {
        IRatesProvider providerIterface = new IRatesProvider() {
            
            @Override
            public void onRates(final RateEntries entries) {
                // RatesProvider calls this from its worker thread, so the adapter update is moved
                // to the main thread.
                mHandler .post(new Runnable() {
                    @Override
                    public void run()
                    {
                        handleRates(entries);
                    }
                });
            }
            
            @Override
            public void onIsoListReady(Set<String> isoHashList) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {     
                    }
                });   
                
            }
        };
        mRatesProvider = new RatesProvider(this);
        mRatesProvider.setRatesProvider(providerIterface);
    }
    
    private void getRates(String currentCC)
    {
        if(mRatesProvider != null)
            mRatesProvider.provideCountryRates(currentCC);
    }

    private String getChosenCountryPrefix() {
        // The item text must contain "(+" with a ")" after it. For text containing "(+48)", begin
        // points just after "(+", end points at ")", and "48" is returned.
        String temp = mCountriesAdapter.getItem(mCurrentPosition).toString();
        int begin = temp.indexOf("(+") + 2;
        int end = temp.indexOf(")", begin);
        return temp.substring(begin, end);
    }

    private void setCurrentCountry() {
        // "phone" is the telephony service name; the SIM's country ISO code picks the starting
        // spinner item.
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        String iso = telephony.getSimCountryIso();
        int pos = findCountryPosByIso(iso);
        mCountriesSpinner.setSelection(pos, true);
    }

    protected int findCountryPosByIso(String iso) {
        // An empty code or no match gives 0, the first item. Otherwise the code is upper-cased and
        // wrapped in brackets, so "pl" matches the first item whose text contains "[PL]".
        if (!iso.equals("")) {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]")) {
                    return i;
                }
            }
        }
        return 0;
    }

}
