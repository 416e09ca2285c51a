/*
 * Drives the contacts tab of MainActivity under Robolectric against the ApiRule server, with the
 * phone book supplied by FakeContacts in setUp. One test goes through the explanation dialog and
 * the permission request. It then checks the numbers uploaded to the server's phoneBook, the Yungo
 * and all-contacts pages, and the search. It also checks the details screen with its free and paid
 * call buttons. The other test checks that a sync refused while the account is suspended is made
 * when the tab is shown again. Both tests read the server's copy of the phone book through
 * phoneBook().
 */
package com.norvilia.yungo.view.contacts;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.norvilia.yungo.Screen.idle;
import static com.norvilia.yungo.Screen.page;
import static com.norvilia.yungo.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.ApiRule;
import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.Screen;
import com.norvilia.yungo.view.call.CallActivity;
import com.norvilia.yungo.view.contacts.contacts_items.AllContactsFragment;
import com.norvilia.yungo.view.contacts.contacts_items.YungoContactsFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The contacts tab: permission, the phone book synced, buddies in the Yungo tab, all in the other; details. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * The signed-in customer; the call record and the phone book are read and written on the
     * server under this number.
     */
    private static final String ME = "+12025550147";
    // An Italian number keeps its leading zero after the country code.
    private static final String SYNCED = "[\"+442079460188\",\"+14155550100\",\"+33123456789\",\"+390669821234\"]";

    @Rule
    public ApiRule api = new ApiRule();

    @Before
    public void setUp() {
        // Four rows under two contact ids. Id 1 has one number and id 2 has three, so four numbers
        // are synced while the all page shows two names. FakeContacts returns the rows sorted by
        // name in install order, which is the order of SYNCED; the local-format number appears
        // there as +14155550100.
        FakeContacts.install(1, "Ben Hale", "+44 20 7946 0188", 2, "Carl Cole", "(415) 555-0100",
                2, "Carl Cole", "+33 1 23 45 67 89", 2, "Carl Cole", "+39 06 6982 1234");
        api.signIn(ME);
    }

    @Test
    public void phoneBookSyncedListedAndDetailed() {
        // One completed inbound record of 3 from the first contact's number; the details screen
        // shows it later as "3 min".
        api.server.addCallRecord(ME, "+442079460188", "Inbound", "Completed", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment contacts = Screen.openTab(main, R.id.navigation_contacts);
        // The tab explains, then asks for the phone book; it is granted.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.READ_CONTACTS), List.of(asked.requestedPermissions));
        // Grants the permission in the shadow application too, so a later permission check agrees
        // with the result delivered on the next line.
        grantContacts();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED});
        idle();

        assertEquals(SYNCED, phoneBook());
        // Contact 1 alone is on the Yungo page, while contact 2 appears once on the all page
        // despite its three numbers.
        assertEquals(List.of("Ben Hale"), texts(page(contacts, YungoContactsFragment.class), R.id.name));
        assertEquals(List.of("Ben Hale", "Carl Cole"), texts(page(contacts, AllContactsFragment.class), R.id.name));
        // Tapping the first Yungo row starts the details screen, which Screen.next takes as main's
        // next started activity.
        page(contacts, YungoContactsFragment.class).getChildAt(0).performClick();
        Activity activity = Screen.next(main);
        ((SearchView) contacts.getView().findViewById(R.id.contact_search)).setQuery("car", false);
        // Runs the looper so the query "car" filters the all page down to the one matching name.
        idle();
        assertEquals(List.of("Carl Cole"), texts(page(contacts, AllContactsFragment.class), R.id.name));

        RecyclerView rows = activity.findViewById(R.id.contact_details_recycler_view);
        // The number is shown as the country code, a space, then the remaining digits.
        assertEquals(List.of("+44 2079460188"), texts(rows, R.id.number_digits));
        assertEquals(List.of("United Kingdom, $0.000/min"), texts(rows, R.id.call_price));
        assertEquals(List.of("3 min"), texts(rows, R.id.call_duration));
        activity.findViewById(R.id.button_yungo_free).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The free button passes the number with 00 in place of the plus. The paid button passes
        // it with the plus, along with destination id 1, the same value that setUp gave this
        // contact.
        assertEquals("00442079460188", call.getStringExtra(CallActivity.EXTRA_DESTINATION_NUMBER));
        activity.findViewById(R.id.button_yungo_paid).performClick();
        call = shadowOf(activity).getNextStartedActivity();
        assertEquals("+442079460188", call.getStringExtra(CallActivity.EXTRA_DESTINATION_NUMBER));
        assertEquals(1, call.getIntExtra(CallActivity.EXTRA_DESTINATION_ID, 0));
    }

    /** A sync refused while suspended is made once the tab is shown again, with the phone book once. */
    @Test
    public void failedSyncIsRetried() {
        // Granted up front, so no permission request needs answering in this test.
        grantContacts();
        api.server.setSuspended(ME, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.openTab(main.get(), R.id.navigation_contacts);
        // While the account is suspended, opening the tab leaves a dialog showing and the server
        // phone book stays empty.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals("[]", phoneBook());

        api.server.setSuspended(ME, false);
        // Stopping and restarting the activity shows the tab again, which retries the sync. SYNCED
        // matching exactly, rather than listing each number twice, shows the phone book went up
        // once.
        main.pause().stop().restart().start().resume();
        idle();
        assertEquals(SYNCED, phoneBook());
    }

    private static void grantContacts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Reads the customer's phoneBook array as compact JSON text, compared as a string with SYNCED
     * or "[]".
     */
    private String phoneBook() {
        return api.server.customerState(ME).getAsJsonArray("phoneBook").toString();
    }
}
