/*
 * Exercises the rates tab: its lists loaded from ApiRule's server, the country search, a country's
 * plans and rates, putting a plan in the shopping cart, and the see-all screens reached from the
 * tab and from the cart. setUp signs in, stores the SIP user, builds the main activity and opens
 * the rates tab, keeping its root view for later lookups. The tall h1200dp screen qualifier gives
 * the lists room for more rows, because getChildAt() on a RecyclerView reaches only the rows that
 * have been laid out. Screens started by a click are reached with Screen.next() from the activity
 * that started them.
 */
package com.norvilia.yungo.view.rates;

import static com.norvilia.yungo.Screen.idle;
import static com.norvilia.yungo.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.ApiRule;
import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.Screen;
import com.norvilia.yungo.view.shoppingCart.ShoppingCartActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** The rates tab: best rates, plans and numbers, a country's plans and rates, a plan into the cart; see-all lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RatesTest {

    /**
     * The number that is signed in and stored as the SIP user before the activity is built.
     */
    private static final String ME = "+12025550147";

    @Rule
    public ApiRule api = new ApiRule();

    private ActivityController<MainActivity> main;
    private View rates;

    @Before
    public void setUp() {
        api.signIn(ME);
        api.storeSipUser(ME);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        rates = Screen.openTab(main.get(), R.id.navigation_rates).getView();
    }

    @Test
    public void countryPlanPutInCart() {
        // The counts and first rows come from the server's data: four top-up entries, eight best
        // rates led by the United States at $0.010/min, and six plans. The cart badge is hidden
        // while nothing has been added.
        assertEquals(4, ((RecyclerView) rates.findViewById(R.id.top_up_balance_recycler_view)).getAdapter().getItemCount());
        RecyclerView bestRates = rates.findViewById(R.id.best_rates_recycler_view);
        assertEquals(8, bestRates.getAdapter().getItemCount());
        assertEquals("United States", texts(bestRates, R.id.best_rates_title).get(0));
        assertEquals("$0.010/min", texts(bestRates, R.id.best_rate_price).get(0));
        assertEquals(6, ((RecyclerView) rates.findViewById(R.id.rates_plan_recycler_view)).getAdapter().getItemCount());
        assertEquals("United States", texts(rates.findViewById(R.id.best_did_countries_recycler_view), R.id.local_number_country).get(0));
        assertEquals(View.GONE, rates.findViewById(R.id.shopping_cart_count).getVisibility());

        SearchView search = rates.findViewById(R.id.rates_fragment_search);
        // A two-letter query opens no result list, while the three-letter query below opens one
        // that holds a single country.
        search.setQuery("ge", false);
        idle();
        assertNull(main.get().findViewById(R.id.country_search_recycler_view));
        search.setQuery("ger", false);
        idle();
        RecyclerView found = main.get().findViewById(R.id.country_search_recycler_view);
        assertEquals(List.of("Germany"), texts(found, R.id.country_search_item));
        found.getChildAt(0).performClick();
        Activity country = Screen.next(main.get());
        RecyclerView plans = country.findViewById(R.id.country_plan_recycler_view);
        // The country screen mixes section headers with rows: one plan under "Plans" and three
        // rates under "Rates", two of them for mobile numbers.
        assertEquals(List.of("Plans", "Rates"), texts(plans, R.id.section_title));
        assertEquals(List.of("Germany 300"), texts(plans, R.id.rates_plan_details_title));
        assertEquals(List.of("Germany", "Germany - Mobile", "Germany - Mobile"), texts(plans, R.id.best_rates_title));

        // The row at index 1 opens a screen that lists the operator codes and has a buy button.
        plans.getChildAt(1).performClick();
        Activity plan = Screen.next(country);
        RecyclerView operators = plan.findViewById(R.id.country_rate_list_recycler_view);
        assertEquals(List.of("+49", "+49 15", "+49 17"), texts(operators, R.id.operator_code));
        plan.findViewById(R.id.country_button_buy).performClick();
        // Buying only starts the shopping cart activity; the test checks its intent and does not
        // build it.
        assertEquals(ShoppingCartActivity.class.getName(), shadowOf(plan).getNextStartedActivity().getComponent().getClassName());

        // After resume the tab is expected to count the cart again, so the badge becomes visible
        // and shows one item.
        main.pause().resume();
        idle();
        assertEquals(View.VISIBLE, rates.findViewById(R.id.shopping_cart_count).getVisibility());
        assertEquals("1", ((TextView) rates.findViewById(R.id.shopping_card_count_number)).getText().toString());
    }

    @Test
    public void seeAllLists() {
        // The plans see-all screen lists all six plans, the same count as the tab.
        rates.findViewById(R.id.rates_plan_see_all).performClick();
        RecyclerView plans = Screen.next(main.get()).findViewById(R.id.rates_plan_details_recycler_view);
        assertEquals(6, plans.getAdapter().getItemCount());

        rates.findViewById(R.id.best_rates_see_all).performClick();
        Activity countries = Screen.next(main.get());
        RecyclerView list = countries.findViewById(R.id.rates_plan_details_recycler_view);
        // The countries list shows seven entries; the one at index 4 starts the next screen with
        // "DE" as its country code extra.
        assertEquals(7, texts(list, R.id.country_search_item).size());
        list.getChildAt(4).performClick();
        assertEquals("DE", shadowOf(countries).getNextStartedActivity().getStringExtra("countryCode"));
        // When the list is opened again after that pick, a "Recent searches" section comes before
        // "All countries", headed by Germany.
        rates.findViewById(R.id.best_rates_see_all).performClick();
        list = Screen.next(main.get()).findViewById(R.id.rates_plan_details_recycler_view);
        assertEquals(List.of("Recent searches", "All countries"), texts(list, R.id.section_title));
        assertEquals("Germany", texts(list, R.id.country_search_item).get(0));

        // The cart is built on its own, outside the main activity; with nothing added in this test
        // it offers a discover-plans button that opens a screen titled "Discover plans" with five
        // plans.
        Activity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        idle();
        cart.findViewById(R.id.discover_plans).performClick();
        Activity discover = Screen.next(cart);
        assertEquals("Discover plans", ((Toolbar) discover.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(5, ((RecyclerView) discover.findViewById(R.id.rates_plan_details_recycler_view)).getAdapter().getItemCount());
    }
}
