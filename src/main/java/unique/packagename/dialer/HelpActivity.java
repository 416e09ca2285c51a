/*
 * Shows the help screen, whose rows open the FAQ, a support email, and the Facebook and Twitter
 * pages. FAQ and feedback taps log an analytics event first; the social icons and their text
 * labels log nothing. Each web link starts SimpleWebView with an intent that carries the URL and a
 * scope flag of false. Feedback instead builds a mailto intent and lets the user choose the mail
 * app.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;

public class HelpActivity extends VippieActionBarActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        // Fetched once here and shared by the click listeners below.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Generic findViewById casts on assignment, so each variable's type must match the view in
        // the help layout.
        LinearLayout helpFaq = findViewById(R.id.help_faq_row);
        Button helpFeedback = findViewById(R.id.help_feedback_row);
        ImageButton helpFacebook = findViewById(R.id.help_icon_fb);
        ImageButton helpTwitter  = findViewById(R.id.help_icon_twitter);

        TextView helpFacebookView  = findViewById(R.id.help_facebook_text);
        TextView helpTwitterView  = findViewById(R.id.help_twitter_text);

        helpFaq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Logs an event named by the string resource, with a null parameter bundle.
                mFirebaseAnalytics.logEvent(getString(R.string.firebase_help_faq), null);

                String faqUrl = getString(R.string.help_link_faq);
                Intent i = new Intent(HelpActivity.this,SimpleWebView.class);
                // Both helpers store their values on intent i, so they must run before
                // startActivity.
                SimpleWebView.setIsScopeOfRegisteredUser(i, false);
                SimpleWebView.setWebViewUri(i, faqUrl);

                startActivity(i);

            }
        });

        helpFeedback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mFirebaseAnalytics.logEvent(getString(R.string.firebase_help_feedback), null);

                // ACTION_SENDTO with mailto: data limits the targets to apps that handle the
                // mailto scheme, while ACTION_SEND would also offer generic share targets.
                Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                // EXTRA_EMAIL takes a String array, even for a single recipient.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email)});
                // The user name fills the first format specifier in the subject template; if the
                // template has none, String.format ignores the extra argument.
                intent.putExtra(Intent.EXTRA_SUBJECT,  String.format(getString(R.string.help_feedback_details), VippieApplication.getSettings().getUserName()));

                // Wrapping the intent in a chooser shows the app list on every tap, even if the
                // user has already picked a default mail app.
                startActivity(Intent.createChooser(intent, getString(R.string.help_feedback_email)));
            }
        });

        // The Facebook icon and its text label open the same URL from the same resource.
        helpFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String fbUrl = getString(R.string.help_link_facebook);
                Intent i = new Intent(HelpActivity.this,SimpleWebView.class);
                SimpleWebView.setIsScopeOfRegisteredUser(i, false);
                SimpleWebView.setWebViewUri(i, fbUrl);

                startActivity(i);
            }
        });

        helpTwitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String twUrl = getString(R.string.help_link_twitter);
                Intent i = new Intent(HelpActivity.this,SimpleWebView.class);
                SimpleWebView.setIsScopeOfRegisteredUser(i, false);
                SimpleWebView.setWebViewUri(i, twUrl);

                startActivity(i);
            }
        });

        // This repeats the icon handler, so a tap on the label behaves like a tap on the icon.
        helpFacebookView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String fbUrl = getString(R.string.help_link_facebook);
                Intent i = new Intent(HelpActivity.this,SimpleWebView.class);
                SimpleWebView.setIsScopeOfRegisteredUser(i, false);
                SimpleWebView.setWebViewUri(i, fbUrl);

                startActivity(i);
            }
        });

        // This repeats the Twitter icon handler for its text label.
        helpTwitterView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String twUrl = getString(R.string.help_link_twitter);
                Intent i = new Intent(HelpActivity.this,SimpleWebView.class);
                SimpleWebView.setIsScopeOfRegisteredUser(i, false);
                SimpleWebView.setWebViewUri(i, twUrl);

                startActivity(i);
            }
        });
    }

    @Override
    public String getName() {
        // Returns the screen name, taken from the more_help string resource.
        return getString(R.string.more_help);
    }
}
