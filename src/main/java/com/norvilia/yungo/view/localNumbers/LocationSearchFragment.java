/*
 * Shows one page of location search results handed over by LocationSearchActivity. onCreateView
 * reads the "type" and "locationItems" arguments into the list for that type. onViewCreated turns
 * each item into a LocalNumberCard wrapped in a LocalNumberModel and gives the rows to a new
 * LocalSearchAdapter. The fragment's type picks the row type, and so whether a tap returns a
 * result or opens another screen.
 */
package com.norvilia.yungo.view.localNumbers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.R;
import com.norvilia.yungo.model.remote_responses.CitiesItem;
import com.norvilia.yungo.model.remote_responses.DidCountriesItem;
import com.norvilia.yungo.model.remote_responses.DidRegionsItem;

import java.util.ArrayList;
import java.util.List;

public class LocationSearchFragment extends Fragment {
    /**
     * Only the list for the current type is replaced from the arguments; the other two stay empty.
     */
    private ArrayList<DidCountriesItem> didCountries = new ArrayList<>();
    private ArrayList<DidRegionsItem> didRegions = new ArrayList<>();
    private ArrayList<CitiesItem> didCities = new ArrayList<>();

    private int type = LocationSearchActivity.LOCATION_COUNTRY;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments must be set before the fragment is shown, as initLocationFragment does; any
        // type not listed here is read as a city list.
        type = getArguments().getInt("type");
        if (type == LocationSearchActivity.LOCATION_COUNTRY || type == LocationSearchActivity.LOCATION_SEE_ALL_COUNTRY)
            didCountries = getArguments().getParcelableArrayList("locationItems");
        else if (type == LocationSearchActivity.LOCATION_REGION)
            didRegions = getArguments().getParcelableArrayList("locationItems");
        else
            didCities = getArguments().getParcelableArrayList("locationItems");
        return inflater.inflate(R.layout.fragment_country_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The RecyclerView is looked up among the activity's views, not in the view just inflated.
        RecyclerView recyclerView = getActivity().findViewById(R.id.country_search_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        List<LocalNumberModel> localNumberModels = new ArrayList<>();
        if (type == LocationSearchActivity.LOCATION_COUNTRY || type == LocationSearchActivity.LOCATION_SEE_ALL_COUNTRY) {
            for (int i = 0; i < didCountries.size(); i++) {
                LocalNumberCard localNumberCard = new LocalNumberCard();
                localNumberCard.setLocationName(didCountries.get(i).getName());
                localNumberCard.setCountryIsoCode(didCountries.get(i).getIso2Code());
                localNumberCard.setLocationId(didCountries.get(i).getId());
                // Set to LOCATION_COUNTRY for see-all lists as well; the adapter returns this
                // value as the "type" result extra.
                localNumberCard.setLocationType(LocationSearchActivity.LOCATION_COUNTRY);
                // Plain country lists get rows that return the pick to LocationSearchActivity;
                // see-all lists get rows that open LocalNumberSuggestedActivity.
                if (type == LocationSearchActivity.LOCATION_COUNTRY)
                    localNumberModels.add(new LocalNumberModel(LocalSearchAdapter.TYPE_LOCATION_ROW, localNumberCard));
                else
                    localNumberModels.add(new LocalNumberModel(LocalSearchAdapter.TYPE_SEE_ALL_LOCATION_ROW, localNumberCard));
            }
        }
        else if (type == LocationSearchActivity.LOCATION_REGION) {
            for (int i = 0; i < didRegions.size(); i++) {
                LocalNumberCard localNumberCard = new LocalNumberCard();
                localNumberCard.setLocationName(didRegions.get(i).getName());
                // Regions and cities get only a name, an id and a level, and no ISO code.
                localNumberCard.setLocationId(didRegions.get(i).getId());
                localNumberCard.setLocationType(LocationSearchActivity.LOCATION_REGION);
                localNumberModels.add(new LocalNumberModel(LocalSearchAdapter.TYPE_LOCATION_ROW, localNumberCard));
            }
        }
        else {
            for (int i = 0; i < didCities.size(); i++) {
                LocalNumberCard localNumberCard = new LocalNumberCard();
                localNumberCard.setLocationName(didCities.get(i).getName());
                localNumberCard.setLocationId(didCities.get(i).getId());
                localNumberCard.setLocationType(LocationSearchActivity.LOCATION_CITY);
                localNumberModels.add(new LocalNumberModel(LocalSearchAdapter.TYPE_LOCATION_ROW, localNumberCard));
            }
        }
        // getContext() here is the hosting LocationSearchActivity, which the adapter's location
        // rows cast to when tapped.
        LocalSearchAdapter adapter = new LocalSearchAdapter(localNumberModels, getContext());
        recyclerView.setAdapter(adapter);
    }
}
