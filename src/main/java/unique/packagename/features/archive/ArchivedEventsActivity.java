/*
 * Screen for archived message threads: InnerActivity hosts the fragment from getFragment, here a
 * MsgThreadsFragment created with true, and titles the screen with the archive chat string
 * resource.
 */
package unique.packagename.features.archive;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.messages.MsgThreadsFragment;

public class ArchivedEventsActivity extends InnerActivity {

    public ArchivedEventsActivity() {
        super();
    }

    @Override
    public Fragment getFragment() {
        return MsgThreadsFragment.newInstance(true);
    }

    @Override
    public String getName() {
        return getString(R.string.archive_chat_tittle);
    }
}
