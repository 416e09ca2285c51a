/*
 * Lets the user edit the tell-a-friend text and send it as a tweet. The send button builds a tweet
 * address with the text as a query parameter and opens it with a view Intent; the screen closes if
 * an app takes it and shows a toast if none can.
 */
package unique.packagename.features.tellfriend;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

/**
 * Tweets the invitation: the tell-a-friend text, editable, goes to Twitter's tweet page in the
 * browser or the Twitter app.
 */
public class Tweet extends VippieActionBarActivity {

    private static final String TWEET_URL = "https://twitter.com/intent/tweet";

    private EditText mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tweet);
        mText = (EditText) findViewById(R.id.tweet_text);
        // Filled only on first creation; after recreation the EditText keeps the user's restored
        // edits instead of the default text.
        if (savedInstanceState == null) {
            mText.setText(TellFriendUtils.getTellFriendText(this));
        }
        Button send = (Button) findViewById(R.id.tweet_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // appendQueryParameter encodes the text, so spaces and symbols reach the page
                // intact.
                Uri uri = Uri.parse(TWEET_URL).buildUpon()
                        .appendQueryParameter("text", mText.getText().toString()).build();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    // Finishes only after the start succeeds, so the text is not lost when nothing
                    // can open it.
                    finish();
                } catch (ActivityNotFoundException e) {
                    // No installed app handles the view Intent.
                    Toast.makeText(Tweet.this, R.string.tweet_no_app, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public String getName() {
        return getString(R.string.tweet_title);
    }
}
