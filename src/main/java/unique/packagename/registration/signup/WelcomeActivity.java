/*
 * Welcome screen at the start of onboarding. The links view opens the licence agreement page in
 * SimpleWebView, and the agree button logs an analytics event and starts SignUpActivity at
 * phone-number entry. Both web-view helpers build the same SimpleWebView intent, outside the
 * registered-user scope and with forced zoom, and differ only in the string resource used as the
 * URI.
 */
package unique.packagename.registration.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import unique.packagename.R;
import unique.packagename.dialer.SimpleWebView;

public class WelcomeActivity extends Activity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_welcome);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        findViewById(R.id.links).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLegalWebView();
            }
        });

        findViewById(R.id.agree_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged with no parameters bundle. This activity is not finished, so
                // back from sign-up returns here.
                mFirebaseAnalytics.logEvent(getString(R.string.firebase_sign_in_pressed), null);
                Intent intent = SignUpActivity.newInstanceSignUpByPhoneNumber(WelcomeActivity.this);
                startActivity(intent);
            }
        });
    }

    protected void openLegalWebView() {
        String uri = getString(R.string.dialer_eula);
        // All three settings are written into the intent before startActivity hands it on.
        Intent intent = new Intent(this, SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(intent, false);
        SimpleWebView.setWebViewUri(intent, uri);
        SimpleWebView.setWebZoomingForce(intent, true);
        startActivity(intent);
    }

    protected void openPrivacyPolicyWebView() {
        String uri = getString(R.string.dialer_privacy);
        Intent intent = new Intent(this, SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(intent, false);
        SimpleWebView.setWebViewUri(intent, uri);
        SimpleWebView.setWebZoomingForce(intent, true);
        startActivity(intent);
    }
}
