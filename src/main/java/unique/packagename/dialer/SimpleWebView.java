/*
 * Shows a web page, or two pages in sequence, inside a WebView, with a progress dialog while
 * loading and a retry-or-close dialog on failure. Callers build the launch Intent with the static
 * helpers, which store the URL(s), optional headers, zoom flag and registered-user scope as
 * extras. onCreate configures the WebView and starts loading; SimpleWebViewClient then drives
 * everything else. Each page start arms a 20-second timeout thread. Page finish disarms it and may
 * chain the second URL, while a load error or an expired timeout leads to the failure dialog. The
 * activity's resumed state gates every dialog.
 */
package unique.packagename.dialer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;

public class SimpleWebView extends VippieActionBarActivity {

    private static final String TAG = SimpleWebView.class.getSimpleName();
    private static final String BLANK_URL = "about:blank";
    private static final String EXTRA_URI = "extra_uri";
    private static final String EXTRA_URIS = "extra_uris";
    private static final String EXTRA_HEADERS = "extra_headers";
    private static final String EXTRA_ZOOMING = "extra_zooming";
    private static final String EXTRA_IS_SCOPE_OF_REGISTERED_USER = "extra_scope_of_registered_user";

    /**
     * Milliseconds allowed between onPageStarted and onPageFinished before the failure dialog
     * appears; 20_000 ms is 20 seconds.
     */
    private static final int TIMEOUT = 20_000;
    private WebView mWebView;
    private SimpleWebViewClient mWebViewClient;
    private ProgressDialog mProgressDialog;
    /**
     * Set in onResume and cleared in onPause; progress and showFailDialog do nothing while it is
     * false, so no dialog is shown while the activity is in the background.
     */
    private boolean isResumed = false;
    private Handler mWebViewHandler = new Handler();
    /**
     * True only while the first of two URLs is loading without headers; onPageFinished reads it to
     * chain the second URL.
     */
    private boolean mustLoadSecondPage = false;

    public static void setWebViewUri(Intent intent, String uri) {
        intent.putExtra(EXTRA_URI, uri);
    }

    /**
     * loadPages reads index 0 and, when no headers are set, later index 1, so the array needs two
     * entries in that case.
     */
    public static void setWebViewUris(Intent intent, String[] uris) {
        intent.putExtra(EXTRA_URIS, uris);
    }

    /**
     * Headers travels as a Parcelable extra and is handed to WebView.loadUrl as its header Map.
     */
    public static void setExtraHeaders(Intent intent, Headers headers) {
        intent.putExtra(EXTRA_HEADERS, headers);
    }

    public static void setWebZoomingForce(Intent intent, boolean force) {
        intent.putExtra(EXTRA_ZOOMING, force);
    }

    public static void setIsScopeOfRegisteredUser(Intent intent, boolean isScopeOfRegisteredUser) {
        intent.putExtra(EXTRA_IS_SCOPE_OF_REGISTERED_USER, isScopeOfRegisteredUser);
    }

    /**
     * Produces a two-page Intent: the fixed home page loads first, then the given url, both
     * carrying the token parameter; no headers are set, so the second page is chained.
     */
    public static Intent newFromIntentUrl(Context context, String url) {
        String ratesAndOffersUrl = createUrlWithToken("https://mobile.app.example/Home/Index");
        String secondUrl = createUrlWithToken(url);
        Intent intent = new Intent(context, SimpleWebView.class);

        setIsScopeOfRegisteredUser(intent, false);
        setWebViewUris(intent, new String[]{ratesAndOffersUrl, secondUrl});

        return intent;
    }

    /**
     * Single-page variant that opens only the fixed home page with the token parameter.
     */
    public static Intent newRatesAndOffersIntent(Context context) {
        final String url = createUrlWithToken("https://mobile.app.example/Home/Index");

        Intent intent = new Intent(context, SimpleWebView.class);
        setIsScopeOfRegisteredUser(intent, false);
        setWebViewUri(intent, url);

        return intent;
    }

    /**
     * Appends "?logintoke=" plus Base64 of "userName,password,language". For example, user name
     * "name", password "pass" and language "en" encode "name,pass,en". The "?" is appended as is,
     * so url is expected to have no query string of its own.
     */
    public static String createUrlWithToken(String url) {
        String urlToken = url + "?logintoke=" + Base64.encodeToString(String.format("%s,%s,%s",
                VippieApplication.getSettings().getUserName(),
                VippieApplication.getSettings().getPassword(),
                Locale.getDefault().getLanguage()).getBytes(),Base64.DEFAULT);

        return urlToken;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.web_loading));

        mWebView = (WebView) findViewById(R.id.web_view_screen);

        // When the extra is absent, zooming is enabled.
        boolean zooming = getIntent().getBooleanExtra(EXTRA_ZOOMING, true);

        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setSupportZoom(zooming);
        mWebView.getSettings().setBuiltInZoomControls(zooming);
        // Hides the on-screen zoom buttons; pinch zoom still follows the flag above.
        mWebView.getSettings().setDisplayZoomControls(false);

        // Lays pages out for their declared viewport and zooms out so the whole width fits on
        // screen.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        mWebViewClient = new SimpleWebViewClient();
        mWebView.setWebViewClient(mWebViewClient);

        // The presence of the URI-array extra selects the two-page flow; otherwise the single
        // EXTRA_URI is loaded.
        if (getIntent().hasExtra(EXTRA_URIS)) {
            loadPages(false);
        } else {
            loadPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        // Disarms the pending timeout so that leaving the screen during a load does not later
        // raise the failure dialog.
        mWebViewClient.cancelTimeoutWait();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog before the window goes away, because it may still be
        // showing.
        mProgressDialog.dismiss();
        super.onDestroy();
        mWebViewClient = null;
    }

    /**
     * Loads the single EXTRA_URI, passing headers only when the extra holds some.
     */
    private void loadPage() {
        String url = getIntent().getStringExtra(EXTRA_URI);
        Headers headers = getIntent().getParcelableExtra(EXTRA_HEADERS);

        if (headers != null) {
            mWebView.loadUrl(url, headers);
        } else {
            mWebView.loadUrl(url);
        }
    }

    // Loads the first page; once it finishes, the second one is loaded (only when no headers are set).
    private void loadPages(boolean isSecondPage) {
        String[] urls = getIntent().getStringArrayExtra(EXTRA_URIS);
        Headers headers = getIntent().getParcelableExtra(EXTRA_HEADERS);

        if (headers != null) {
            // With headers, mustLoadSecondPage is left untouched, so no second page follows.
            mWebView.loadUrl(isSecondPage ? urls[1] : urls[0], headers);
        } else {
            mWebView.loadUrl(isSecondPage ? urls[1] : urls[0]);
            // For example, loadPages(false) loads urls[0] and sets the flag true. onPageFinished
            // then calls loadPages(true), which loads urls[1] and clears the flag, ending the
            // chain.
            mustLoadSecondPage = !isSecondPage;
        }
    }


    /**
     * Only acts while the activity is resumed and not finishing; show skips the call if the dialog
     * is already visible.
     */
    private void progress(boolean show) {
        if (!isFinishing() && isResumed) {
            if (show) {
                if (!mProgressDialog.isShowing())
                    mProgressDialog.show();
            } else {
                mProgressDialog.dismiss();
            }
        }
    }

    private void showFailDialog() {
        if (!isFinishing() && isResumed) {
            // Cleared first so that finishing the blank page below does not chain the second URL.
            mustLoadSecondPage = false;
            // Replaces the failed or stalled page with an empty one behind the dialog.
            mWebView.loadUrl(BLANK_URL);
            progress(false);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            FirebaseAnalytics.getInstance(SimpleWebView.this)
                                    .logEvent(getString(R.string.firebase_webview_try_again), null);

                            // Try again restarts from the first page of a two-page flow and
                            // re-arms the flag through loadPages.
                            if (getIntent().hasExtra(EXTRA_URIS)) {
                                loadPages(false);
                            } else {
                                loadPage();
                            }
                            dialog.dismiss();
                            break;

                        case AlertDialog.BUTTON_NEGATIVE:
                            FirebaseAnalytics.getInstance(SimpleWebView.this)
                                    .logEvent(getString(R.string.firebase_webview_close), null);

                            finish();
                            dialog.dismiss();
                    }
                }
            };

            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.web_failed)
                    .setPositiveButton(R.string.button_try_again, listener)
                    .setNegativeButton(R.string.button_close, listener)
                    .setCancelable(false)
                    .create();
            dialog.show();
        }
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    protected boolean isActivityInScopeOfRegisteredUser() {
        // When the extra is absent the activity counts as registered-user scope; both factory
        // methods set it to false.
        return getIntent().getBooleanExtra(EXTRA_IS_SCOPE_OF_REGISTERED_USER, true);
    }

    private class SimpleWebViewClient extends WebViewClient {

        private Thread timeoutThread;
        /**
         * Volatile because the UI thread writes it and the timeout thread reads it after sleeping;
         * true means a page load is still pending.
         */
        private volatile boolean timeout = false;

        /**
         * Clearing the flag alone stops the dialog even if the sleep has already ended;
         * interrupting also ends the sleeping thread early.
         */
        public void cancelTimeoutWait() {
            timeout = false;
            if (timeoutThread != null)
                timeoutThread.interrupt();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Disarms any earlier wait before arming a new one, so a redirect or new load never
            // leaves two timers able to fire.
            cancelTimeoutWait();
            timeout = true;
            progress(true);
            timeoutThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(TIMEOUT);
                        // Rechecked after the sleep, because onPageFinished, onReceivedError or
                        // onPause may have cleared it meanwhile.
                        if (timeout) {
                            // showFailDialog touches views and dialogs, so it is posted back to
                            // the UI thread.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    showFailDialog();
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        // An interrupt from cancelTimeoutWait ends up here, so each cancelled wait
                        // logs this line.
                        Log.e(TAG, "Failed to wait for timeout", e);
                    }
                }
            });
            timeoutThread.start();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            cancelTimeoutWait();
            progress(false);
            if (mustLoadSecondPage)
                loadPages(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // WebViewClient error codes are negative constants, so negating them logs a positive
            // number.
            FirebaseAnalytics.getInstance(SimpleWebView.this)
                    .logEvent(getString(R.string.firebase_webview_error, -errorCode), null);

            cancelTimeoutWait();
            showFailDialog();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;

            // This one URL closes the activity instead of loading; returning true stops the
            // WebView from navigating. Every other URL returns false and loads in the WebView.
            if (url.equals("https://mobile.app.example/Cart/#exit")) {
                finish();
                result = true;
            }

            return result;
        }
    }

    /**
     * Map of header names to values, backed by a Bundle so it can be written to a Parcel and
     * carried as an Intent extra.
     */
    private static class Headers implements Map<String,String>, Parcelable {

        private Bundle headers;

        public Headers() {
            headers = new Bundle();
        }

        protected Headers(Parcel in) {
            // Rebuilds the Bundle written by writeToParcel, using this class's loader to read its
            // contents.
            headers = in.readBundle(getClass().getClassLoader());
        }

        public static final Creator<Headers> CREATOR = new Creator<Headers>() {
            @Override
            public Headers createFromParcel(Parcel in) {
                return new Headers(in);
            }

            @Override
            public Headers[] newArray(int size) {
                return new Headers[size];
            }
        };

        @Override
        public int size() {
            return headers.size();
        }

        @Override
        public boolean isEmpty() {
            return headers.isEmpty();
        }

        @Override
        public boolean containsKey(Object o) {
            return headers.containsKey((String)o);
        }

        @Override
        public boolean containsValue(Object o) {
            boolean result = false;
            // Linear scan that compares o against each stored value, stopping at the first match.
            for (String key : headers.keySet()) {
                String val = headers.getString(key);

                if (o.equals(val)) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        @Override
        public String get(Object o) {
            return headers.getString((String)o);
        }

        @Override
        public String put(String key, String val) {
            // Returns the previous value, or null when the key was absent, as Map.put requires.
            String oldVal = headers.getString(key);
            headers.putString(key, val);
            return oldVal;
        }

        @Override
        public String remove(Object o) {
            String key = (String)o;
            String oldVal = headers.getString(key);
            headers.remove(key);
            return oldVal;
        }

        @Override
        public void putAll(@NonNull Map<? extends String, ? extends String> map) {
            for (Map.Entry<? extends String, ? extends String> entry : map.entrySet()) {
                headers.putString(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public void clear() {
            headers.clear();
        }

        @NonNull
        @Override
        public Set<String> keySet() {
            return headers.keySet();
        }

        @NonNull
        @Override
        public Collection<String> values() {
            // Builds a new list on each call, so later changes to the map do not show up in it.
            List<String> values = new ArrayList<>();
            for (String val : headers.keySet()) {
                values.add(headers.getString(val));
            }
            return values;
        }

        @NonNull
        @Override
        public Set<Entry<String, String>> entrySet() {
            // Builds a new set on each call, but each entry reads and writes the Bundle by its
            // key, so setValue changes the map.
            Set<Entry<String, String>> entrySet = new HashSet<>();
            for (final String key : headers.keySet()) {
                entrySet.add(new Entry<String, String>() {

                    @Override
                    public String getKey() {
                        return key;
                    }

                    @Override
                    public String getValue() {
                        return headers.getString(key);
                    }

                    @Override
                    public String setValue(String val) {
                        String oldVal = headers.getString(key);
                        headers.putString(key, val);
                        return oldVal;
                    }
                });
            }

            return entrySet;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Writes only the Bundle; the Parcel constructor reads it back in the same order.
            parcel.writeBundle(headers);
        }
    }
}
