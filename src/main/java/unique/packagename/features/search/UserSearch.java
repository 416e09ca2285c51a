package unique.packagename.features.search;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.LooperCreator;
import unique.packagename.util.StringUtils;

/**
 * Class responsible for making searching.<br>
 * It downloads avatars and contains own Handler with LooperCreator instance.
 */
public class UserSearch {

    /**
     * Handler message codes. DOWNLOAD_TEMP fetches per-user thumbnails for a result list, and
     * DOWNLOAD fetches the full avatar for a single result.
     */
    private final static int MESSAGE_DOWNLOAD_TEMP = 1;
    private final static int MESSAGE_UPDATE = 2;
    private final static int MESSAGE_DOWNLOAD = 3;

    private final static int VIEW_UPDATE_DELAY = 1000;

    public static final String SEARCH_WS_LINK = "/search.ashx";

    /**
     * These are POST parameter names. The chosen type is sent as the key, with the query as its
     * value.
     */
    public static final String SEARCH_ALL = "q";
    public static final String SEARCH_VIPPIE = "un";
    public static final String SEARCH_NUMBER = "pn";
    public static final String SEARCH_EMAIL = "em";

    private IUserSearch mUserSearchCallback;

    public UserSearch(IUserSearch userSearchCallback) {
        mUserSearchCallback = userSearchCallback;
    }

    /**
     * Search for users on server.
     * 
     * @param text
     *            string to search for. If this string contains only numbers, search will be made for phone numbers. If string is an email, search will be made for emails.
     */
    public void search(String text) {
        // The type is decided before normalizing, and the digits check runs on the cleaned text.
        // For example, "+48 123-456" cleans to "48123456" and counts as a number.
        String type = getTypeForText(text);
        if (SEARCH_NUMBER.equals(type)) {
            // Only number queries are normalized. Email and other queries are sent as typed.
            text = PhoneNumberVippie.normalizeNumber(text);
        }
        search(text, type);
    }

    /**
     * Mock of the search web API returning canned responses.
     */
    @SuppressWarnings("unused")
    private class UserSearchWebapiMock {

        public String request(String text) {
            String response = null;
            if (EmailValidator.isValidEmail(text)) {
                if (text.equals("a@a.a")) {
                    response = "[{\"l\": 1234,\"fn\": \"Alex\",\"ln\": \"alex\",\"em\": \"user@mail.example\",\"pn\": \"1221342345345\",\"un\": \"user name\",\"os\": \"and\",\"co\": \"Poland\",\"ci\": \"Warszawa\",\"fe\": \"0\",\"ts\": \"1900-01-01T00:00:00\"}]";
                } else {
                    response = "nf";
                }
            } else if (text.matches("\\d+")) {
                if (text.equals("12345")) {
                    response = "[{\"l\": 1234,\"fn\": \"Alex\",\"ln\": \"alex\",\"em\": \"user@mail.example\",\"pn\": \"1221342345345\",\"un\": \"user name\",\"os\": \"and\",\"co\": \"Poland\",\"ci\": \"Warszawa\",\"fe\": \"0\",\"ts\": \"1900-01-01T00:00:00\"}]";
                } else {
                    response = "nf";
                }
            } else {
                if (text.equals("vippieid")) {
                    response = "[{\"l\": 1234,\"fn\": \"Alex\",\"ln\": \"alex\",\"em\": \"user@mail.example\",\"pn\": \"1221342345345\",\"un\": \"user name\",\"os\": \"and\",\"co\": \"Poland\",\"ci\": \"Warszawa\",\"fe\": \"0\",\"ts\": \"1900-01-01T00:00:00\"}]";
                } else {
                    search(text);
                    return null;
                }

            }
            return response;
        }
    }

    /**
     * Search in different manner depend on type.
     * 
     * @param text
     *            search query.
     * @param type
     *            type of search. Types here are like those sent to webapi as POST params.
     */
    protected void search(final String text, final String type) {
        // Each call starts a new thread, and every search callback, including onError, runs on
        // that thread rather than the main one.
        new Thread() {
            public void run() {
                String response = null;
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair(type, text));
                FastPostHttp httpPoster = new FastPostHttp();
                // Any failure here leaves response null, which is reported through onError.
                try {
                    response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(SEARCH_WS_LINK));
                } catch (Exception e) {
                    Log.e("Error deactivating account ", e);
                }

                handleSearchResponse(type, response);

                Log.d("Response: \n" + response);
            }
        }.start();
    }

    /**
     * Checks correctness of search response and manage its logical subsequent actions.
     * 
     * @param type
     *            Type of search.
     * @param response
     *            Server response.
     */
    private void handleSearchResponse(String type, String response) {
        // Only a null or empty body is an error. A body that is not a JSON array gives an empty
        // list and still calls the type's found-callback.
        if (StringUtils.isNullOrEmpty(response)) {
            mUserSearchCallback.onError();
        } else {
            ArrayList<FoundUser> foundList = parseUserSearchData(response);
            // Results are delivered before any avatar download is queued. The list shows first and
            // is refreshed through onUpdateView as files arrive.
            handleSearchResponseByType(type, foundList);

            // Get Avatars
            if (foundList.size() > 0) {
                sheduleAvatarsDownload(foundList);
            }

            // sheduleAvatarDownload removes pending temp messages. For a single result, the
            // thumbnail request just queued is dropped if the handler has not run it yet, and the
            // full avatar is fetched instead.
            if (foundList.size() == 1) {
                sheduleAvatarDownload(foundList.get(0));
            }
        }
    }

    /**
     * Excecutes callback dependent on type.
     * 
     * @param type
     *            Type of search.
     * @param foundList
     *            list of found users.
     */
    private void handleSearchResponseByType(String type, ArrayList<FoundUser> foundList) {
        // An unrecognized type gets no callback.
        if (UserSearch.SEARCH_ALL.equals(type)) {
            mUserSearchCallback.onAllQueryUsersFound(foundList);
        } else if (UserSearch.SEARCH_EMAIL.equals(type)) {
            mUserSearchCallback.onEmail(foundList);
        } else if (UserSearch.SEARCH_NUMBER.equals(type)) {
            mUserSearchCallback.onNumber(foundList);
        } else if (UserSearch.SEARCH_VIPPIE.equals(type)) {
            mUserSearchCallback.onVippieId(foundList);
        }
    }

    /*----------------------------------------------------------------------------------*/
    /*--------------------------------- Avatars download ---------------------------------*/

    /**
     * Shedule avatar download.
     * 
     * @param foundUser
     *            User whose avatar should be downloaded.
     */
    public void sheduleAvatarDownload(FoundUser foundUser) {
        // Pending requests from earlier searches are dropped, so only this user's avatar is
        // fetched.
        mHandler.removeMessages(MESSAGE_DOWNLOAD);
        mHandler.removeMessages(MESSAGE_DOWNLOAD_TEMP);
        getAvatar(foundUser);
    }

    /**
     * Shedule downloading avatars.
     * 
     * @param foundList
     *            list of users whose avatars should be downloaded.
     */
    private void sheduleAvatarsDownload(ArrayList<FoundUser> foundList) {
        // Only earlier thumbnail requests are dropped. A pending full-avatar request stays queued.
        mHandler.removeMessages(MESSAGE_DOWNLOAD_TEMP);
        getTempAvatars(foundList);
    }

    /**
     * Assigns right type to SearchQuery. If text contains characters other than digits, type is search all.<br>
     * Exceptions are emails and phone numbers.
     * 
     * @param searchText
     *            search query.
     * @return type of search(compatible with webapi).
     */
    private String getTypeForText(String searchText) {
        boolean isEmail;
        String type;

        // The email check runs first, on the raw text, and the digits check only applies to
        // non-emails.
        isEmail = EmailValidator.isValidEmail(searchText);
        if (isEmail) {
            type = SEARCH_EMAIL;
        } else {
            type = cleanString(searchText).matches("\\d+") ? SEARCH_NUMBER : SEARCH_ALL;
        }
        return type;
    }

    /**
     * Cleans string from all characters other than alphabetic and numerics. Allowed exceptions: . * _
     * 
     * @param searchText
     *            String to clean.
     * @return cleaned string.
     */
    private String cleanString(String searchText) {
        // Used only to choose the search type. The uncleaned text is what gets sent.
        return searchText.replaceAll("[^a-zA-Z0-9.*_]", "");
    }

    /**
     * Never returns null. A bad row is logged and skipped, and an unparseable response gives an
     * empty list.
     */
    private ArrayList<FoundUser> parseUserSearchData(String response) {
        ArrayList<FoundUser> list = new ArrayList<FoundUser>();

        try {
            JSONArray foundUsers = new JSONArray(response);
            for (int i = 0; i < foundUsers.length(); i++) {
                try {
                    JSONObject foundUserRow = foundUsers.getJSONObject(i);
                    FoundUser foundUser = new FoundUser(foundUserRow);
                    list.add(foundUser);
                } catch (Exception e) {
                    Log.e("UserSearch: error parsing found user as JsonObject", e);
                }
            }
        } catch (JSONException e) {
            Log.e("UserSearch: error parsing response as JsonArray", e);
        }
        return list;
    }

    /**
     * Iterates over users list and schedules download of their temporary thumbnails.
     * 
     * @param usersList
     *            List containing users.
     */
    private void getTempAvatars(ArrayList<FoundUser> usersList) {
        for (FoundUser foundUser : usersList) {
            // Users without the file flag or without a login are skipped.
            if (foundUser.isFileExist() && !TextUtils.isEmpty(foundUser.getLogin())) {
                sheduleTempThumbnailDownload(foundUser.getLogin());
            }
        }
    }

    /**
     * Schedules avatar download for specific user.
     * 
     * @param user
     *            user whose avatar should be downloaded.
     */
    private void getAvatar(FoundUser user) {
        if (user.isFileExist() && !TextUtils.isEmpty(user.getLogin())) {
            sheduleUserAvatarDownload(user.getLogin());
        }
    }

    /*------------------------------------------------------------------------------------*/
    /*--------------------------------- Threading related ---------------------------------*/

    private void sheduleTempThumbnailDownload(String login) {
        // The login travels as msg.obj, and the handler casts it back to String.
        Message msg = mHandler.obtainMessage(MESSAGE_DOWNLOAD_TEMP, login);
        mHandler.sendMessage(msg);
    }

    private void sheduleUserAvatarDownload(String login) {
        Message msg = mHandler.obtainMessage(MESSAGE_DOWNLOAD, login);
        mHandler.sendMessage(msg);
    }

    /**
     * Runs on its own looper thread from LooperCreator. Downloads are handled one message at a
     * time, off the main thread.
     */
    private Handler mHandler = new Handler(new LooperCreator().getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_DOWNLOAD_TEMP:
                Log.d("xxx Handler started, downloading temp Avatar");
                VippieApplication.getSipManager().getAvatarsManager().getTempThumbnailAvatar((String) msg.obj);

                sheduleViewUpdateMessage();
                break;
            case MESSAGE_UPDATE:
                Log.d("xxx Update View");
                mUserSearchCallback.onUpdateView();
                break;
            case MESSAGE_DOWNLOAD:
                Log.d("xxx Handler started, downloading Avatar");
                VippieApplication.getSipManager().getAvatarsManager().getAvatar((String) msg.obj);

                sheduleViewUpdateMessage();
                break;
            }
        }
    };

    private void sheduleViewUpdateMessage() {
        Log.d("Shedule View Update!");

        // Calls onUpdateView at once on the calling handler thread, after every single download.
        mUserSearchCallback.onUpdateView();
    }

    /**
     * Destructor.
     */
    public void destroy() {
        // Quitting the looper discards queued download requests, and later ones are not handled. A
        // search thread already running can still call the callbacks.
        mHandler.getLooper().quit();
    }

}
