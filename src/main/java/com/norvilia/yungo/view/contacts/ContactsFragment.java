/*
 * Reads the device phone book through a cursor loader, merges its rows into one ContactModel per
 * contact with numbers normalized to international form, and saves the list as JSON in shared
 * preferences for the two pages of a tabbed ViewPager. The normalized numbers are hashed, and they
 * are sent to the server only when the hash differs from the one saved after the last successful
 * sync. Server replies pick out the contacts stored under the yungo key. Permission handling goes
 * through ContactsFragmentPermissionsDispatcher, which calls back showContacts or the denied
 * handlers. The pager is built at once from data stored by earlier runs when it exists, and
 * otherwise after the first sync reply. The network callbacks read the contactModelList and view
 * fields, so both must be set before those callbacks run.
 */
package com.norvilia.yungo.view.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.norvilia.yungo.R;
import com.norvilia.yungo.data.Permissions;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.ContactModel;
import com.norvilia.yungo.model.remote_requests.ContactsSyncRequest;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.view.dialogs.AccountSuspendedAlert;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.kosalgeek.android.md5simply.MD5;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Columns read by onLoadFinished; CONTACT_ID lets adjacent phone rows of one contact be
     * merged, and NUMBER holds one phone number per row.
     */
    private String[] projection = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.CommonDataKinds.Phone.NUMBER};

    /**
     * Set in onCreate when either stored list from an earlier run exists; it decides whether the
     * pager is built immediately or only after the first sync reply.
     */
    private boolean contactsAvailable;
    /**
     * Root view kept from onViewCreated so that initContacts and the network callbacks, which run
     * later, can find the tabs and the pager.
     */
    private View view;
    /**
     * Normalized numbers that parsed successfully; this list is hashed and sent to the server, and
     * it is rebuilt on every load.
     */
    private List<String> phoneBook = new ArrayList<>();
    /**
     * Holds one entry per contact from the latest load; the sync and buddy callbacks match server
     * numbers against it.
     */
    private List<ContactModel> contactModelList = new ArrayList<>();
    /**
     * Default region for parsing numbers written without a leading plus; it falls back to US when
     * no preference is stored.
     */
    private String countryCode;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When Permissions.getContactPermission returns true, the dispatcher check runs at once;
        // otherwise an explanation dialog appears first, and the request is made only when OK is
        // pressed.
        if (Permissions.getContactPermission(getContext())) {
            ContactsFragmentPermissionsDispatcher.showContactsWithPermissionCheck(ContactsFragment.this);
        } else {
            new AlertDialog.Builder(getContext())
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.contact_permission_description))
                    .setPositiveButton(getResources().getString(R.string.ok),
                            (dialog, which) -> ContactsFragmentPermissionsDispatcher.showContactsWithPermissionCheck(ContactsFragment.this)).show();
        }

        // Uppercased to match the two-letter region codes that PhoneNumberUtil.parse takes.
        countryCode = getActivity().getSharedPreferences("country_code", Context.MODE_PRIVATE)
                .getString("code", "US").toUpperCase();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("contactModel", Context.MODE_PRIVATE);

        // Either the full list or the yungo list from an earlier load is enough to show the pager
        // before this load finishes.
        if(sharedPreferences.getString("contacts-yungo", null) != null || sharedPreferences.getString("contacts", null) != null) {
            contactsAvailable = true;
        } else {
            contactsAvailable = false;

        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;

        // Without permission nothing is built here; the pager then comes from the denied or
        // never-ask handlers or from a sync callback.
        if (Permissions.getContactPermission(getContext())) {
            loadContacts();
        }

        SearchView contactSearch = view.findViewById(R.id.contact_search);

        contactSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView; filtering happens on every
                // text change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Bus for changing search in ViewPager for YungoContacts and AllContacts
                EventBus.getDefault().post(new ContactFilterEventBus(newText));
                return false;
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ContactsFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Called by the dispatcher once READ_CONTACTS is granted; loader id 0 is the one
     * customerBuddies later destroys.
     */
    void showContacts() {
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Builds the pager only when stored data exists; on a first run with nothing stored, the pager
     * waits for the sync reply.
     */
    void loadContacts() {

        if (contactsAvailable) {
            initContacts();
        }


    }

    private void initContacts() {
        TabLayout tabLayout = view.findViewById(R.id.sliding_tabs);
        ViewPager fragmentViewPager = view.findViewById(R.id.fragment_view_pager);
        tabLayout.setupWithViewPager(fragmentViewPager);
        fragmentViewPager.setAdapter(new ContactsPagerAdapter(getChildFragmentManager(), getContext()));

        // The tabs are linked again after the adapter is set, so the tab titles are read from
        // ContactsPagerAdapter.
        tabLayout.setupWithViewPager(fragmentViewPager);
    }

    /**
     * Permission was refused, but the pager still opens with whatever lists earlier runs stored.
     */
    void showDeniedForContacts() {
        initContacts();
        Toast.makeText(getContext(), R.string.permission_phone_state_denied, Toast.LENGTH_SHORT).show();
    }

    void showNeverAskForContacts() {
        initContacts();
    }

    // Returns the CursorLoader object
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {
        return getContactCursor(getActivity());
    }

    /**
     * Called when loader is finished
     * Put data to ContactModel from phone contacts list
     * and store it for YungoContactsFragment and AllContactsFragment to show in ViewPager
     */

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {

        // Fresh lists on each delivery, so rows from an earlier load are not added twice.
        contactModelList = new ArrayList<>();
        phoneBook = new ArrayList<>();

        // The body may advance both the cursor and i past later rows of the same contact, so each
        // contact yields one model.
        for (int i = 0; i < cursor.getCount(); i++) {

            cursor.moveToPosition(i);
            int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String uri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

            List<String> mobileNumbers = new ArrayList<>();

            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // countryCode here is still the region String field, because the int local of the
                // same name is declared on the next line. Example: "020 7946 0000" with region GB
                // gives country code 44 and national number 2079460000, stored as "+442079460000".
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, countryCode);

                int countryCode = phoneNumber.getCountryCode();
                String nationalNumberParse = phoneUtil.getNationalSignificantNumber(phoneNumber);

                number = String.valueOf(countryCode) + String.valueOf(nationalNumberParse);

                mobileNumbers.add("+" + number);
            } catch (NumberParseException e) {
                e.printStackTrace();
                // An unparseable number is kept raw in the contact model, but it fails again below
                // and so never reaches phoneBook.
                mobileNumbers.add(number);
            }

            // Rows are sorted by display name only, so only rows of one contact that sit next to
            // each other are merged.
            if (cursor.getPosition() + 1 != cursor.getCount()) {

                cursor.moveToNext();
                int nextNumberId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String nextNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // Trace for ids [5,5,5,7]: at i=0 rows 1 and 2 are added, and i ends at 2 with the
                // cursor on row 3, whose id differs. The for loop then moves i to 3 and treats id
                // 7 as a new contact.
                while (contactId == nextNumberId) {

                    try {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(nextNumber, countryCode);

                        int countryCode = phoneNumber.getCountryCode();
                        String nationalNumberParse = phoneUtil.getNationalSignificantNumber(phoneNumber);

                        nextNumber = String.valueOf(countryCode) + String.valueOf(nationalNumberParse);

                        mobileNumbers.add("+" + nextNumber);
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                        mobileNumbers.add(nextNumber);
                    }


                    if (cursor.getPosition() + 1 == cursor.getCount()) {
                        // The last row belongs to this contact, mark it as consumed
                        i++;
                        break;

                    } else {
                        i++;
                        cursor.moveToNext();
                    }

                    // Rereads the row after the move; a different id ends the loop with i on the
                    // last row consumed.
                    nextNumberId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    nextNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                }
            }


            // Get all phone number and put it to ContactModel
            ContactModel contactModel = new ContactModel();
            contactModel.setId(contactId);
            contactModel.setName(name);
            contactModel.setUri(uri);
            contactModel.setMobileNumbers(mobileNumbers);

            // Numbers are parsed a second time to build the list sent to the server; raw strings
            // that failed earlier are dropped here.
            for (int k = 0; k < mobileNumbers.size(); k++) {
                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(mobileNumbers.get(k), countryCode);

                    int countryCode = phoneNumber.getCountryCode();
                    String nationalNumberParse = phoneUtil.getNationalSignificantNumber(phoneNumber);

                    String nationalNumberTmp = String.valueOf(countryCode) + String.valueOf(nationalNumberParse);

                    phoneBook.add("+" + nationalNumberTmp);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            }

            contactModelList.add(contactModel);
        }

        // Check MD5 of list of phone numbers
        String phoneBookMD5 = MD5.encrypt(phoneBook.toString());

        SharedPreferences md5Preferences = getActivity().getSharedPreferences("md5", Context.MODE_PRIVATE);
        String phoneBookKey = md5Preferences.getString("md5-key", "");

        if (!phoneBookMD5.equals(phoneBookKey)) {

            // The hash is saved once the sync succeeds, so a failed sync is repeated on the next load.
            contactsSync(phoneBook, md5Preferences.edit().putString("md5-key", phoneBookMD5));
        }

        // Runs on every load, whether or not a sync started, so the yungo list also follows
        // changes on the server. The two requests have no ordering between their callbacks, and
        // each rewrites the yungo keys.
        customerBuddies();

        SharedPreferences.Editor editor = getActivity().getSharedPreferences("contactModel", Context.MODE_PRIVATE).edit();

        // The full list is saved here, while the network replies match against contactModelList in
        // memory rather than against this key.
        editor.putString("contacts", new Gson().toJson(contactModelList));
        editor.apply();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    // Return cursor for LoaderManager
    private Loader<Cursor> getContactCursor(Context context) {

        // The Phone table gives one row per number, so a contact with several numbers spans
        // several rows; with no selection, every number is returned.
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        String order = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";

        return new CursorLoader(context, uri, projection, null, null, order);
    }

    // Load contacts which has yungo in phone from server
    private void contactsSync(List<String> phoneNumbers, SharedPreferences.Editor editorPhoneBook) {

        // On success the pending hash is committed. Then a contact is kept when any of its numbers
        // equals a returned buddy string exactly, so both sides must use the same "+" form.
        ContactsSyncRequest contact_sync = new ContactsSyncRequest();
        contact_sync.setPhoneBook(phoneNumbers);

        YungoApi.Provider.getApi().contactsSync(EAuth.AUTHORIZE.get(), contact_sync)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    // commit writes synchronously, so the hash is saved before the lists are
                    // rewritten.
                    editorPhoneBook.commit();

                    List<ContactModel> yungoContactsList = new ArrayList<>();

                    for (int i = 0; i < contactModelList.size(); i++) {
                        for (int j = 0; j < response.getBuddies().size(); j++) {
                            if (contactModelList.get(i).getMobileNumbers().contains(response.getBuddies().get(j))) {
                                // A contact with several matching numbers is added only once.
                                if (!yungoContactsList.contains(contactModelList.get(i))) {
                                    yungoContactsList.add(contactModelList.get(i));
                                }
                            }

                        }
                    }

                    SharedPreferences preferences = getActivity().getSharedPreferences("contactModel", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("contacts-yungo", new Gson().toJson(yungoContactsList));
                    // Stored as the list's toString form, which customerBuddies hashes to detect
                    // changes.
                    editor.putString("numbers-yungo", response.getBuddies().toString());
                    editor.apply();

                    // When nothing was stored at onCreate, loadContacts skipped the pager, so it
                    // is built here now that data exists.
                    if (!contactsAvailable) {
                        TabLayout tabLayout = view.findViewById(R.id.sliding_tabs);
                        ViewPager fragmentViewPager = view.findViewById(R.id.fragment_view_pager);
                        tabLayout.setupWithViewPager(fragmentViewPager);
                        fragmentViewPager.setAdapter(new ContactsPagerAdapter(getChildFragmentManager(), getContext()));

                        tabLayout.setupWithViewPager(fragmentViewPager);
                    }

                }, throwable -> {
                    // On failure the pager is built anyway from whatever is stored.
                    // IllegalStateException is caught because getChildFragmentManager throws it
                    // when the fragment is no longer attached when the reply arrives.
                    try {
                        TabLayout tabLayout = view.findViewById(R.id.sliding_tabs);
                        ViewPager fragmentViewPager = view.findViewById(R.id.fragment_view_pager);
                        tabLayout.setupWithViewPager(fragmentViewPager);
                        fragmentViewPager.setAdapter(new ContactsPagerAdapter(getChildFragmentManager(), getContext()));

                        tabLayout.setupWithViewPager(fragmentViewPager);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    throwable.printStackTrace();
                });
    }


    //get yungo contacts
    private void customerBuddies() {
        // Fetches the current buddy numbers and rewrites the yungo list only when they differ from
        // the stored ones.
        YungoApi.Provider.getApi().getCustomerBuddies(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    SharedPreferences preferences = getActivity().getSharedPreferences("contactModel", Context.MODE_PRIVATE);

                    String storedBuddies = preferences.getString("numbers-yungo", "");
                    // Both hashes are taken over the list's toString form, which matches what this
                    // method and contactsSync store under numbers-yungo.
                    String serverBuddiesMd5 = MD5.encrypt(response.getBuddies().toString());
                    String storedBuddiesMd5 = MD5.encrypt(storedBuddies);

                    List<ContactModel> yungoContactsList = new ArrayList<>();

                    for (int i = 0; i < contactModelList.size(); i++) {
                        for (int j = 0; j < response.getBuddies().size(); j++) {
                            if (contactModelList.get(i).getMobileNumbers().contains(response.getBuddies().get(j))) {
                                if (!yungoContactsList.contains(contactModelList.get(i))) {
                                    yungoContactsList.add(contactModelList.get(i));
                                }
                            }
                        }
                    }

                    // Writes only on change; otherwise the freshly computed list is discarded.
                    if (!serverBuddiesMd5.equals(storedBuddiesMd5)) {
                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString("contacts-yungo", new Gson().toJson(yungoContactsList));
                        editor.putString("numbers-yungo", response.getBuddies().toString());
                        editor.apply();
                    }

                    // Destroying loader 0 stops further deliveries to onLoadFinished, so later
                    // contact changes do not repeat parsing and syncing until showContacts
                    // initializes the loader again.
                    getLoaderManager().destroyLoader(0);

                }, throwable -> {

                    // Only an error whose message contains "423" shows the suspended-account
                    // dialog; all errors are logged.
                    if (throwable.getMessage() != null && throwable.getMessage().contains("423")) {
                        new AccountSuspendedAlert().showDialog(getContext());
                    }

                    throwable.printStackTrace();
                });
    }

}
