/*
 * Opens the call-log detail screen. Each newInstance packs an event into the intent, and one of
 * them also adds a contact id. getFragment reads these extras back and chooses the plain info
 * fragment when no contact id is present, or the contact-aware fragment otherwise.
 */
package unique.packagename.callslog;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.events.data.EventData;

public class CallsLogInfoActivity extends InnerActivity {

    private static final String KEY_EVENT_DATA = "event_data";
    private static final String KEY_EVENT_CONTACT_ID = "contact_id";

    public static Intent newInstance(Context context, @NonNull EventData eventData, long contactId) {
        Intent intent = new Intent(context, CallsLogInfoActivity.class);
        intent.putExtra(KEY_EVENT_DATA, eventData);
        intent.putExtra(KEY_EVENT_CONTACT_ID, contactId);
        return intent;
    }

    public static Intent newInstance(Context context, @NonNull EventData eventData) {
        Intent intent = new Intent(context, CallsLogInfoActivity.class);
        intent.putExtra(KEY_EVENT_DATA, eventData);
        return intent;
    }

    @Override
    public Fragment getFragment() {
        // -1 is the default when the extra is absent, so a caller that passes -1 explicitly also
        // gets the plain info fragment.
        long contactId = getIntent().getLongExtra(KEY_EVENT_CONTACT_ID, -1);
        return contactId == -1 ?
                CallsLogInfoFragment.newInstance((EventData) getIntent().getParcelableExtra(KEY_EVENT_DATA)) :
                CallsLogWithContactInfoFragment.newInstance((EventData) getIntent().getParcelableExtra(KEY_EVENT_DATA), contactId);
    }
}
