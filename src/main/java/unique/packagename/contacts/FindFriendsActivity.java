/*
 * A screen for searching users by a typed phrase and opening the result the user taps. Pressing
 * the search button or the keyboard's search action calls doSearch, which enforces a minimum
 * length, clears old results and hands the phrase to UserSearch. Results come back through the
 * IUserSearch callback and are posted through mHandler before any view or adapter is touched.
 * Tapping a result looks up a local contact by the user's phone number and opens
 * ContactInfoActivity for that contact, or for the found user when there is no match.
 */
package unique.packagename.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.search.FoundUser;
import unique.packagename.features.search.IUserSearch;
import unique.packagename.features.search.SearchListAdapter;
import unique.packagename.features.search.UserSearch;

public class FindFriendsActivity extends VippieActionBarActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread
     * whatever thread the searcher calls back on.
     */
    private Handler mHandler = new Handler();

    private TextView mSearchBtn;
    private EditText mSearchEditText;

    private ListView mSearchList;
    private SearchListAdapter mSearchListAdapter;

    private UserSearch mSearcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_friends);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mSearchListAdapter = new SearchListAdapter(this,
                SearchListAdapter.TYPE_VIPPIE_ID);
        mSearchList = (ListView) findViewById(R.id.search_results_list);
        mSearchList.setAdapter(mSearchListAdapter);
        mSearchList.setOnItemClickListener(this);
        mSearchBtn = (TextView) findViewById(R.id.add_contact_search_button);
        mSearchBtn.setOnClickListener(this);
        mSearcher = new UserSearch(getSearcherCallback());

        mSearchEditText = (EditText) findViewById(R.id.search);
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed; returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    handled = true;
                }
                return handled;
            }
        });

    }

    @Override
    public String getName() {
        return getString(R.string.find_friends);
    }

    // Callbacks for user search results
    private IUserSearch getSearcherCallback() {
        // Each result callback replaces the list with the list it receives, so whichever callback
        // arrives last decides what is shown.
        return new IUserSearch() {

            public void onEmail(ArrayList<FoundUser> foundUserList) {
                Log.d("FindFriendsActivity onEmail()");
                showUserList(foundUserList);
            }

            public void onNumber(ArrayList<FoundUser> foundUserList) {
                Log.d("FindFriendsActivity onNumber()");
                showUserList(foundUserList);
            }

            public void onVippieId(ArrayList<FoundUser> foundUserList) {
                Log.d("FindFriendsActivity onVippieId()");
                showUserList(foundUserList);
            }

            public void onAllQueryUsersFound(
                    ArrayList<FoundUser> foundUserList) {
                Log.d("FindFriendsActivity onAllQueryUsersFound()");
                showUserList(foundUserList);
            }

            public void onError() {
                Log.d("FindFriendsActivity onError()");
            }

            public void onFoundUserAdd(FoundUser foundUser) {
                Log.d("FindFriendsActivity onFoundUserAdd()");
            }

            public void onUpdateView() {
                Log.d("FindFriendsActivity onUpdateView()");

                // Posted to the main thread because the adapter backs a visible ListView.
                mHandler.post(new Runnable() {

                    @Override
                        public void run() {
                        mSearchListAdapter.notifyDataSetChanged();
                    }
                });
            }

            public void onStart() {
                Log.d("FindFriendsActivity onStart()");
            }

            public void onEnd() {
                Log.d("FindFriendsActivity onEnd()");
            }
        };
    }

    private void doSearch() {
        String searchedPhrase = mSearchEditText.getText().toString()
                .toLowerCase();
        // The phrase is lowercased before the length check. For example, "ab" gets the
        // minimum-length toast, while "abc" is searched.
        if (!TextUtils.isEmpty(searchedPhrase) && searchedPhrase.length() >= 3) {
            hideKeyboard();
            // Old entries are cleared first so they do not stay visible while the new search runs.
            mSearchListAdapter.clearAdapter();
            mSearcher.search(searchedPhrase);
        } else {
            Toast.makeText(this, R.string.add_min_char, Toast.LENGTH_LONG)
                    .show();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        final FoundUser selectedFriendUser = (FoundUser) mSearchListAdapter
                .getItem(position);
        final Contact selectedFriendContact = ContactsDAOProvider.getProvider()
                .fetchByPhoneNumber(selectedFriendUser.getPhoneNumber(), false);

        // Set to -1 when there is no local contact; the check below also treats an id of 0 as no
        // match.
        long contactId;
        if (selectedFriendContact != null) {
            contactId = selectedFriendContact.getId();
        } else {
            contactId = -1;
        }

        Intent intent;
        if (contactId > 0) {
            intent = ContactInfoActivity.newInstance(this,
                    selectedFriendContact);
        } else {
            intent = ContactInfoActivity.newInstance(this, selectedFriendUser);
        }
        startActivity(intent);
    }

    private void showUserList(final ArrayList<FoundUser> foundUserList) {
        // Wrapped in a post because the searcher callbacks may arrive off the main thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.d("FindFriendsActivity showUserList() found list size: "
                        + foundUserList.size());
                // An empty result only hides the list. A non-empty result also hides the search
                // button, and nothing in this class shows the button again, so later searches rely
                // on the keyboard action.
                if (foundUserList.size() < 1) {
                    mSearchList.setVisibility(View.GONE);
                } else {
                    mSearchBtn.setVisibility(View.GONE);
                    mSearchList.setVisibility(View.VISIBLE);
                    mSearchListAdapter.setEntries(foundUserList);
                    mSearchListAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * Only the search button is dispatched here.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.add_contact_search_button: {
            doSearch();

            break;
        }
        }
    }
}
