/*
 * Shows a contact search screen with a text box, a search button and a result list. Both the
 * button and the keyboard's search action call performSearch. performSearch checks the query,
 * clears the list and asks UserSearch to run it. UserSearch reports back through the IUserSearch
 * callback built here, whose list callbacks and onUpdateView post their UI work through mHandler.
 * Tapping a result opens ContactInfoActivity, either for the matching local contact or for the
 * found user.
 */
package unique.packagename.features.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;

/**
 * Fragment which allows to search for contacts
 */
public class SearchContactFragment extends VippieFragment
{
    /**
     * Created in onCreateView with the callback from getSearcherCallback, which is where its
     * results come back.
     */
    private UserSearch     mSearcher;
    private ListView       mSearchList;
    private EditText       mSearchText;
    private TextView       mSearchBtn;

    private SearchListAdapter mSearchListAdapter;
    /**
     * A no-argument Handler is bound to the looper of the thread that creates the fragment; the
     * callbacks post list updates through it so they run on that thread instead of the caller's.
     */
    private Handler mHandler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.search_contact_fragment, container, false);

        mSearchText = (EditText) view.findViewById(R.id.add_contact_search_box);
        mSearchText.setOnEditorActionListener(getEditorActionListener());

        mSearchListAdapter = new SearchListAdapter(getActivity(), SearchListAdapter.TYPE_VIPPIE_ID);

        mSearchList = (ListView) view.findViewById(R.id.search_results_list);
        mSearchList.setAdapter(mSearchListAdapter);
        mSearchList.setOnItemClickListener(getListItemClickListener());

        mSearchBtn = (TextView) view.findViewById(R.id.add_contact_search_button);
        mSearchBtn.setOnClickListener(getSearchButtonListener());

        // The callback writes into mSearchListAdapter and mSearchList, so both are set up above
        // before the searcher exists.
        mSearcher = new UserSearch(getSearcherCallback());

        return view;
    }

    @Override
    public String getName(Context context)
    {
        return getString(R.string.add_contact_search_tab);
    }

    private View.OnClickListener getSearchButtonListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                performSearch();
            }
        };
    }

    private TextView.OnEditorActionListener getEditorActionListener()
    {
        return new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;

                // Only the keyboard's search action starts a search; returning false for any other
                // action leaves it unconsumed so the default handling still applies.
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        };
    }

    private AdapterView.OnItemClickListener getListItemClickListener()
    {
        return new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The found user's phone number decides whether an existing local contact is
                // opened.
                FoundUser user = (FoundUser) mSearchListAdapter.getItem(position);
                Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(user.getPhoneNumber(), false);
                // A missing contact becomes -1, so the check below opens the found user whenever
                // no contact with a positive id matches.
                long contactId = contact != null ? contact.getId() : -1;

                Intent intent;
                if (contactId > 0)
                {
                    intent = ContactInfoActivity.newInstance(getActivity(), contact);
                } else
                {
                    intent = ContactInfoActivity.newInstance(getActivity(), user);
                }
                getActivity().startActivity(intent);
            }
        };
    }

    private IUserSearch getSearcherCallback()
    {
        return new IUserSearch()
        {
            // The four list callbacks all route to showUserList, so the screen does not tell
            // e-mail, number and id results apart.
            @Override
            public void onEmail(ArrayList<FoundUser> foundUserList)
            {
                Log.d("SearchContactFragment onEmail()");
                showUserList(foundUserList);
            }

            @Override
            public void onNumber(ArrayList<FoundUser> foundUserList)
            {
                Log.d("SearchContactFragment onNumber()");
                showUserList(foundUserList);
            }

            @Override
            public void onVippieId(ArrayList<FoundUser> foundUserList)
            {
                Log.d("SearchContactFragment onVippieId()");
                showUserList(foundUserList);
            }

            @Override
            public void onAllQueryUsersFound(ArrayList<FoundUser> foundUserList)
            {
                Log.d("SearchContactFragment onAllQueryUsersFound()");
                showUserList(foundUserList);
            }

            // onFoundUserAdd, onError, onStart and onEnd only log; the visible changes come from
            // the list callbacks and onUpdateView.
            @Override
            public void onFoundUserAdd(FoundUser user)
            {
                Log.d("SearchContactFragment onFoundUserAdd()");
            }

            @Override
            public void onError()
            {
                Log.d("SearchContactFragment onError()");
            }

            @Override
            public void onUpdateView()
            {
                Log.d("SearchContactFragment onUpdateView()");
                // Posted through mHandler so the adapter refresh runs on the handler's thread
                // rather than on the thread that calls back.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mSearchListAdapter.notifyDataSetChanged();
                    }
                });

            }

            @Override
            public void onStart()
            {
                Log.d("SearchContactFragment onStart()");
            }

            @Override
            public void onEnd()
            {
                Log.d("SearchContactFragment onEnd()");
            }
        };
    }

    private void performSearch()
    {
        // Lowercased before the length check: "Ab" or empty text shows the minimum-length toast,
        // while "Abc" searches for "abc".
        String word = mSearchText.getText().toString().toLowerCase();

        if(!TextUtils.isEmpty(word) && (word.length() >= 3))
        {
            hideKeyboard();
            // The adapter is emptied before the new query starts, so entries from the previous
            // search are not shown beside the new ones.
            mSearchListAdapter.clearAdapter();
            mSearcher.search(word);
        } else
        {
            Toast.makeText(getActivity(), R.string.add_min_char, Toast.LENGTH_LONG).show();
        }
    }

    private void hideKeyboard()
    {
        // Clearing focus first keeps the edit text from reopening the keyboard; the window token
        // then identifies which window's keyboard to hide.
        mSearchText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
    }

    /**
     * Shows users found by the search
     */
    private void showUserList(final ArrayList<FoundUser> foundUserList)
    {
        // Each call posts its own runnable, so several quick callbacks are applied one after
        // another in the order they were posted.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("SearchContactFragment showUserList() found list size: " + foundUserList.size());

                // An empty result only hides the list view and does not pass the empty list to the
                // adapter, so the adapter keeps what it already held.
                if(foundUserList.size() < 1)
                {
                     mSearchList.setVisibility(View.GONE);
                } else
                {
                     mSearchList.setVisibility(View.VISIBLE);
                     mSearchListAdapter.setEntries(foundUserList);
                     mSearchListAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
