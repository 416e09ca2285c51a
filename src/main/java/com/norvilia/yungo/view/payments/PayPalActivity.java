/*
 * Shows a PayPal page whose address arrives in the "url" extra, then waits for that page to report
 * back through a JavaScript bridge. The bridge object is registered under the name "yungo", so
 * page script can call reportPayPalResult. The outcome is then posted as a PayPalResultEventBus on
 * the default EventBus.
 */
package com.norvilia.yungo.view.payments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;

import org.greenrobot.eventbus.EventBus;

public class PayPalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_pal);

        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl(getIntent().getStringExtra("url"));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Third-party cookies are enabled for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.addJavascriptInterface(new WebAppInterface(), "yungo");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner hides once a page finishes loading; later page loads set it GONE
                // again with no further effect.
                ProgressBar progressBar = findViewById(R.id.progress_bar);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public class WebAppInterface {

        /**
         * Called by page script on a WebView background thread, not on the main thread.
         */
        @JavascriptInterface
        public void reportPayPalResult(String status, String message_id, String message) {
            // On success, MainActivity is brought forward with CLEAR_TOP and SINGLE_TOP, which
            // removes this activity when MainActivity is already below it in the task; it also
            // receives the "profile" notificationType extra.
            if (status.equals("success")) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("notificationType", "profile");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                EventBus.getDefault().post(new PayPalResultEventBus(getResources().getString(R.string.payment_successful)));

            } else {
                // Any other status closes this screen and forwards the page's own message text.
                finish();

                EventBus.getDefault().post(new PayPalResultEventBus(message));
            }
        }

    }

}
