/*
 * Builds the rates screen inside its host activity. The screen holds horizontal lists of best
 * plans, best per-minute rates and best local-number countries, plus a two-column grid of four
 * fixed top-up amounts, "see all" links, a country search box and a cart badge. Every view is
 * looked up through getActivity(), not through the inflated fragment view. The three horizontal
 * lists are requested again on every onResume, each adding its subscription to a shared
 * CompositeDisposable that onDestroyView clears. The search keeps its own Disposable so each new
 * query can cancel the previous one. The cart badge counts the entries in the "shoppingCard"
 * preferences, the same file PlanDetailsActivity writes one key per plan into.
 */
package com.norvilia.yungo.view.rates;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.R;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.view.localNumbers.LocalNumberCard;
import com.norvilia.yungo.view.localNumbers.LocalNumberModel;
import com.norvilia.yungo.view.localNumbers.LocalNumberSeeAllActivity;
import com.norvilia.yungo.view.localNumbers.LocalSearchAdapter;
import com.norvilia.yungo.view.shoppingCart.ShoppingCartActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RatesFragment extends Fragment {

    /**
     * Kept as fields because the response callbacks set their adapters after onViewCreated has
     * returned.
     */
    private RecyclerView ratesPlanRecyclerView, bestRatesRecyclerView, bestDidCountriesRecyclerView;

    /**
     * The results fragment currently added for the search. It is removed before a newer one is
     * added, and again when the query drops below three characters.
     */
    private CountrySearchFragment countrySearchFragment;

    /**
     * Holds the three list requests. clear() disposes them but leaves the container usable for the
     * requests the next onResume adds.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Only the latest search request. It is disposed before each new query, when the query gets
     * too short, and in onDestroyView.
     */
    private Disposable searchDisposable;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rates, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cart icon is in the activity's layout, and tapping it opens the cart screen.
        ImageView shoppingCardIcon = getActivity().findViewById(R.id.shopping_card_icon);
        shoppingCardIcon.setOnClickListener(v -> {
            Intent shoppingCartIntent = new Intent(getActivity(), ShoppingCartActivity.class);
            getActivity().startActivity(shoppingCartIntent);
        });

        setHasOptionsMenu(true);

        // One decoration instance is shared by the three horizontal lists. The grid gets its own,
        // built with the last argument false.
        ItemOffsetDecoration ratesPlanItemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.rates_item_offset, true);
        ratesPlanRecyclerView = getActivity().findViewById(R.id.rates_plan_recycler_view);
        ratesPlanRecyclerView.addItemDecoration(ratesPlanItemDecoration);
        LinearLayoutManager ratesPlanLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        ratesPlanRecyclerView.setLayoutManager(ratesPlanLinearLayoutManager);

        bestRatesRecyclerView = getActivity().findViewById(R.id.best_rates_recycler_view);
        bestRatesRecyclerView.addItemDecoration(ratesPlanItemDecoration);
        LinearLayoutManager bestRatesLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        bestRatesRecyclerView.setLayoutManager(bestRatesLinearLayoutManager);

        bestDidCountriesRecyclerView = getActivity().findViewById(R.id.best_did_countries_recycler_view);
        bestDidCountriesRecyclerView.addItemDecoration(ratesPlanItemDecoration);
        LinearLayoutManager bestDidCountriesLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        bestDidCountriesRecyclerView.setLayoutManager(bestDidCountriesLinearLayoutManager);

        ItemOffsetDecoration topUpBalanceItemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.rates_item_offset, false);
        RecyclerView topUpBalanceRecyclerView = getActivity().findViewById(R.id.top_up_balance_recycler_view);
        topUpBalanceRecyclerView.addItemDecoration(topUpBalanceItemDecoration);
        // Two columns lay the four fixed amounts below out as a 2 by 2 grid.
        topUpBalanceRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // The list is handed to the adapter while still empty and is filled right after. It gets
        // four amounts from 5.00 to 20.00, each with its own gradient and an index from 0 to 3,
        // and all created with the same first argument 2.
        List<RatesPlanModel> ratesPlanModelList = new ArrayList<>();
        topUpBalanceRecyclerView.setAdapter(new RatesPlanAdapter(ratesPlanModelList, getContext()));

        RatesPlanCard ratesPlanCard1 = new RatesPlanCard();
        ratesPlanCard1.setTopUpBalancePrice("5.00");
        ratesPlanCard1.setTopUpBalanceBackground(getResources().getDrawable(R.drawable.gradient_top_up_button_1));
        ratesPlanCard1.setTopUpBalanceIndex(0);
        ratesPlanModelList.add(new RatesPlanModel(2, ratesPlanCard1));
        RatesPlanCard ratesPlanCard2 = new RatesPlanCard();
        ratesPlanCard2.setTopUpBalancePrice("10.00");
        ratesPlanCard2.setTopUpBalanceBackground(getResources().getDrawable(R.drawable.gradient_top_up_button_2));
        ratesPlanCard2.setTopUpBalanceIndex(1);
        ratesPlanModelList.add(new RatesPlanModel(2, ratesPlanCard2));
        RatesPlanCard ratesPlanCard3 = new RatesPlanCard();
        ratesPlanCard3.setTopUpBalancePrice("15.00");
        ratesPlanCard3.setTopUpBalanceBackground(getResources().getDrawable(R.drawable.gradient_top_up_button_3));
        ratesPlanCard3.setTopUpBalanceIndex(2);
        ratesPlanModelList.add(new RatesPlanModel(2, ratesPlanCard3));
        RatesPlanCard ratesPlanCard4 = new RatesPlanCard();
        ratesPlanCard4.setTopUpBalancePrice("20.00");
        ratesPlanCard4.setTopUpBalanceBackground(getResources().getDrawable(R.drawable.gradient_top_up_button_4));
        ratesPlanCard4.setTopUpBalanceIndex(3);
        ratesPlanModelList.add(new RatesPlanModel(2, ratesPlanCard4));

        /**
         * The see all buttons open Activities that shows the rest data of the list
         */
        TextView ratesPlanSeeAll = getActivity().findViewById(R.id.rates_plan_see_all);
        ratesPlanSeeAll.setOnClickListener(v -> {
            Intent ratesPlanSeeAllIntent = new Intent(getContext(), RatesSeeAllActivity.class);

            /**
             * Put an integer to comunicate in the next activity
             * seeAllType 0 - Plans
             * seeAllType 1 - Rates
             */
            ratesPlanSeeAllIntent.putExtra("seeAllType", 0);
            ratesPlanSeeAllIntent.putExtra("seeAllTitle", getResources().getString(R.string.all_plans));
            startActivity(ratesPlanSeeAllIntent);
        });

        TextView bestRatesSeeAll = getActivity().findViewById(R.id.best_rates_see_all);
        bestRatesSeeAll.setOnClickListener(v -> {
            Intent bestRatesSeeAllIntent = new Intent(getContext(), RatesSeeAllActivity.class);
            // Opens the same activity as the plans link, but the RATES_ACTIVITY_BEST_RATES
            // constant and the all-rates title switch it to rates.
            bestRatesSeeAllIntent.putExtra("seeAllType", RatesSeeAllActivity.RATES_ACTIVITY_BEST_RATES);
            bestRatesSeeAllIntent.putExtra("seeAllTitle", getResources().getString(R.string.all_rates));
            startActivity(bestRatesSeeAllIntent);
        });

        TextView localNumbersSeeAll = getActivity().findViewById(R.id.local_number_see_all);
        localNumbersSeeAll.setOnClickListener(v -> {
            // Opens the full local-number list without any extras.
            startActivity(new Intent(getContext(), LocalNumberSeeAllActivity.class));
        });

        SearchView searchView = getActivity().findViewById(R.id.rates_fragment_search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus from the box, since results already come from
                // onQueryTextChange. Returning false leaves SearchView's default submit handling
                // in place.
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A search starts only from the third character. Any shorter text, including an
                // empty one, removes the results fragment. Each keystroke past two sends a new
                // request and cancels the pending one, so only the latest query's response is
                // displayed.
                if (newText.length() > 2) {
                    countrySearch(newText);
                } else {
                    if (searchDisposable != null) {
                        searchDisposable.dispose();
                    }
                    if (countrySearchFragment != null) {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(countrySearchFragment).commit();
                    }
                }
                // false tells SearchView the change was not consumed, so its default suggestion
                // handling still runs.
                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Clearing here, before the views go away, keeps late responses from setting adapters on
        // destroyed lists. The search request is not in the composite, so it is disposed
        // separately.
        disposables.clear();
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the screen, so a plan just added in PlanDetailsActivity shows in
        // the badge right away.
        ConstraintLayout shoppingCardCount = getActivity().findViewById(R.id.shopping_cart_count);
        TextView shoppingCardCountNumber = getActivity().findViewById(R.id.shopping_card_count_number);

        int counter = 0;
        SharedPreferences pref = getActivity().getSharedPreferences("shoppingCard", Context.MODE_PRIVATE);
        // Counts every key in the file, so the badge equals the number of stored entries, whatever
        // wrote them.
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            counter++;
        }
        if (counter == 0) {
            shoppingCardCount.setVisibility(View.GONE);
        } else {
            shoppingCardCount.setVisibility(View.VISIBLE);
            shoppingCardCountNumber.setText(counter + "");

            // The stored user name must start with the numeric id followed by '$'; "123$x" gives
            // 123. Without a '$', substring(0, -1) throws, and non-digit characters before the '$'
            // make parseInt throw.
            String userName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("user name", "");
            int userId = Integer.parseInt(userName.substring(0, userName.indexOf('$')));

            Bundle bundle = new Bundle();
            bundle.putInt(getResources().getString(R.string.param_user_id), userId);
            // Logs an analytics event, named by the cart_not_checked_out string, carrying the user
            // id. This happens on each resume while the cart is non-empty.
            FirebaseAnalytics.getInstance(getActivity()).logEvent(getResources().getString(R.string.cart_not_checked_out), bundle);
        }

        // All three lists reload on each resume, and each call adds one more subscription to the
        // composite.
        ratesBest();
        productsBest();
        didBestCountries();
    }

    private void ratesBest() {
        // Turns each best rate into a card on the main thread and replaces the adapter of the
        // best-rates list.
        disposables.add(YungoApi.Provider.getApi().getRatesBest(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    List<RatesPlanModel> ratesPlanModelList = new ArrayList<>();
                    for (int i = 0; i < response.getBestRates().size(); i++) {
                        RatesPlanCard ratesPlanCard = new RatesPlanCard();
                        ratesPlanCard.setBestRatesTitle(response.getBestRates().get(i).getDescription());
                        // The price is shown with three decimals in the default locale. For
                        // example, 0.05 becomes "0.050", and some locales use a comma separator.
                        ratesPlanCard.setBestRatePrice(getResources().getString(R.string.dollar) + String.format(Locale.getDefault(), "%.3f", response.getBestRates().get(i).getPrice())
                                + getResources().getString(R.string.per_minute));
                        // 10.0 divided by the price, truncated toward zero. A price of 0.03 gives
                        // 333.33, which becomes 333. A price of 0 divides to infinity, which the
                        // cast turns into Integer.MAX_VALUE.
                        int planIntroductoryMinutes = (int) (10.0 / response.getBestRates().get(i).getPrice());
                        ratesPlanCard.setBestRateMinutes(planIntroductoryMinutes + "");
                        ratesPlanCard.setBestRateId(response.getBestRates().get(i).getId());
                        ratesPlanModelList.add(new RatesPlanModel(10, ratesPlanCard));
                    }
                    // An extra entry with an empty card, created with 31, follows the rate cards,
                    // so the list holds it even when the response is empty.
                    ratesPlanModelList.add(new RatesPlanModel(31, new RatesPlanCard()));

                    RatesPlanAdapter adapter = new RatesPlanAdapter(ratesPlanModelList, getContext());
                    bestRatesRecyclerView.setAdapter(adapter);
                }, Throwable::printStackTrace));
    }

    private void productsBest() {
        disposables.add(YungoApi.Provider.getApi().getProductsBest(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    List<RatesPlanModel> ratesPlanModelList = new ArrayList<>();
                    for (int i = 0; i < response.getBestProducts().size(); i++) {
                        RatesPlanCard ratesPlanCard = new RatesPlanCard();
                        ratesPlanCard.setPlanTitle(response.getBestProducts().get(i).getName());
                        ratesPlanCard.setPlanSaveMoney(getResources().getString(R.string.save) + " " + response.getBestProducts().get(i).getSavings() +
                                getResources().getString(R.string.vs_pay_as_you_go));

                        // The displayed air time is airTime divided by 60, so an airTime of 3000
                        // gives 50. The per-minute figure is price divided by airTime, times 60,
                        // and is formatted with three decimals.
                        String airTime = String.valueOf(response.getBestProducts().get(i).getAirTime() / 60);
                        String buttonPrice = String.valueOf(response.getBestProducts().get(i).getPrice());
                        double minutePrice = (response.getBestProducts().get(i).getPrice() / response.getBestProducts().get(i).getAirTime()) * 60.0;
                        String minutePriceString = String.format(Locale.getDefault(), "%.3f", minutePrice);
                        ratesPlanCard.setPlanBuyButton(getResources().getString(R.string.buy) + " " + getResources().getString(R.string.dollar) +
                                buttonPrice + " (" + getResources().getString(R.string.dollar) + minutePriceString +
                                getResources().getString(R.string.per_minute) + ")");

                        // Only the product's first country is kept. An empty country list makes
                        // get(0) throw, and the error handler then ends the whole load.
                        ratesPlanCard.setPlanCountryCode(response.getBestProducts().get(i).getCountries().get(0));
                        // The minute price, total price and air time are stored as the same
                        // strings used on the buy button.
                        ratesPlanCard.setPlanMinutePrice(minutePriceString);
                        ratesPlanCard.setPlanTotalPrice(buttonPrice);
                        ratesPlanCard.setPlanAirTime(airTime);
                        ratesPlanCard.setPlanId(response.getBestProducts().get(i).getId());
                        ratesPlanModelList.add(new RatesPlanModel(0, ratesPlanCard));
                    }
                    // Ends with an extra empty-card entry created with 30, after all product
                    // cards.
                    ratesPlanModelList.add(new RatesPlanModel(30, new RatesPlanCard()));

                    RatesPlanAdapter ratesPlanAdapter = new RatesPlanAdapter(ratesPlanModelList, getContext());
                    ratesPlanRecyclerView.setAdapter(ratesPlanAdapter);
                }, Throwable::printStackTrace));
    }

    private void countrySearch(String countryName) {
        // Cancelling first means a slower, earlier response can never replace the results of a
        // newer query.
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        searchDisposable = YungoApi.Provider.getApi().getCountrySearch(EAuth.AUTHORIZE.get(), countryName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Each response swaps in a fresh results fragment instead of updating the old
                    // one.
                    if (countrySearchFragment != null) {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(countrySearchFragment).commit();
                    }

                    countrySearchFragment = new CountrySearchFragment();

                    Bundle bundle = new Bundle();
                    // The cast requires the response to hold an ArrayList. Its elements go into
                    // the bundle as Parcelables under "countries", with "type" set to 2.
                    bundle.putParcelableArrayList("countries", (ArrayList<? extends Parcelable>) response.getCountries());
                    bundle.putInt("type", 2);
                    countrySearchFragment.setArguments(bundle);

                    // Added through the activity's fragment manager into
                    // search_fragment_container, which is in the activity's layout.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.search_fragment_container, countrySearchFragment).commit();
                }, Throwable::printStackTrace);
    }

    private void didBestCountries() {
        disposables.add(YungoApi.Provider.getApi().getDidBestCountries(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    List<LocalNumberModel> localNumberModelList = new ArrayList<>();
                    for (int i = 0; i < response.getBestDidCountries().size(); i++) {
                        LocalNumberCard localNumberCard = new LocalNumberCard();
                        localNumberCard.setBestDidCountryCode(response.getBestDidCountries().get(i).getCountryCode());
                        localNumberCard.setBestDidCountryName(response.getBestDidCountries().get(i).getCountryName());
                        localNumberCard.setBestDidCountryId(response.getBestDidCountries().get(i).getCountryId());
                        // Each card gets the country's code, name and id, plus the
                        // rent_starting_from label followed by the price as the response gives it.
                        localNumberCard.setBestDidPriceStartsAt(getResources().getString(R.string.rent_starting_from) + response.getBestDidCountries().get(i).getPriceStartsAt());
                        localNumberModelList.add(new LocalNumberModel(LocalSearchAdapter.TYPE_BEST_DID_COUNTRIES, localNumberCard));
                    }
                    // As with the other lists, an empty-card entry created with 30 closes the list
                    // before the adapter of the local-numbers list is replaced.
                    localNumberModelList.add(new LocalNumberModel(30, new LocalNumberCard()));

                    LocalSearchAdapter localSearchAdapter = new LocalSearchAdapter(localNumberModelList, getContext());
                    bestDidCountriesRecyclerView.setAdapter(localSearchAdapter);
                }, Throwable::printStackTrace));
    }
}
