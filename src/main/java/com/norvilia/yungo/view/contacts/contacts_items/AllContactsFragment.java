/*
 * Shows a scrollable list of contacts restored from a JSON list saved in shared preferences under
 * the "contacts" key, and narrows it whenever a ContactFilterEventBus event arrives. onCreate
 * fills contactModelList, onViewCreated binds it to the RecyclerView through a
 * ContactLoaderAdapter, and onEvent swaps in a new adapter over either the full list or a
 * filtered, reordered copy. Events arrive only between onStart, which registers with the default
 * EventBus and checks the contacts permission, and onStop, which unregisters.
 */
package com.norvilia.yungo.view.contacts.contacts_items;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.R;
import com.norvilia.yungo.data.Permissions;
import com.norvilia.yungo.model.ContactModel;
import com.norvilia.yungo.view.contacts.ContactFilterEventBus;
import com.norvilia.yungo.view.contacts.ContactLoaderAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.webrtc.ContextUtils;

import static android.content.Context.MODE_PRIVATE;

/**
 * Fragment for all contacts (Yungo + contacts on phone)
 */
public class AllContactsFragment extends Fragment {

    private RecyclerView mContactsList; //Contacts list
    private ContactLoaderAdapter mCursorAdapter; //Contact adapter
    /**
     * Starts empty so the adapter and the filter still work when nothing was saved; onCreate
     * replaces it with the restored list.
     */
    private List<ContactModel> contactModelList = new ArrayList<>(); //Contact list
    /**
     * Set in onStart when the permission is missing, and nothing here resets it, so a later start
     * with the permission granted takes the else-if branch.
     */
    private boolean noContactPermission = false; //No contacts permissions granted

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Saved phone contact list
        SharedPreferences prefs = getActivity().getSharedPreferences("contactModel", MODE_PRIVATE);
        // The null default marks "nothing saved", which keeps the empty list from the field
        // initializer.
        String restoredText = prefs.getString("contacts", null);
        if(restoredText != null) {
            Gson gson = new Gson();
            // The anonymous TypeToken carries the generic List<ContactModel> type, so Gson builds
            // ContactModel items rather than untyped maps.
            contactModelList = gson.fromJson(restoredText,  new TypeToken<List<ContactModel>>(){}.getType());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_contacts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list must be set up here before any event arrives, because onEvent calls setAdapter
        // on it.
        mContactsList = getView().findViewById(R.id.recycler_view);
        mContactsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        //Make adapter from combined contact list
        mCursorAdapter = new ContactLoaderAdapter(contactModelList, getContext());
        mContactsList.setAdapter(mCursorAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so filter events reach this fragment only while it is
        // started.
        EventBus.getDefault().register(this);

        //Check contacts permission
        if (!Permissions.getContactPermission(getContext())) {
            noContactPermission = true;
            TextView textView = getView().findViewById(R.id.no_contact_permission);
            textView.setVisibility(View.VISIBLE);
            textView.setOnClickListener(view -> {
                //Open the application settings screen
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI with the application's package name makes the details screen
                // open for this app.
                Uri uri = Uri.fromParts("package", ContextUtils.getApplicationContext().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            });
        }
        else if (noContactPermission) {
            TextView textView = getView().findViewById(R.id.no_contact_permission);
            textView.setText(getResources().getString(R.string.no_contact_permission_granted));
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    //Filter contacts by search input text
    @Subscribe
    public void onEvent(ContactFilterEventBus filterEventBus) {
        List<ContactModel> filterList = new ArrayList<>();
        List<ContactModel> filterListTmp = new ArrayList<>();

        // An empty search text goes to the else branch and shows the whole list again.
        if (!filterEventBus.getSearchText().equals("")) {
            //Filter contact list from search input
            for (int i = 0; i < contactModelList.size(); i++) {
                String lowerCaseName = contactModelList.get(i).getName().toLowerCase();
                if (lowerCaseName.contains(filterEventBus.getSearchText().toLowerCase())) {
                    filterList.add(contactModelList.get(i));
                }
            }
            //Secondary sorting inside the filtered contact list
            String filterText = filterEventBus.getSearchText().toLowerCase();
            // Every name here already contains filterText, so it is at least as long and the
            // substring cannot run past its end; e.g. for "an" over Dan, Anna and Ian, only Anna
            // starts with it.
            for (int i = 0; i < filterList.size(); i++) {
                String name = filterList.get(i).getName().toLowerCase();
                name = name.substring(0, filterText.length());
                if (name.equals(filterText)) {
                    filterListTmp.add(filterList.get(i));
                }
            }
            // Taking the prefix matches out and appending the rest puts them first while each
            // group keeps its order: Anna, Dan, Ian.
            filterList.removeAll(filterListTmp);
            filterListTmp.addAll(filterList);
            // A fresh adapter is built for each event; contactModelList itself is never changed,
            // so clearing the search restores it.
            mCursorAdapter = new ContactLoaderAdapter(filterListTmp, getContext());
            mContactsList.setAdapter(mCursorAdapter);
        }
        else {
            mCursorAdapter = new ContactLoaderAdapter(contactModelList, getContext());
            mContactsList.setAdapter(mCursorAdapter);
        }
    }
}
