/*
 * Fetches rates for a country code, or the list of available ISO codes, from the rates web service
 * and turns the replies into callbacks on an IRatesProvider. Each request posts the code, the
 * stored user name and the password on a new thread. Only the newest rates request is delivered,
 * because older replies are dropped by comparing request ids. Callbacks run on the worker thread,
 * while network-failure toasts are posted through a handler.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.Money;
import unique.packagename.http.FastPostHttp;

public class RatesProvider
{
    private static final String RATES_WS_LINK = "/rates.ashx";
    /**
     * JSON keys in the rates reply: each entry has "d" for its description and "r" for its rate,
     * grouped under "cr" for calls and "sr" for SMS.
     */
    private static final String JSON_DESCRIPTION = "d";
    private static final String JSON_RATE = "r";
    private static final String JSON_SMS_RATES = "sr";
    private static final String JSON_CALL_RATES = "cr";
    /**
     * Sent as the country code to ask for the ISO list instead of rates.
     */
    private static final String JSON_GET_LIST = "getList";
    private static final int MESSAGE_CHECK_RATE = 0;
    private Context mContext;
    private IRatesProvider mProvider;
    private boolean isoListInited = false;
    private final AtomicInteger mRatesRequestId = new AtomicInteger();
    /**
     * A Handler built with no Looper argument binds to the thread that creates it. RatesActivity
     * builds this object in onCreate, so the toasts show on the main thread.
     */
    private Handler mHandler = new Handler() {};
    public RatesProvider(Context context)
    {
        mContext = context;
    }
    
    /**
     * Must be set before any reply arrives, because both response handlers call mProvider
     * directly.
     */
    public void setRatesProvider(IRatesProvider ProviderIface)
    {
        mProvider = ProviderIface;
    }
    
    public void provideCountryRates( final String countryCode)
    {
        // Each call gets a larger id. If country A gets id 1 and country B then gets id 2, A's
        // reply finds the counter at 2 and is discarded. The check and the delivery both happen
        // under a lock on the counter.
        final int requestId = mRatesRequestId.incrementAndGet();
        new Thread() {
            @Override
            public void run() {
                String response = handleRateCheck(countryCode); 
                synchronized (mRatesRequestId) {
                    if (requestId == mRatesRequestId.get()) {
                        handleResponse(response);
                    }
                }
            }
        }.start();
    }

    private String handleRateCheck(String countryCode) {
        String response = null;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        VippieApplication.getSettings();
        nameValuePairs.add(new BasicNameValuePair("cc", countryCode));
        nameValuePairs.add(new BasicNameValuePair("l", VippieApplication.getSettings().getUserName()));
        nameValuePairs.add(new BasicNameValuePair("p", VippieApplication.getSettings().getPassword()));
        FastPostHttp httpPoster = new FastPostHttp();
        try {
            // Sends "cc", "l" and "p" as form pairs to the server URI built for the rates path.
            // Any exception is logged and null is returned.
            response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(RATES_WS_LINK));
        } catch (Exception e) {
            Log.e("Error getting rates info ",e);
        }
        return response;
    }

    private void handleResponse(String response) {
        Log.d("RatesActivity: ws response: " + response);
        RateEntries entries = new RateEntries();
        if(response != null){
            try{
                JSONObject o = new JSONObject(response);
                if(o.has(JSON_CALL_RATES)){
                    JSONArray list = o.getJSONArray(JSON_CALL_RATES);
                    for(int i=0; i < list.length(); i++){
                        JSONObject temp = list.getJSONObject(i);
                        // Each rate passes through Money.getFormatedValueCurrency before it is
                        // stored. A JSONException stops parsing and keeps the rows added so far.
                        entries.addCallRateEntry(new RateEntry(temp.getString(JSON_DESCRIPTION), Money.getFormatedValueCurrency(temp.getString(JSON_RATE))));
                    }
                }
                if(o.has(JSON_SMS_RATES)){
                    JSONArray list = o.getJSONArray(JSON_SMS_RATES);
                    for(int i=0; i < list.length(); i++){
                        JSONObject temp = list.getJSONObject(i);
                        entries.addSmsRateEntry(new RateEntry(temp.getString(JSON_DESCRIPTION), Money.getFormatedValueCurrency(temp.getString(JSON_RATE))));
                    }
                }
                
            } catch (JSONException e) {
                Log.e("RatesActivity: error parsing json from response" + e);
            }
        } else {
            // A null reply means the request failed. A toast reports a connection problem, and an
            // empty result is still delivered below.
            mHandler .post(new Runnable() {
                @Override
                public void run()
                {
                    Toast toast = Toast.makeText(mContext,
                                mContext.getText(R.string.registration_problem_with_internet_connection),
                                Toast.LENGTH_LONG);
                    toast.show();  
                }
            });     
        }
        // Called for every delivered reply, with empty entries when the request failed or held no
        // rates.
        mProvider.onRates(entries); 
        
    }
    
    public void checkAvailableIso(){
        new Thread() {
            @Override
            public void run() {
                String response = handleRateCheck(JSON_GET_LIST); 
                handleIsoResponse(response);
            }
        }.start();
    }

    private void handleIsoResponse(String response) {
        if(response != null){
            HashSet<String> isoHashList = new HashSet<String>();
            try {
                // The reply must be a JSON array of ISO strings; on a parse error, the codes read
                // so far are delivered.
                JSONArray list = new JSONArray(response);
                int size = list.length();
                isoHashList = new HashSet<String>(size);
                for(int i=0; i < size; i++){
                    String iso = list.getString(i);
                    isoHashList.add(iso);
                }
            } catch (JSONException e) {
                Log.e("RatesActivity: error parsing json iso list from response" + e);
            }
            mProvider.onIsoListReady(isoHashList);  
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    Toast toast = Toast.makeText(mContext,
                                mContext.getText(R.string.registration_problem_with_internet_connection),
                                Toast.LENGTH_LONG);
                    toast.show();  
                }
            });
        }
    }

}
