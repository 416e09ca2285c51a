/*
 * A conversation fragment variant that uses the messages_calling layout and adds no menu items.
 * Half a second after its view is created, it focuses the message field and shows the keyboard.
 * newInstance stores only the address under EXTRA_URI.
 */
package unique.packagename.messages;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.jalvatra.sip.SipUri;

import unique.packagename.R;

public class MessagesFragmentCalling extends MessagesFragment {
    public static MessagesFragmentCalling newInstance(SipUri receiverUri) {
        MessagesFragmentCalling fragment = new MessagesFragmentCalling();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_URI", receiverUri);
        fragment.setArguments(args);
        return fragment;
    }

    public MessagesFragmentCalling() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The delayed task checks the edit field for null because it runs 500 ms later, possibly
        // after the view has changed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMessageEditText != null) {
                    mMessageEditText.requestFocus();
                    MessagesFragmentCalling.this.showKeyboard();
                }
            }
        }, 500);
    }

    @Override
    protected int getLayout() {
        return R.layout.messages_calling;
    }

    /**
     * Empty menu overrides leave this fragment with no options menu items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
}
