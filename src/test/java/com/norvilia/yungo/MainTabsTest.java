/*
 * Signs in against a local API server, points the app at it, opens MainActivity and walks the
 * bottom navigation through all five tabs. The shown screen is the primary navigation fragment of
 * the child manager of the fragment in fragment_container, and it must have a view. A new server
 * is started with each test instance and stopped after each test.
 */
package com.norvilia.yungo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvilia.yungo.data.local_sp.UserPreference;
import com.norvilia.yungo.stub.YungoApiServer;
import com.norvilia.yungo.view.contacts.ContactsFragment;
import com.norvilia.yungo.view.dial.DialpadFragment;
import com.norvilia.yungo.view.profile.ProfileFragment;
import com.norvilia.yungo.view.rates.RatesFragment;
import com.norvilia.yungo.view.recentCalls.RecentCallFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Signed in, the app opens on the dial tab, and each of the five tabs opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    private final YungoApiServer server = YungoApiServer.start();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void eachTabOpens() throws Exception {
        // Tokens and base URL are set before the activity is built, because setup() runs its
        // creation and the API calls made then must reach this server.
        String[] tokens = server.issueTokens("+12025550147");
        UserPreference.setToken(tokens[0], tokens[1]);
        ApiRule.pointAppAt(server.baseUrl());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertEquals(R.id.navigation_dial, navigation.getSelectedItemId());
        assertEquals(DialpadFragment.class, shownTab(activity).getClass());

        // The order ends on the dial tab, so the last step switches back from another tab instead
        // of reselecting the start tab; tabs[i] pairs with screens[i].
        int[] tabs = {R.id.navigation_contacts, R.id.navigation_recent_calls, R.id.navigation_rates,
                R.id.navigation_profile, R.id.navigation_dial};
        Class<?>[] screens = {ContactsFragment.class, RecentCallFragment.class, RatesFragment.class,
                ProfileFragment.class, DialpadFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            navigation.setSelectedItemId(tabs[i]);
            idle();
            assertEquals(screens[i], shownTab(activity).getClass());
        }
        assertFalse(activity.isFinishing());
    }

    private static Fragment shownTab(MainActivity activity) throws InterruptedException {
        idle();
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertNotNull(shown);
        assertNotNull(shown.getView());
        return shown;
    }

    /** Lets the API answers (on Rx io threads) reach the main looper and be handled. */
    private static void idle() throws InterruptedException {
        // Ten rounds of a 50 ms sleep, each followed by draining the main looper, give answers
        // from other threads about 10 × 50 = 500 ms to arrive and be handled.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
