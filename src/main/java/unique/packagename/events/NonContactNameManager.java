package unique.packagename.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;

import unique.packagename.features.search.FoundUser;
import unique.packagename.features.search.IUserSearch;
import unique.packagename.features.search.UserSearch;
import unique.packagename.util.StringUtils;

/**
 * This class is used to find names of non-contacts.
 * <p/>
 * Shared preferences store the names of non-contacts by login. Unknown senders are
 * searched through the servers in the background.
 */
public class NonContactNameManager {

    private static final String PREFS_NAME = "unknown_numbers_preferences";
    private static final String DEFAULT_USER_FIRST_NAME = "";

    private IUnknownNumbers unknownNumbersCallback;
    private UserSearch mSearcher;
    /**
     * Created when the class loads and bound to that thread's Looper. The class must first be used
     * on a thread with a Looper, or the constructor throws.
     */
    private static Handler handler = new Handler();
    /**
     * Overwritten by each search result. Shared by all callbacks of this instance.
     */
    private FoundUser user;

    private SharedPreferences prefs;

    public interface IUnknownNumbers {
        void onName(String number, String name);
    }

    /**
     * Constructor of {@link NonContactNameManager} class
     *
     * @param context    Android context
     * @param unknownNamesCallback calback to return the data found
     */
    public NonContactNameManager(Context context, IUnknownNumbers unknownNamesCallback) {
        this.unknownNumbersCallback = unknownNamesCallback;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        setupSearcher();
    }

    /**
     * Read user name from the preferences and start searching its phone number through the servers
     *
     * @param number phone number
     * @param login  sip of the user
     * @return cached name of the contact or empty string
     */
    public String loadName(String number, String login) {
        // Returns the cached name at once and searches anyway, even on a cache hit. A found name
        // arrives later through onName.
        String name = getUserFirstName(login);
        mSearcher.search(number);
        return name;
    }

    /**
     * Search user first name in the Sharedpreferences
     *
     * @param login user login
     * @return user first name saved in the Sharedpreferences or empty string
     */
    private String getUserFirstName(String login) {
        // Entries are keyed by login, not by phone number.
        return prefs.getString(login, DEFAULT_USER_FIRST_NAME);
    }

    /**
     * Save user first name in the Sharedpreferences
     *
     * @param firstLastName user first name or user last name, if user hasn't a first name
     */
    private void setUserFirstName(String login, String firstLastName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(login, firstLastName);
        // commit writes synchronously on the handler's thread.
        editor.commit();
    }

    /**
     * initialize UserSearch object and subscribe to it
     */
    private void setupSearcher() {
        IUserSearch userSearchCallback = new IUserSearch() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEmail(ArrayList<FoundUser> vlist) {
                // Only the first match is used; an empty list leaves the cache unchanged.
                if (vlist.size() > 0) {
                    user = vlist.get(0);
                    onFoundUserAdd(user);
                }
            }

            @Override
            public void onVippieId(ArrayList<FoundUser> vlist) {
                if (vlist.size() > 0) {
                    user = vlist.get(0);
                    onFoundUserAdd(user);
                }
            }

            @Override
            public void onError() {
            }

            @Override
            public void onNumber(ArrayList<FoundUser> vlist) {
                if (vlist.size() > 0) {
                    user = vlist.get(0);
                    onFoundUserAdd(user);
                }
            }

            @Override
            public void onFoundUserAdd(final FoundUser user) {
                // Posted so the callback and the preference write run on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (user != null) {
                            // The first argument is the found user's login, although the callback
                            // parameter is called number.
                            unknownNumbersCallback.onName(user.getLogin(), buildDisplayName(user.getFirstName(), user.getLastName()));
                            setUserFirstName(user.getLogin(), buildDisplayName(user.getFirstName(), user.getLastName()));
                        }
                    }
                });
            }

            @Override
            public void onAllQueryUsersFound(ArrayList<FoundUser> arrayList) {
            }

            @Override
            public void onUpdateView() {
            }

            @Override
            public void onEnd() {
            }
        };

        mSearcher = new UserSearch(userSearchCallback);
    }

    /**
     * Concat first name and last name into the full name.
     * <p/>
     * If first name is unknown return last name.
     *
     * @param firstName user first name
     * @param lastName user last name
     * @return full name or last name
     */
    private static String buildDisplayName(String firstName, String lastName) {
        // Do not replace lastName, if the firstName is null or empty
        if (!StringUtils.isNullOrEmpty(firstName)) {
            StringBuilder builder = new StringBuilder(firstName);
            if (!StringUtils.isNullOrEmpty(lastName)) {
                builder.append(" ").append(lastName);
            }
            return builder.toString();
        }
        // An empty or null first name gives the last name unchanged, which may itself be null or
        // empty.
        return lastName;
    }
}
