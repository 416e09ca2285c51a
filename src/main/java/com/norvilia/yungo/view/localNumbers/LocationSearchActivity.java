/*
 * Lets the user pick a country, region or city, chosen by the "type" extra, and hands the pick
 * back as the activity result. Each text change in the SearchView calls one of three search
 * methods, which query the API on an io thread with the stored ids and the text. On the main
 * thread each reply replaces the shown LocationSearchFragment with a fresh one built from it. The
 * three searches share one Disposable, so starting a search cancels the request still pending.
 */
package com.norvilia.yungo.view.localNumbers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.norvilia.yungo.R;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.utils.EAuth;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class LocationSearchActivity extends AppCompatActivity {

    public static final int LOCATION_COUNTRY = 0;
    public static final int LOCATION_REGION = 1;
    public static final int LOCATION_CITY = 2;
    public static final int LOCATION_SEE_ALL_COUNTRY = 3;

    private int type;
    private LocationSearchFragment locationSearchFragment;
    private String countryId, regionId;
    private Disposable searchDisposable;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_country_search);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());
        SearchView locationSearch = findViewById(R.id.location_search);
        // A missing extra means a country search; any other value than LOCATION_COUNTRY or
        // LOCATION_REGION, LOCATION_SEE_ALL_COUNTRY included, takes the city branch and needs both
        // countryId and regionId extras.
        type = getIntent().getIntExtra("type", LOCATION_COUNTRY);
        if (type == LOCATION_COUNTRY) {
            toolbar.setTitle(getResources().getString(R.string.filter_by_country));
            locationSearch.setQueryHint(getResources().getString(R.string.find_country));

            // An empty query fills the list before the user types anything.
            countrySearch("");
        } else if (type == LOCATION_REGION) {
            toolbar.setTitle(getResources().getString(R.string.filter_by_region));
            locationSearch.setQueryHint(getResources().getString(R.string.find_region));
            // Kept in a field because every later region search from onQueryTextChange reuses it.
            countryId = getIntent().getStringExtra("countryId");
            regionSearch(countryId, "");
        } else  {
            toolbar.setTitle(getResources().getString(R.string.filter_by_city));
            locationSearch.setQueryHint(getResources().getString(R.string.find_city));
            countryId = getIntent().getStringExtra("countryId");
            regionId = getIntent().getStringExtra("regionId");
            citySearch(countryId, regionId, "");
        }
        locationSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus from the search field; the list already follows each
                // text change.
                locationSearch.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A request goes out on every text change, and only the latest reply rebuilds the list.
                if (type == LOCATION_COUNTRY)
                    countrySearch(newText);
                else if (type == LOCATION_REGION)
                    regionSearch(countryId, newText);
                else
                    citySearch(countryId, regionId, newText);
                return false;
            }
        });
    }

    private void countrySearch(String query) {
        // Cancelling the previous request keeps a slow reply for older text from arriving later
        // and overwriting the list for newer text.
        if (searchDisposable != null) searchDisposable.dispose();
        searchDisposable = YungoApi.Provider.getApi().getDidCountries(
                EAuth.AUTHORIZE.get(), query
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        didCountriesResponse -> {
                            // The raw cast passes the reply items on unchecked; they must be
                            // Parcelable for the bundle in initLocationFragment. Errors are only
                            // printed, leaving the last list on screen.
                            initLocationFragment((ArrayList) didCountriesResponse.getDidCountries(), LOCATION_COUNTRY);
                        }
                        , Throwable::printStackTrace
                );
    }

    private void regionSearch(String countryId, String query) {
        if (searchDisposable != null) searchDisposable.dispose();
        searchDisposable = YungoApi.Provider.getApi().getDidRegions(
                EAuth.AUTHORIZE.get(),countryId, query
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        didRegionsResponse -> {
                            initLocationFragment((ArrayList) didRegionsResponse.getDidRegions(), LOCATION_REGION);
                        }
                        , Throwable::printStackTrace
                );
    }

    private void citySearch(String countryId, String regionId, String query) {
        if (searchDisposable != null) searchDisposable.dispose();
        searchDisposable = YungoApi.Provider.getApi().getDidCities(
                EAuth.AUTHORIZE.get(), countryId, regionId, query
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        didCitiesResponse -> {
                            initLocationFragment((ArrayList) didCitiesResponse.getCities(), LOCATION_CITY);
                        }
                        , Throwable::printStackTrace
                );
    }

    /**
     * Each reply builds a whole new fragment rather than updating an adapter: the old one is
     * removed, and the new one gets the items and the type as arguments and is added to
     * search_fragment_container.
     */
    private void initLocationFragment(ArrayList locationItems, int type) {
        if (locationSearchFragment != null)
            getSupportFragmentManager().beginTransaction().remove(locationSearchFragment).commit();
        locationSearchFragment = new LocationSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("locationItems", locationItems);
        bundle.putInt("type", type);
        locationSearchFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.search_fragment_container, locationSearchFragment).commit();
    }
}
