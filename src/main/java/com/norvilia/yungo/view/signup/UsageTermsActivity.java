/*
 * Shows the terms layout under a toolbar titled with the terms string, set as the action bar with
 * an up arrow. Up finishes the activity.
 */
package com.norvilia.yungo.view.signup;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;

/**
 * The usage terms, opened from the sign-up screen's terms link; the toolbar's arrow goes back.
 */
public class UsageTermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_terms);
        Toolbar toolbar = findViewById(R.id.toolbar_usage_terms);
        toolbar.setTitle(R.string.terms_of_service);
        setSupportActionBar(toolbar);
        // Depends on the toolbar being set as the action bar on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to whichever screen opened this one, instead of navigating to a
        // declared parent.
        finish();
        return true;
    }
}
