/*
 * Describes each kind of HTTP request the app makes as one enum constant: its target, its method
 * and body, and how the reply body becomes an HttpActionResponse. Replies are read as JSON (the
 * payment constants), as XML (Login) or as plain text passed through as the single result. Shared
 * static helpers read the JSON status field, URL-encode credentials and wrap JSON parse errors as
 * FAIL responses. Balance keeps the last resolved URL and its GET/POST choice in fields of its
 * constant, so getUrl must run before getRequestBody and getHttpMethod. Because enum constants are
 * singletons, that state is shared by every use of Balance.
 */
package unique.packagename.http;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

public enum HttpAction implements IHttpAction {

    /**
     * Fetches a nonce with a GET that sends an empty body. The reply is OK only when its JSON
     * status is "0" and it has a non-empty nonce, which becomes the single result.
     */
    GooglePaymentId {

        @Override
        public String getUrl() {
            return String.format("%s%s", "https://shop.voiceapp.example/osand/", "android.start");
        }

        @Override
        public HttpMethod getHttpMethod() {
            return HttpMethod.GET;
        }

        @Override
        public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
            HttpActionResponse response;
            try {
                JSONObject jObj = new JSONObject(body);
                // Gives OK with no results for status "0" and FAIL otherwise; the message field is
                // only logged.
                response = HttpAction.getStatusFromResponse(HttpAction.GooglePaymentId.name(), jObj, R.string.billing_missing_transaction_id);

                if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                    // optString gives an empty string for a missing nonce, so a reply such as
                    // {"status":"0"} still ends in FAIL through the empty check below.
                    String resultParams = jObj.optString("nonce");

                    boolean valid = resultParams != null;
                    valid &= !"".equals(resultParams);
                    if (valid)
                        response = new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{resultParams});
                    else
                        response = new HttpActionResponse(HttpActionResponse.Status.FAIL, null);
                }

            } catch (JSONException e) {
                response = getErrorResponse(e);
            }
            return response;
        }

        @Override
        public StringEntity getRequestBody() {
            StringEntity se = null;
            try {
                se = new StringEntity("");
            } catch (UnsupportedEncodingException e) {
                Log.e(e);
            }
            return se;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }
    },
    AmazonPayment {
        @Override
        public String getUrl() {
            return String.format("%s%s", "https://shop.voiceapp.example/osand/", "Amazon.finalize");
        }

        @Override
        public HttpMethod getHttpMethod() {
            return HttpMethod.POST;
        }

        @Override
        public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
            HttpActionResponse response;
            JSONObject jObj;
            try {
                jObj = new JSONObject(body);

                // getString throws when status or message is absent, so such a reply ends as FAIL
                // from getErrorResponse rather than AUTH_FAIL.
                String sStatus = jObj.getString("status");
                String sMessage = jObj.getString("message");

                // Status "0" gives OK with the message as the only result. Any other status, for
                // example "3", gives AUTH_FAIL with the message as the failure reason and no
                // exception.
                response = "0".equals(sStatus)
                        ? new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{sMessage})
                        : new HttpActionResponse(HttpActionResponse.Status.AUTH_FAIL, sMessage, null);
            } catch (JSONException e) {
                response = getErrorResponse(e);
            }
            return response;
        }

        @Override
        public StringEntity getRequestBody() {
            String purchaseToken = "";
            String userId = "";
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("purchaseToken", purchaseToken);
                jObj.put("userId", userId);
                StringEntity se = new StringEntity(jObj.toString());
                return se;
            } catch (JSONException e) {
                Log.e("HttpAction.FinalizeTranaction: Problems with creating JSON object", e);
            } catch (UnsupportedEncodingException e) {
                Log.e(e);
            }
            return null;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }

    },
    /**
     * Queries the account balance using a URL template read from settings; whether that template
     * contains a '?' decides between GET and POST.
     */
    Balance {

        // Both fields are written only by getUrl. Before the first getUrl call, isGet is false, so
        // getHttpMethod reports POST.
        private String balanceUrl;
        private boolean isGet = false;

        @Override
        public String getUrl() {
            final AndroidSettings settings = VippieApplication.getSettings();
            final String user = settings.getUserName();
            final String password = settings.getPassword();
            balanceUrl = settings.getEditor().get("settings_key_balance_url").getValue();
            // The test runs on the raw template, before the credentials are inserted, so a '?'
            // anywhere in the stored template means GET.
            isGet = balanceUrl.contains("?");
            // Every occurrence of each placeholder is replaced. Example: template
            // "x?u=@user@&p=@password@" with user "a b" and password "p&q" becomes
            // "x?u=a+b&p=p%26q".
            balanceUrl = balanceUrl.replace("@user@", encodeQueryValue(user)).replace("@password@", encodeQueryValue(password));
            return balanceUrl;
        }

        @Override
        public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
            // The raw body is the single result; no status is checked, so any reply that reaches
            // here counts as OK.
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{responseBody});
        }

        @Override
        public StringEntity getRequestBody() {
            // A GET carries its data in the URL, so only the POST case builds a form body: pin set
            // to the user name and f set to getClientBalance.
            if (!isGet) {
                final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("pin", VippieApplication.getSettings().getUserName()));
                nameValuePairs.add(new BasicNameValuePair("f", "getClientBalance"));
                try {
                    return new UrlEncodedFormEntity(nameValuePairs);
                } catch (UnsupportedEncodingException e) {
                    Log.e("Cannot create Entity", e);
                    return null;
                }
            }
            return null;
        }

        @Override
        public HttpMethod getHttpMethod() {
            return isGet ? HttpMethod.GET : HttpMethod.POST;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }
    },

    /**
     * POSTs with no body to the URI the servers provider builds for /balance.ashx and returns the
     * raw reply as its only result.
     */
    ResellerBalance {
        @Override
        public String getUrl() {
            return VippieApplication.getWAServersProvider().createUri("/balance.ashx");
        }

        @Override
        public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{responseBody});
        }

        @Override
        public StringEntity getRequestBody() {
            return null;
        }

        @Override
        public HttpMethod getHttpMethod() {
            return HttpMethod.POST;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }
    },

    /**
     * Same pattern as ResellerBalance, aimed at the URI built for /rates.ashx.
     */
    ResellerCheckRate {
        @Override
        public String getUrl() {
            return VippieApplication.getWAServersProvider().createUri("/rates.ashx");
        }

        @Override
        public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{responseBody});
        }

        @Override
        public StringEntity getRequestBody() {
            return null;
        }

        @Override
        public HttpMethod getHttpMethod() {
            return HttpMethod.POST;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }
    },

    /**
     * Parses an XML reply that names the server address and ports to use.
     */
    Login {

        @Override
        public String getUrl() {
            return "";
        }

        @Override
        public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
            HttpActionResponse response;
            try {

                final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Reject DOCTYPE declarations where the parser supports it, so no external entities get resolved
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                // Entity references stay as reference nodes instead of being replaced by their
                // text; this setting still applies when the DOCTYPE feature above is not
                // supported.
                dbf.setExpandEntityReferences(false);
                final DocumentBuilder db = dbf.newDocumentBuilder();
                final InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(responseBody));
                String address = null;
                String port = null;
                String tunnel_port = null;
                String tunnel_remote_port = null;

                final Document doc = db.parse(is);
                // Each tag is looked up anywhere in the document and only its first match is used,
                // so nesting does not matter and later duplicates are ignored.
                NodeList nodeList = doc.getElementsByTagName("address");
                if (nodeList.getLength() > 0) {
                    address = nodeList.item(0).getTextContent();
                }
                nodeList = doc.getElementsByTagName("port");
                if (nodeList.getLength() > 0) {
                    port = nodeList.item(0).getTextContent();
                }
                nodeList = doc.getElementsByTagName("new_tunnel_port");
                if (nodeList.getLength() > 0) {
                    tunnel_port = nodeList.item(0).getTextContent();
                }
                nodeList = doc.getElementsByTagName("sip_new_tunnel_remote_port");
                if (nodeList.getLength() > 0) {
                    tunnel_remote_port = nodeList.item(0).getTextContent();
                }

                // Only address and port are required. The two tunnel ports may be null in the OK
                // result, whose four slots are address, port, tunnel port and tunnel remote port
                // in that order.
                if (address != null && port != null) {
                    Log.d(String.format("HttpResponseBodyFromXmlParser: Server address corectly parsed from http response: %s:%s",
                            address, port));
                    response = new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{address, port, tunnel_port, tunnel_remote_port});
                } else {
                    String reason = "HttpResponseBodyFromXmlParser: Parsed Xml from server doesnt contains server address";
                    Log.d(reason);
                    IllegalArgumentException cause = new IllegalArgumentException(reason);
                    response = new HttpActionResponse(HttpActionResponse.Status.FAIL, reason, cause);
                }
            } catch (Exception e) {
                // Any failure, from parser setup to malformed XML, becomes a FAIL response
                // carrying the exception.
                String reason = "HttpResponseBodyFromXmlParser: Problems with parsing Xml from http response";
                Log.e(reason, e);
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, reason, e);
            }

            return response;
        }

        @Override
        public StringEntity getRequestBody() {
            return null;
        }

        @Override
        public HttpMethod getHttpMethod() {
            return HttpMethod.GET;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }
    },

    /**
     * GET whose reply body is returned unchanged as the only result, always with OK.
     */
    CallThru {
        @Override
        public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{responseBody});
        }

        @Override
        public StringEntity getRequestBody() {
            return null;
        }

        @Override
        public HttpMethod getHttpMethod() {
            return HttpMethod.GET;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }

        @Override
        public String getUrl() {
            return "";
        }
    };

    private static String getValue(String response, String startDelimiter, String endDelimiter) {
        int start = response.indexOf(startDelimiter);
        String rv = null;
        if (start >= 0) {
            int end = response.indexOf(endDelimiter, start);
            if (end >= start + startDelimiter.length()) {
                rv = response.substring(start + startDelimiter.length(), end);
            }
        }
        return rv;
    }

    /**
     * Only the exact string "0" in status counts as success; a missing status reads as an empty
     * string and fails. Success is logged at debug level and failure at warning level, both tagged
     * with the caller's name.
     */
    private static HttpActionResponse getStatusFromResponse(String callingMethod, JSONObject jObj, int errorResId) {
        HttpActionResponse response;
        String status = jObj.optString("status");
        String logMessage = jObj.optString("message");

        if ("0".equals(status)) {
            Log.d(String.format("HttpAction.%s Status: %s, Message: %s", callingMethod, status, logMessage));
            // The OK response has an empty result array, so callers must build their own results,
            // as GooglePaymentId does with the nonce.
            response = new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{});
        } else {
            Log.w(String.format("HttpAction.%s Status: %s, Message: %s", callingMethod, status, logMessage));
            response = new HttpActionResponse(HttpActionResponse.Status.FAIL, null);
        }
        return response;
    }

    /**
     * Encodes with UTF-8 for use in a query string, so a space becomes '+' and '@' becomes %40. If
     * the encoding is unavailable, the error is logged and the raw value is returned.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(e);
            return value;
        }
    }

    /**
     * Logs the parse error and wraps it in a FAIL response, with the fixed log text as the reason.
     */
    private static HttpActionResponse getErrorResponse(JSONException e) {
        HttpActionResponse response;
        String logString = "HTTP: Problem with parsing json reqest";
        Log.e(logString, e);
        response = new HttpActionResponse(HttpActionResponse.Status.FAIL, logString, e);
        return response;
    }

}
