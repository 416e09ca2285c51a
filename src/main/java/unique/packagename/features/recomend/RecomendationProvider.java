package unique.packagename.features.recomend;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpUserAuth;

/**
 * Reads and sets who recommended the app to the user, with the recommendation handler of the web
 * API (user authentication, method in "m"). Each call runs on its own thread and answers through
 * the IRecomendationProvider set before it; without one the answer is only logged.
 */
public class RecomendationProvider {

    private static final String WS_RECOMENDATION_LINK = "/rec.ashx";
    /** The server's answer when the user already has a recommender. */
    private static final String RESPONSE_ALREADY_SET = "409";

    private IRecomendationProvider mProvider;

    public void setRecomendationProvider(IRecomendationProvider provider) {
        mProvider = provider;
    }

    /** Answers onWhoRecomendsResponse with the type ("t") and value ("v") the server keeps. */
    public void getRecomender() {
        new Thread() {
            @Override
            public void run() {
                String response = request("get", null);
                String type = "";
                String value = "";
                try {
                    JSONObject json = new JSONObject(response);
                    type = json.optString("t");
                    value = json.optString("v");
                } catch (JSONException e) {
                    Log.w("RecomendationProvider: no recommender in " + response);
                }
                if (mProvider != null) {
                    mProvider.onWhoRecomendsResponse(type, value);
                }
            }
        }.start();
    }

    /** Sends the recommender's phone number ("pn"). */
    public void setRecomenderFromPhonenumber(final String phoneNumber) {
        new Thread() {
            @Override
            public void run() {
                String response = request("set", phoneNumber);
                Log.d("RecomendationProvider: set response " + response);
                if (mProvider == null) {
                    return;
                }
                if (RESPONSE_ALREADY_SET.equals(response)) {
                    mProvider.onRecomenderAlreadySet(phoneNumber);
                } else {
                    mProvider.onRecomenderSetResponse(response);
                }
            }
        }.start();
    }

    private String request(String method, String phoneNumber) {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add(new BasicNameValuePair("m", method));
        if (phoneNumber != null) {
            values.add(new BasicNameValuePair("pn", phoneNumber));
        }
        String response = new FastPostHttpUserAuth().request(values,
                VippieApplication.getWAServersProvider().createUri(WS_RECOMENDATION_LINK));
        return response == null ? "" : response;
    }
}
