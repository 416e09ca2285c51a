/*
 * Shows the FAQ page in a WebView, loading the URL held in a string resource, and the toolbar back
 * arrow closes the screen.
 */
package com.norvilia.yungo.view.profile;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;

public class FAQActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        Toolbar toolbar = findViewById(R.id.toolbar_faq);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.web_view);
        // Only the URL is loaded here; no WebView settings are changed in this activity.
        webView.loadUrl(getResources().getString(R.string.faq_url));
    }
}
