/*
 * Checks the recent calls tab against a call history stored on ApiRule's server: 24 completed
 * outbound calls, then a missed inbound call and a completed inbound call from a number that is in
 * the phone book. The all and missed pages are RecyclerViews taken from the tab's pager with
 * page(). The test expects the newest calls first and a first page of 20 rows. It then checks that
 * a click on a row starts a call and that the details button opens details. The rest of the
 * history is expected to load when the list is scrolled to its end after a resume.
 */
package com.norvilia.yungo.view.recentCalls;

import static com.norvilia.yungo.Screen.idle;
import static com.norvilia.yungo.Screen.page;
import static com.norvilia.yungo.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.ApiRule;
import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.Screen;
import com.norvilia.yungo.view.call.CallActivity;
import com.norvilia.yungo.view.contacts.FakeContacts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The recent calls tab: all and missed calls from the history, paged, called back, detailed. */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsTest {

    private static final String ME = "+12025550147";

    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void listedPagedCalledBackAndDetailed() {
        // The contact and the permission to read contacts are set up before the activity is built,
        // so the inbound call from that number can be shown under the contact's name.
        FakeContacts.install(2, "Carl Cole", "(415) 555-0100");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        api.signIn(ME);
        // The 24 outbound calls and the two inbound ones make 26 records, more than the 20 rows of
        // a first page.
        for (int i = 0; i < 24; i++) {
            api.server.addCallRecord(ME, "+1202555" + (1000 + i), "Outbound", "Completed", 1);
        }
        api.server.addCallRecord(ME, "+442079460188", "Inbound", "Missed", 0);
        api.server.addCallRecord(ME, "+14155550100", "Inbound", "Completed", 2);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Fragment recent = Screen.openTab(main.get(), R.id.navigation_recent_calls);
        RecyclerView all = page(recent, RecentCallAllFragment.class);
        RecyclerView missed = page(recent, RecentCallMissedFragment.class);

        // The two records added last come first: the number that is in the phone book appears as
        // the contact's name, and the other one as its digits.
        assertEquals(20, all.getAdapter().getItemCount());
        assertEquals(List.of("Carl Cole", "+442079460188"), texts(all, R.id.caller_name).subList(0, 2));
        assertEquals(List.of("+442079460188"), texts(missed, R.id.caller_name));

        all.getChildAt(1).performClick();
        Intent call = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // A call back to the +44 number replaces the plus sign with 00, so +442079460188 becomes
        // 00442079460188.
        assertEquals("00442079460188", call.getStringExtra(CallActivity.EXTRA_DESTINATION_NUMBER));
        all.getChildAt(0).findViewById(R.id.call_details_button).performClick();
        Activity details = Screen.next(main.get());
        RecyclerView rows = details.findViewById(R.id.contact_details_recycler_view);
        // The details for the contact's row show the number as +1 followed by the national digits,
        // and the record's duration of 2 as "2 min".
        assertEquals(List.of("+1 4155550100"), texts(rows, R.id.number_digits));
        assertEquals(List.of("2 min"), texts(rows, R.id.call_duration));

        main.pause().resume();
        idle();
        // Scrolling to index 19, the last row of the first page, is expected to load the remaining
        // 6 records: 20 + 6 = 26.
        all.scrollToPosition(19);
        idle();
        assertEquals(26, all.getAdapter().getItemCount());
    }
}
