/*
 * Screen that lists rates in one of three modes, chosen by the "seeAllType" intent extra. Mode 0
 * pages through all products 20 at a time, appending to ratesPlanList, which is shared with
 * mAdapter and driven by the scroll listener. Mode 1 loads every country once, shows recent
 * searches first and swaps in a new adapter. Any other value loads best products once and also
 * swaps adapters. A search box fires a country search once the text is longer than two characters,
 * and it shows the results in a CountrySearchFragment that replaces the previous one. Each request
 * is tracked by a disposable, and all of them are disposed in onDestroy.
 */
package com.norvilia.yungo.view.rates;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.custom_classes.CustomScrollListener;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_responses.BestProductsItem;
import com.norvilia.yungo.model.remote_responses.CountriesItem;
import com.norvilia.yungo.model.remote_responses.ProductsItem;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.utils.HideKeyboard;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RatesSeeAllActivity extends BaseActivity {

    /**
     * Value 1 selects the country listing. Best products are shown for any value other than 0 and
     * 1.
     */
    public static final int RATES_ACTIVITY_BEST_RATES = 1;
    private RecyclerView mRecyclerView;
    private RatesPlanAdapter mAdapter;
    /**
     * This list is shared with mAdapter: productsList appends to it and then notifies mAdapter, so
     * pages pile up in place. The other two modes build a local list and a new adapter, and leave
     * this field untouched.
     */
    private List<RatesPlanModel> ratesPlanList = new ArrayList<>();
    private CountrySearchFragment countrySearchFragment;
    /**
     * This holds the list and product requests so that onDestroy can cancel them all. After that,
     * no callback runs against a destroyed activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * This is kept apart from the composite so that each keystroke can cancel only the search
     * still in flight. As a result, only the latest query's response builds a fragment.
     */
    private Disposable countrySearchDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rates_see_all);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);

        toolbar.setNavigationOnClickListener(view -> {
            // The keyboard is hidden before finish() so it does not stay open over the previous
            // screen.
            HideKeyboard.hideSoftKeyboard(RatesSeeAllActivity.this);
            finish();
        });

        // If the extra is missing, this defaults to 0, which selects the paged product list.
        int seeAllType = getIntent().getIntExtra("seeAllType", 0);

        mRecyclerView = findViewById(R.id.rates_plan_details_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The listener stays attached in every mode, but it only loads more in mode 0. The other
        // modes replace the adapter with a fixed, fully loaded list.
        CustomScrollListener scrollListener = new CustomScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The current item count serves as the next offset. For example, after a first
                // page of 20 rows, the next call asks for offset 20, and after two pages it asks
                // for offset 40.
                if (seeAllType == 0) productsList(totalItemsCount);
            }
        };
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.addOnScrollListener(scrollListener);
        // The adapter wraps ratesPlanList before any request runs, so later appends show up after
        // notifyDataSetChanged without creating a new adapter.
        mAdapter = new RatesPlanAdapter(ratesPlanList, RatesSeeAllActivity.this);
        mRecyclerView.setAdapter(mAdapter);

        if (seeAllType == 0) productsList(0);
        else if (seeAllType == RATES_ACTIVITY_BEST_RATES) showAllCountriesWithRecentSearches();
        else bestProductsList();

        toolbar.setTitle(getIntent().getStringExtra("seeAllTitle"));

        SearchView searchView = findViewById(R.id.rates_see_all_search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Clearing focus hides the keyboard. Returning false leaves the SearchView's
                // default submit handling in place.
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The threshold is three characters: "ab" clears the results and "abc" starts a
                // search. The type is read from the intent again and matches seeAllType.
                if (newText.length() > 2) countrySearch(newText, getIntent().getIntExtra("seeAllType", 0));
                else {
                    // The pending search is cancelled so that a slow response for a longer query
                    // cannot add a fragment after the text has been shortened.
                    if (countrySearchDisposable != null) countrySearchDisposable.dispose();
                    if (countrySearchFragment != null)
                        getSupportFragmentManager().beginTransaction().remove(countrySearchFragment).commit();
                }
                return false;
            }
        });
    }

    private void productsList(int offset) {
        // This requests 20 products starting at the given offset. The result is appended to the
        // shared list and is never used to replace it.
        disposables.add(YungoApi.Provider.getApi().getProductsList(EAuth.AUTHORIZE.get(), "", 20, offset)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(productsListResponse -> {
                    List<ProductsItem> productsItemList = productsListResponse.getProducts();
                    for (int i = 0; i < productsItemList.size(); i++) {
                        RatesPlanCard ratesPlanCard = new RatesPlanCard();
                        // This takes only the first country of each product, so every product must
                        // list at least one country. Otherwise get(0) throws.
                        ratesPlanCard.setRatesPlanDetailsCountryCode(productsItemList.get(i).getCountries().get(0));
                        ratesPlanCard.setRatesPlanDetailsTitle(productsItemList.get(i).getName());
                        // The raw air time is divided by 60 to give the minute count shown on the
                        // card.
                        String ratesPlanDetailsAirTime = String.valueOf(productsItemList.get(i).getAirTime() / 60);
                        String ratesPlanDetailsTotalPrice = String.valueOf(productsItemList.get(i).getPrice());
                        double bestRateMinutePriceNonFormatted = (productsItemList.get(i).getPrice() / productsItemList.get(i).getAirTime()) * 60.0;
                        // The default locale decides the decimal mark, so the text may read 0,500
                        // on some devices.
                        String ratesPlanDetailsMinutePrice = String.format(Locale.getDefault(), "%.3f", bestRateMinutePriceNonFormatted);
                        ratesPlanCard.setRatesPlanDetailsDescription(ratesPlanDetailsAirTime + getResources().getString(R.string.minute_for) + getResources().getString(R.string.dollar) + ratesPlanDetailsTotalPrice + " - " + getResources().getString(R.string.dollar) + ratesPlanDetailsMinutePrice + getResources().getString(R.string.per_minute));
                        ratesPlanCard.setRatesPlanDetailsSaveMoney(getResources().getString(R.string.save) + " " + productsItemList.get(i).getSavings() + getResources().getString(R.string.vs_pay_as_you_go));
                        ratesPlanCard.setRatesPlanDetailsBuyButton(getResources().getString(R.string.buy) + " " + getResources().getString(R.string.dollar) + ratesPlanDetailsTotalPrice + " (" + getResources().getString(R.string.dollar) + ratesPlanDetailsMinutePrice + getResources().getString(R.string.per_minute) + ")");
                        ratesPlanCard.setRatesPlanDetailsMinutePrice(ratesPlanDetailsMinutePrice);
                        ratesPlanCard.setRatesPlanDetailsTotalPrice(ratesPlanDetailsTotalPrice);
                        ratesPlanCard.setRatesPlanDetailsAirTime(ratesPlanDetailsAirTime);
                        ratesPlanCard.setRatesPlanDetailsId(productsItemList.get(i).getId());
                        ratesPlanList.add(new RatesPlanModel(40, ratesPlanCard));   //ALL PRODUCTS
                    }
                    // The adapter is notified once per page, after all rows are appended. The
                    // error path also notifies, so the list redraws with whatever rows it already
                    // holds.
                    mAdapter.notifyDataSetChanged();
                }, throwable -> {
                    throwable.printStackTrace();
                    mAdapter.notifyDataSetChanged();
                }));
    }

    private void showAllCountriesWithRecentSearches() {
        disposables.add(YungoApi.Provider.getApi().getCountryAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(countryAllResponse -> {
                    // This local list shadows the field, so mAdapter and the shared list are not
                    // changed. The new list is shown through a fresh adapter below.
                    List<RatesPlanModel> ratesPlanList = new ArrayList<>();
                    // The cast requires the response to return an actual ArrayList. The list is
                    // also changed in place by removeAll further down.
                    ArrayList<CountriesItem> allCountries = (ArrayList<CountriesItem>) countryAllResponse.getCountries();
                    RatesPlanCard ratesPlanCard1 = new RatesPlanCard();
                    ratesPlanCard1.setRatesSectionTitle(getString(R.string.search_for_a_country_to_see_applicable_rates));
                    // Row type code 40 on this screen is a product.
                    ratesPlanList.add(new RatesPlanModel(RatesPlanAdapter.TYPE_CARD_INFO, ratesPlanCard1));    //SEARCH TO SEE RATES TEXT HEADER
                    ArrayList<String> recentSearchesList = SharedPreferencesHelper.getCountriesArrayList("sp_key_recent_countries_isos");
                    // The recent-searches section and its rows appear only when at least one ISO
                    // code is stored.
                    if (recentSearchesList != null && recentSearchesList.size() > 0) {
                        RatesPlanCard ratesPlanCard2 = new RatesPlanCard();
                        ratesPlanCard2.setRatesSectionTitle(getString(R.string.recent_searches));
                        ratesPlanList.add(new RatesPlanModel(RatesPlanAdapter.TYPE_SECTION_ID, ratesPlanCard2));
                        ArrayList<CountriesItem> alreadyAddedItems = new ArrayList<>();
                        // The outer loop runs over all countries, so recent rows follow the
                        // server's country order and not the order of the searches. An ISO code
                        // stored twice produces the matching row twice.
                        for (CountriesItem eachCountryItem : allCountries) {
                            for (String eachRecentIso : recentSearchesList) {
                                if (eachCountryItem.getIso2Code().equals(eachRecentIso)) {
                                    RatesPlanCard ratesPlanCard = new RatesPlanCard();
                                    ratesPlanCard.setCountrySearchItem(eachCountryItem.getName());
                                    ratesPlanCard.setCountrySearchIsoCode(eachCountryItem.getIso2Code());
                                    ratesPlanCard.setCountrySearchType(getIntent().getIntExtra("seeAllType", 0));
                                    ratesPlanList.add(new RatesPlanModel(RatesPlanAdapter.TYPE_COUNTRY_ID, ratesPlanCard));
                                    alreadyAddedItems.add(eachCountryItem);
                                }
                            }
                        }
                        // The entries removed are the same objects that were added, so equals
                        // matches them. Recent countries are therefore not listed again under "all
                        // countries".
                        allCountries.removeAll(alreadyAddedItems);
                        RatesPlanCard ratesPlanCard = new RatesPlanCard();
                        ratesPlanCard.setRatesSectionTitle(getString(R.string.all_countries));
                        ratesPlanList.add(new RatesPlanModel(RatesPlanAdapter.TYPE_SECTION_ID, ratesPlanCard));
                    }
                    // This lists every country that is left, or every country when there are no
                    // recent searches. No "all countries" header is added in that case.
                    for (CountriesItem eachCountryItem : allCountries) {
                        RatesPlanCard ratesPlanCard = new RatesPlanCard();
                        ratesPlanCard.setCountrySearchItem(eachCountryItem.getName());
                        ratesPlanCard.setCountrySearchIsoCode(eachCountryItem.getIso2Code());
                        ratesPlanCard.setCountrySearchType(getIntent().getIntExtra("seeAllType", 0));
                        ratesPlanList.add(new RatesPlanModel(RatesPlanAdapter.TYPE_COUNTRY_ID, ratesPlanCard));
                    }
                    // The adapter is replaced, so mAdapter goes stale in this mode. That is
                    // harmless only because the scroll listener does nothing outside mode 0.
                    RatesPlanAdapter ratesPlanAdapter = new RatesPlanAdapter(ratesPlanList, RatesSeeAllActivity.this);
                    mRecyclerView.setAdapter(ratesPlanAdapter);
                }, throwable -> throwable.printStackTrace()));
    }

    private void countrySearch(String query, int seeAllType) {
        // The earlier search is disposed before a new one starts, so responses cannot arrive out
        // of order and stack up fragments.
        if (countrySearchDisposable != null) countrySearchDisposable.dispose();
        countrySearchDisposable = YungoApi.Provider.getApi().getCountrySearch(EAuth.AUTHORIZE.get(), query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(countrySearchResponse -> {
                    // The fragment from the previous results is removed before a new one is added,
                    // so only one results fragment sits in the container at a time.
                    if (countrySearchFragment != null)
                        getSupportFragmentManager().beginTransaction().remove(countrySearchFragment).commit();
                    countrySearchFragment = new CountrySearchFragment();
                    Bundle bundle = new Bundle();
                    // The cast requires the response's country list to be an ArrayList of
                    // Parcelable items. Otherwise it throws here.
                    bundle.putParcelableArrayList("countries", (ArrayList<? extends Parcelable>) countrySearchResponse.getCountries());
                    // The fragment gets the screen mode, so it can tell which listing the search
                    // came from.
                    bundle.putInt("type", seeAllType);
                    countrySearchFragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().add(R.id.search_fragment_container, countrySearchFragment).commit();
                }, throwable -> throwable.printStackTrace());
    }

    private void bestProductsList() {
        disposables.add(YungoApi.Provider.getApi().getProductsBest(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(productsBestResponse -> {
                    // Like the country listing, this mode builds a local list and a new adapter
                    // once, with no paging.
                    List<RatesPlanModel> ratesPlanList = new ArrayList<>();
                    List<BestProductsItem> bestProductsItemList = productsBestResponse.getBestProducts();
                    for (int i = 0; i < bestProductsItemList.size(); i++) {
                        RatesPlanCard ratesPlanCard = new RatesPlanCard();
                        // Each best product must list at least one country, or get(0) throws.
                        ratesPlanCard.setRatesPlanDetailsCountryCode(bestProductsItemList.get(i).getCountries().get(0));
                        ratesPlanCard.setRatesPlanDetailsTitle(bestProductsItemList.get(i).getName());
                        String ratesPlanDetailsAirTime = String.valueOf(bestProductsItemList.get(i).getAirTime() / 60);
                        String ratesPlanDetailsTotalPrice = String.valueOf(bestProductsItemList.get(i).getPrice());
                        // The per-minute price uses the same formula as productsList: price over
                        // air time, times 60, formatted to three decimals in the default locale.
                        double bestRateMinutePriceNonFormatted = (bestProductsItemList.get(i).getPrice() / bestProductsItemList.get(i).getAirTime()) * 60.0;
                        String ratesPlanDetailsMinutePrice = String.format(Locale.getDefault(), "%.3f", bestRateMinutePriceNonFormatted);
                        ratesPlanCard.setRatesPlanDetailsDescription(ratesPlanDetailsAirTime + getResources().getString(R.string.minute_for) + getResources().getString(R.string.dollar) + ratesPlanDetailsTotalPrice + " - " + getResources().getString(R.string.dollar) + ratesPlanDetailsMinutePrice + getResources().getString(R.string.per_minute));
                        ratesPlanCard.setRatesPlanDetailsSaveMoney(getResources().getString(R.string.save) + " " + bestProductsItemList.get(i).getSavings() + getResources().getString(R.string.vs_pay_as_you_go));
                        ratesPlanCard.setRatesPlanDetailsBuyButton(getResources().getString(R.string.buy) + " " + getResources().getString(R.string.dollar) + ratesPlanDetailsTotalPrice + " (" + getResources().getString(R.string.dollar) + ratesPlanDetailsMinutePrice + getResources().getString(R.string.per_minute) + ")");
                        ratesPlanCard.setRatesPlanDetailsMinutePrice(ratesPlanDetailsMinutePrice);
                        ratesPlanCard.setRatesPlanDetailsTotalPrice(ratesPlanDetailsTotalPrice);
                        ratesPlanCard.setRatesPlanDetailsAirTime(ratesPlanDetailsAirTime);
                        ratesPlanCard.setRatesPlanDetailsId(bestProductsItemList.get(i).getId());
                        ratesPlanList.add(new RatesPlanModel(40, ratesPlanCard));    //ALL PRODUCTS
                    }
                    RatesPlanAdapter ratesPlanAdapter = new RatesPlanAdapter(ratesPlanList, RatesSeeAllActivity.this);
                    mRecyclerView.setAdapter(ratesPlanAdapter);
                }, throwable -> throwable.printStackTrace()));
    }

    @Override
    protected void onDestroy() {
        // The composite is disposed first. After dispose, any request added to it later is
        // disposed straight away instead of running.
        disposables.dispose();
        // The search disposable is kept outside the composite, so it has to be disposed separately
        // here.
        if (countrySearchDisposable != null) countrySearchDisposable.dispose();
        super.onDestroy();
    }
}
