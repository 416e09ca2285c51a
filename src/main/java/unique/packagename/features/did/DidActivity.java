/*
 * Opening the screen starts two requests to the provider: one for the owned numbers and one for
 * the offers. The offers arrive as a map and feed the country and period adapters. Picking a
 * country refreshes the periods, and the period spinner's selection then asks for areas. The areas
 * enable the buy button. Each provider request brackets itself with onRequestStart and
 * onRequestEnd, which show and dismiss the single progress dialog. A buy or a removal is followed
 * by a fresh numbers request.
 */
package unique.packagename.features.did;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

/**
 * Buys and cancels numbers (DIDs): the owned numbers with a cancel button each, then the offer
 * chosen by country, period and area, and a buy button. All requests go through DidOfferProvider,
 * whose callbacks come on worker threads and are posted to the main thread here.
 */
public class DidActivity extends VippieActionBarActivity implements IDidAdapterCallback {

    /**
     * The handler is created while the activity is constructed on the main thread. Posting through
     * it moves each provider callback onto that thread before views are touched.
     */
    private final Handler mHandler = new Handler();
    private DidOfferProvider mProvider;
    private ProgressDialog mProgressDialog;

    private NumbersAdapter mNumbersAdapter;
    private Spinner mCountrySpinner;
    private Spinner mPeriodSpinner;
    private Spinner mAreaSpinner;
    private Button mBuy;

    private CountryAdapter mCountryAdapter;
    private PeriodAdapter mPeriodAdapter;
    private ArrayList<AreaOffer> mAreas = new ArrayList<AreaOffer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.did_activity);

        mNumbersAdapter = new NumbersAdapter(this);
        ((ListView) findViewById(R.id.did_numbers_list)).setAdapter(mNumbersAdapter);
        mCountrySpinner = (Spinner) findViewById(R.id.did_country_spinner);
        mPeriodSpinner = (Spinner) findViewById(R.id.did_period_spinner);
        mAreaSpinner = (Spinner) findViewById(R.id.did_area_spinner);
        mBuy = (Button) findViewById(R.id.did_buy);
        // The button stays disabled until an area list with at least one entry arrives through
        // setAreas.
        mBuy.setEnabled(false);
        mBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buySelected();
            }
        });

        mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showPeriods((String) mCountryAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A new period adapter set by showPeriods selects a period again, which fires this
        // listener. Each country change therefore ends in one areas request for the selected
        // period's offer.
        mPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mProvider.getAreas((CountryOffer) mPeriodAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The spinner listeners are attached before any adapter exists. They only fire once
        // onCountryList has set the country adapter, by which time mProvider and mPeriodAdapter
        // are assigned.
        mProvider = new DidOfferProvider(this, new OfferListener());
        mProvider.getNumbers();
        mProvider.getOffers();
    }

    private void showPeriods(String countryIso) {
        mPeriodAdapter.setIso(countryIso);
        // the adapters of this package keep no observers, so a new list needs the adapter set again
        mPeriodSpinner.setAdapter(mPeriodAdapter);
        // Clearing the areas disables buy until the areas for the new period arrive. This stops an
        // old area list from being bought together with the new country's offer.
        setAreas(new ArrayList<AreaOffer>());
    }

    private void setAreas(ArrayList<AreaOffer> areas) {
        mAreas = areas;
        ArrayList<String> names = new ArrayList<String>();
        for (AreaOffer area : areas) {
            names.add(area.areaName);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAreaSpinner.setAdapter(adapter);
        mBuy.setEnabled(!areas.isEmpty());
    }

    private void buySelected() {
        int period = mPeriodSpinner.getSelectedItemPosition();
        int area = mAreaSpinner.getSelectedItemPosition();
        // getSelectedItemPosition gives -1 when a spinner has nothing selected. The area check
        // also guards the window in which the spinner still holds a position from a list that
        // setAreas has already replaced.
        if (period < 0 || area < 0 || area >= mAreas.size()) {
            return;
        }
        mProvider.buyNumber((CountryOffer) mPeriodAdapter.getItem(period), mAreas.get(area));
    }

    @Override
    public void onNumberToDelete(final DidNumber item) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.did_cancel_number_question, "+" + item.number))
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing here updates the list. It is refreshed only when
                        // onRemoveResponse requests the numbers again.
                        mProvider.removeNumber(item.number, false);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    /**
     * Provider callbacks arrive on worker threads, and a Toast must be shown from the main thread.
     */
    private void showToast(final int message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DidActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window. Posted
        // runnables that run later find it null only if onRequestEnd has already cleared it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public String getName() {
        return getString(R.string.did_title);
    }

    /**
     * The callbacks that touch views or fields post to mHandler. The ones that only call the
     * provider again do so straight from the worker thread.
     */
    private class OfferListener implements IDidOfferProvider {

        @Override
        public void onNumbersList(final ArrayList<DidNumber> numbers) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mNumbersAdapter.setNumbers(numbers);
                }
            });
        }

        @Override
        public void onCountryList(final TreeMap<String, CountryOffer[]> countries) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCountryAdapter = new CountryAdapter(DidActivity.this, countries);
                    mPeriodAdapter = new PeriodAdapter(DidActivity.this, countries);
                    mCountrySpinner.setAdapter(mCountryAdapter);
                }
            });
        }

        @Override
        public void onAreaList(final ArrayList<AreaOffer> areas) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setAreas(areas);
                }
            });
        }

        @Override
        public void onBuyErrorNoFounds() {
            showToast(R.string.did_buy_no_funds);
        }

        @Override
        public void onBuyErrorUnknown() {
            showToast(R.string.did_buy_error);
        }

        @Override
        public void onBuyResponse(DidNumber response) {
            showToast(R.string.did_buy_done);
            // Requesting the numbers again makes the bought number appear in the list through
            // onNumbersList.
            mProvider.getNumbers();
        }

        @Override
        public void onRequestStart() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The null check keeps overlapping requests to one dialog. The isFinishing
                    // check avoids opening a dialog on an activity that is already closing.
                    if (mProgressDialog == null && !isFinishing()) {
                        mProgressDialog = ProgressDialog.show(DidActivity.this, "", getString(R.string.please_wait));
                    }
                }
            });
        }

        @Override
        public void onRequestEnd() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        // Setting the field back to null lets the next onRequestStart open a new
                        // dialog.
                        mProgressDialog = null;
                    }
                }
            });
        }

        @Override
        public void onRemoveResponse(String response) {
            // The response text is not inspected. Any answer leads to a fresh numbers request,
            // which shows whether the number is gone.
            mProvider.getNumbers();
        }

        @Override
        public void onCommunicationError() {
            showToast(R.string.did_communication_error);
        }
    }

    /** The owned numbers, each with a button that asks to cancel it. */
    private static class NumbersAdapter extends BaseAdapter {
        private final DidActivity mActivity;
        private ArrayList<DidNumber> mNumbers = new ArrayList<DidNumber>();

        NumbersAdapter(DidActivity activity) {
            mActivity = activity;
        }

        void setNumbers(ArrayList<DidNumber> numbers) {
            mNumbers = numbers;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mNumbers.size();
        }

        @Override
        public DidNumber getItem(int position) {
            return mNumbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Both the text and the click listener are set again on every call,
            // so a reused row always acts on the number now at its position.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.did_number_row, parent, false);
            }
            final DidNumber number = getItem(position);
            ((TextView) convertView.findViewById(R.id.did_number_text)).setText("+" + number.number);
            ImageButton delete = (ImageButton) convertView.findViewById(R.id.did_number_delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.onNumberToDelete(number);
                }
            });
            return convertView;
        }
    }
}
