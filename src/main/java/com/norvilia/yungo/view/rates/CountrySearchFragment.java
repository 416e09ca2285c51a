/*
 * Builds a searchable country list from a country array passed in the fragment arguments. Each
 * country becomes a country-type row for RatesPlanAdapter, carrying its name, ISO2 code and the
 * "type" argument. The arguments are read in onCreateView, and the rows are built in
 * onViewCreated.
 */
package com.norvilia.yungo.view.rates;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.R;
import com.norvilia.yungo.model.remote_responses.CountriesItem;

import java.util.ArrayList;
import java.util.List;

public class CountrySearchFragment extends Fragment {

    private ArrayList<CountriesItem> countries = new ArrayList<>();
    private int type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments to be set; getInt returns 0 when "type" is absent.
        countries = getArguments().getParcelableArrayList("countries");
        type = getArguments().getInt("type");

        View view = inflater.inflate(R.layout.fragment_country_search, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list view is found through the activity's view hierarchy, not through the fragment's
        // view.
        RecyclerView recyclerView = getActivity().findViewById(R.id.country_search_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        List<RatesPlanModel> searchCountriesList = new ArrayList<>();

        // One row per country, kept in the order of the arguments.
        for (int i = 0; i < countries.size(); i++) {
            RatesPlanCard ratesPlanCard = new RatesPlanCard();
            ratesPlanCard.setCountrySearchItem(countries.get(i).getName());
            ratesPlanCard.setCountrySearchIsoCode(countries.get(i).getIso2Code());
            // Each row carries the same type, so every country opened from this list uses one
            // mode.
            ratesPlanCard.setCountrySearchType(type);
            searchCountriesList.add(new RatesPlanModel(RatesPlanAdapter.TYPE_COUNTRY_ID, ratesPlanCard));
        }

        RatesPlanAdapter mAdapter = new RatesPlanAdapter(searchCountriesList, getContext());
        recyclerView.setAdapter(mAdapter);
    }
}
