/*
 * Lists the countries that offer local numbers and filters them through a search box that queries
 * the server. Every query goes through countrySearch, which disposes of the previous request so
 * that only the newest response reaches the UI. An empty query hides the search container and
 * fills the recycler view with one card per country. A non-empty query shows the container and
 * swaps in a new LocationSearchFragment holding the results. onDestroy disposes of any pending
 * request, and opening the screen logs an analytics event.
 */
package com.norvilia.yungo.view.localNumbers;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.R;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_responses.DidCountriesItem;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.utils.HideKeyboard;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class LocalNumberSeeAllActivity extends AppCompatActivity {
    private FrameLayout searchFragmentContainer;
    private LocationSearchFragment locationSearchFragment;
    /**
     * Holds the only in-flight country request, which is replaced on every query and disposed of
     * in onDestroy.
     */
    private Disposable countrySearchDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_number_see_all);

//        tool bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> {
            // Hides the soft keyboard that the search box may have opened before the screen
            // closes.
            HideKeyboard.hideSoftKeyboard(LocalNumberSeeAllActivity.this);
            LocalNumberSeeAllActivity.this.finish();
        });

//        search view
        androidx.appcompat.widget.SearchView locationSearch = findViewById(R.id.location_search);
        searchFragmentContainer = findViewById(R.id.search_fragment_container);

//        request all countries
        countrySearch("");

        locationSearch.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Clearing focus on submit ends the editing state, and returning false leaves the
                // default submit handling in place.
                locationSearch.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Each keystroke sends a request. Clearing the text back to "" goes through the
                // empty-query branch, which hides the fragment container and restores the full
                // list.
                countrySearch(newText);

                return false;
            }
        });

//      firebase analytics
        Bundle bundle = new Bundle();
        FirebaseAnalytics.getInstance(this).logEvent(getResources().getString(R.string.did_see_all),bundle);

    }

    private void countrySearch(String query) {
        // Disposing of the earlier request stops a slow response from overwriting newer results.
        // For example, typing "ge" and then "ger" drops the "ge" reply if it has not arrived yet.
        if (countrySearchDisposable != null) {
            countrySearchDisposable.dispose();
        }
        countrySearchDisposable = YungoApi.Provider.getApi().getDidCountries(EAuth.AUTHORIZE.get(), query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(didCountriesResponse -> {
                    // The cast throws ClassCastException if the response list is not an ArrayList;
                    // an ArrayList is needed because putParcelableArrayList accepts only that
                    // type.
                    ArrayList<DidCountriesItem> didCountriesItem = (ArrayList<DidCountriesItem>) didCountriesResponse.getDidCountries();
                    // The request's own query, captured in the lambda, picks the branch, not the
                    // current text in the search box.
                    if (query.equals("")) {
                        searchFragmentContainer.setVisibility(View.GONE);
                        initCountryItems(didCountriesItem);
                    } else {
                        searchFragmentContainer.setVisibility(View.VISIBLE);
                        initLocationFragment(didCountriesItem);
                    }
                }, Throwable::printStackTrace);
    }

    @Override
    protected void onDestroy() {
        // Disposing here stops a late response from touching views after the activity is gone.
        if (countrySearchDisposable != null) {
            countrySearchDisposable.dispose();
        }
        super.onDestroy();
    }

    private void initLocationFragment(ArrayList response) {
        // Removing the old fragment first keeps a single result fragment in the container per
        // query.
        if (locationSearchFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(locationSearchFragment).commit();
        }
        locationSearchFragment = new LocationSearchFragment();

        Bundle bundle = new Bundle();
        // Passes the results and the LOCATION_SEE_ALL_COUNTRY mode to the fragment as its
        // arguments.
        bundle.putParcelableArrayList("locationItems", response);
        bundle.putInt("type", LocationSearchActivity.LOCATION_SEE_ALL_COUNTRY);
        locationSearchFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.search_fragment_container, locationSearchFragment).commit();
    }

    private void initCountryItems(ArrayList<DidCountriesItem> didCountriesItem){
//        recycler views
        RecyclerView locationRecyclerView = findViewById(R.id.local_number_list_recycler_view);
        // The layout manager and adapter are set again on every empty-query response, replacing
        // the previous list.
        locationRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        List<LocalNumberModel> localNumberModels = new ArrayList<>();

        for (int i = 0; i < didCountriesItem.size(); i++) {
            LocalNumberCard localNumberCard = new LocalNumberCard();
            localNumberCard.setLocationName(didCountriesItem.get(i).getName());
            localNumberCard.setCountryIsoCode(didCountriesItem.get(i).getIso2Code());
            // Only the name, ISO code and id are copied, so the other card fields keep their
            // defaults.
            localNumberCard.setLocationId(didCountriesItem.get(i).getId());

            // Each card is tagged TYPE_SEE_ALL_COUNTRIES for the adapter.
            localNumberModels.add(new LocalNumberModel(LocalSearchAdapter.TYPE_SEE_ALL_COUNTRIES, localNumberCard));
        }
        locationRecyclerView.setAdapter(new LocalSearchAdapter(localNumberModels, this));
    }

}
