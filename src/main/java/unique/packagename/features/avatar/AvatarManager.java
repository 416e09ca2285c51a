/*
 * Keeps a local SQLite table of per-login avatar timestamps and download states in step with an
 * avatar web service, saves thumbnails, full-size images, the user's own avatar and video avatars
 * into storage folders, and uploads new avatars through hand-built multipart POSTs. One shared
 * instance owns a Handler on the Looper that LooperCreator returns. check() debounces a MSG_CHECK
 * whose run asks the server for changes since the newest stored timestamp, updates rows, then
 * fetches a thumbnail for every row still marked not downloaded. Downloads go through getAvatar
 * into getAvatarFromEndpoint, which picks the target file by AvatarType and refuses paths outside
 * their folder. Registered listeners hear about each stored thumbnail, full-size image or own
 * avatar.
 */
package unique.packagename.features.avatar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.VippieDatabase;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.LooperCreator;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;

/**
 * Listens to the SIP manager only so that a fresh successful registration can start an avatar
 * sync; the other callbacks do nothing.
 */
public class AvatarManager implements ISipManager.SipManagerListener {

    /**
     * Result codes of the getAvatar family and getAvatarFromEndpoint; callers compare against
     * DOWNLOAD_OK, so any other value counts as a failure.
     */
    private static final int DOWNLOAD_ERROR = 1;

    /**
     * Suffixes appended straight to a login to name local files: login "alice" gives
     * "alice_thumbnail.jpg", "alice.jpg" and, with no separator, "aliceav.jpg" for the own-profile
     * copy.
     */
    public static final String AVATAR_THUMBNAIL_POSTFIX = "_thumbnail.jpg";
    public static final String AVATAR_FULL_SIZE_POSTFIX = ".jpg";
    public static final String AVATAR_MY_OWN_POSTFIX = "av.jpg";
    /**
     * Pixel sizes sent as the w and h form fields: 70x70 for stored thumbnails, 50x50 for temp
     * thumbnails written to the temp folder.
     */
    public static final int AVATAR_THUMBNAIL_SIZE = 70;
    public static final int AVATAR_TEMP_THUMBNAIL_SIZE = 50;
    public static final int DOWNLOAD_OK = 2;


    /**
     * Values of the downloaded column, stored as text; getNotDownloaded selects "0" rows and
     * getDownloadStateString reads "1" through FILE_EXIST.
     */
    public static final String FILE_EXIST = "1";
    public static final String DOWNLOADED = "1";
    public static final String NOT_DOWNLOADED = "0";

    /**
     * Relative paths passed to createUri; the avatar endpoint serves check, get, add and del,
     * chosen by the "a" form field.
     */
    private static final String AvatarRequestLink = "/avatar.ashx";
    private static final String GCAvatarRequestLink = "/gch.ashx";
    public static final String VideoAvatarRequestLink = "avatar/video";
    public static final String VideoAvatarThumbnailRequestLink = "avatar/video/thumbnail";
    public static final String GroupChatVideoAvatarRequestLink = "groupchat/";

    /**
     * Debounce delay in milliseconds for check(); MSG_CHECK is the only message kind the handler
     * acts on.
     */
    public static final int CHECK_DELAY = 3000;
    public static final int MSG_CHECK = 0;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AvatarManager sInstance;

    /**
     * Database handle for the avatar table, set in the constructor; getAvatarsNewestChange fetches
     * it again if it is null.
     */
    private SQLiteDatabase mDb;

    /**
     * All check and download runnables are posted here and run one at a time on its Looper; while
     * it is null those entry points only log an error and drop the work.
     */
    private Handler mHandler;


    /**
     * Copy-on-write, so the notify loops iterate over a snapshot and a listener can add or remove
     * listeners during a callback; adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<IAvatarListener> mListeners = new CopyOnWriteArraySet<IAvatarListener>();


    /**
     * Gets the database before creating the handler, because queued runnables query mDb as soon as
     * they run.
     */
    private AvatarManager() {
        mDb = VippieDatabase.getDatabase();
        createHandler();
    }


    private boolean isHandlerInited() {
        return mHandler != null;
    }

    /**
     * Creates the handler only when there is none yet, so a second call keeps the existing one.
     */
    private void createHandler() {
        if (!isHandlerInited()) {
            initHandler();
        }
    }


    /**
     * Builds the Handler on the Looper from LooperCreator; MSG_CHECK runs doCheck on that Looper's
     * thread.
     */
    private void initHandler() {
        Log.d("AvatarManager: creating handler");
        final Looper looper = new LooperCreator().getLooper();
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // MSG_CHECK falls through into default, which only breaks, so doCheck runs once
                // per message.
                switch (msg.what) {
                    case MSG_CHECK:
                        doCheck();
                    default:
                        break;
                }// switch
            }
        };
        Log.d("AvatarManager: creating handler done handler is: " + mHandler);
    }


    /**
     * Lazily creates the single instance on first use; later calls return the same object with the
     * same handler and listeners.
     */
    public static AvatarManager getInstance() {
        if (sInstance == null) {
            sInstance = new AvatarManager();
        }
        return sInstance;
    }

    /**
     * The first check after a fresh install runs at once through handleCheck, with a 1900
     * timestamp, so the server lists every avatar; later calls go through the debounced check().
     */
    public void init() {
        Log.d("AvatarManager called init");
        if(VippieApplication.getSettings().isFirstAvatarCheck()) {
            Log.d("AvatarManager first avatar check");
            // The 1900 timestamp is earlier than any real change, so every avatar counts as
            // changed.
            handleCheck("1900-01-01T00:00:00");;
            // The flag is cleared as soon as the first check is queued, before it has run.
            SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
            settingsEditor.get("first_avatar_check").setValue(false);
            settingsEditor.commit();
        } else {
            // The formatted UTC time is only logged; check() itself sends the newest stored
            // timestamp, not this one.
            SafeSimpleDateFormat sf = new SafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Log.d("AvatarManager current timestamp: " + sf.format(new Date(System.currentTimeMillis())));
            check();
        }
    }

    public void addAvatarListener(IAvatarListener listener) {
        mListeners.add(listener);
    }

    public void removeAvatarListener(IAvatarListener listener) {
        mListeners.remove(listener);
    }

    // check avatars avatar.ashx a=check
    public void check() {
        if (!isHandlerInited()) {
            Log.e("AvatarManager handler is null!");
        } else {
            final Message msg = mHandler.obtainMessage(MSG_CHECK);

            Log.d("AvatarManager: Removing all pending checks and asigning new one with delay of " + CHECK_DELAY);
            Log.d("AvatarManager removind pending checks! " + mHandler.hasMessages(MSG_CHECK));
            mHandler.removeMessages(MSG_CHECK);
            Log.d("AvatarManager pending checks removed so do we have any?  " + mHandler.hasMessages(MSG_CHECK));
            mHandler.sendMessageDelayed(msg, CHECK_DELAY);
        }
    }

    /**
     * Runs on the handler thread and asks only for changes newer than the newest stored
     * avatar_last_change; with an empty table it falls back to the 1900 timestamp and gets
     * everything.
     */
    private void doCheck() {
        final String time = getAvatarsNewestChange();
        if (time != null) {
            handleCheck(time);
        } else {
            handleCheck("1900-01-01T00:00:00");
        }
    }

    /**
     * Posts the sync as one runnable: fetch the changed list, update or insert one row per entry,
     * then download thumbnails for all rows still marked "0". Each entry carries "l" (login), "fe"
     * and "ts". An entry with fe "0" gets a row marked downloaded with no filenames, and its local
     * files are deleted, so nothing is fetched for it. Any other fe resets the row to not
     * downloaded when the timestamp differs.
     */
    private void handleCheck(final String timeStamp) {
        if (!isHandlerInited()) {
            Log.e("AvatarManager handler is null!");
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("AvatarManager: check for avatars");
                    String response = checkAvatars(timeStamp);
                    if (response != null) {
                        JSONArray jArray;
                        try {
                            // Parses the response as a JSON array, which checkAvatars has already
                            // checked before returning it.
                            jArray = new JSONArray(response);
                            for (int i = 0; i < jArray.length(); i++) {
                                String login = jArray.getJSONObject(i).getString("l");
                                if (jArray.getJSONObject(i).getString("fe").equals("0")) {
                                    // Updates the row when the login is already stored, otherwise
                                    // inserts one; setNewLastChange also resets both filename
                                    // columns to "null".
                                    if (containNumber(login)) {
                                        setNewLastChange(login, jArray.getJSONObject(i).getString("ts"), DOWNLOADED);
                                    } else {
                                        insertAvatar(login, jArray.getJSONObject(i).getString("ts"), DOWNLOADED);
                                    }
                                    // Deletes are guarded by isInFolder, so a login that resolves
                                    // outside the avatars folder leaves the files untouched.
                                    File fileFull = new File(StorageUtils.getFolder("avatars/") + login + AVATAR_FULL_SIZE_POSTFIX);
                                    if (isInFolder(fileFull, StorageUtils.getFolder("avatars/"))) {
                                        fileFull.delete();
                                    }
                                    File fileThumb = new File(StorageUtils.getFolder("avatars/") + login + AVATAR_THUMBNAIL_POSTFIX);
                                    if (isInFolder(fileThumb, StorageUtils.getFolder("avatars/"))) {
                                        fileThumb.delete();
                                    }
                                } else {
                                    if (containNumber(login)) {
                                        // A new timestamp marks the row not downloaded; an equal
                                        // one leaves the row as it is, so an unchanged avatar is
                                        // not fetched again.
                                        if (!getAvatarLastChange(login).equals(jArray.getJSONObject(i).getString("ts"))) {
                                            setNewLastChange(login, jArray.getJSONObject(i).getString("ts"), NOT_DOWNLOADED);
                                        } else {
                                            Log.d("This avatar timestamp is in database, not added");
                                        }
                                    } else {
                                        insertAvatar(login, jArray.getJSONObject(i).getString("ts"), NOT_DOWNLOADED);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (SQLiteException sq) {
                            Log.e("AvataManager: database doesn't exist");
                            sq.printStackTrace();
                        }
                    }
                    // Runs even when the check request failed, so rows left at "0" by earlier
                    // failed downloads are retried on every check.
                    List<String> notDownloaded = getNotDownloaded();
                    for (int i = 0; i < notDownloaded.size(); i++) {
                        String login = notDownloaded.get(i);
                        // For the user's own login it also saves the full image as loginav.jpg,
                        // which getMyAvatarUri and loadAvatarImageBitmap read.
                        if (login.equals(VippieApplication.getSettings().getUserName())) {
                            getMyOwnAvatar(login);
                        }

                        // Marks the row downloaded only when the thumbnail download succeeds; on
                        // failure it stays "0" and is retried next time.
                        handleThumbnailGet(login);

                        // The state is only logged: "1" reads as downloaded, "0" as not
                        // downloaded, no row as not exist.
                        String state = getDownloadState(login);
                        Log.d("AvatarManager state for" + login + " is " + getDownloadStateString(state));
                    }
                }
            });
        }
    }

//////////////Checks and downloads the specified avatar from url (by login)
    public void handleCheckByLogin(final String login) {
        if (!isHandlerInited()) {
            Log.e("AvatarManager handler is null!");
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("AvatarManager: check avatar");
                    String response = checkAvatarByLogin(login);
                    if (response != null) {
                        JSONObject jobj;
                        try {
                            jobj = new JSONObject(response);
                            // This local login, taken from the response's "l", shadows the
                            // parameter; the database work uses the server's value, while the
                            // state log after the try uses the login the caller passed.
                            String login = jobj.getString("l");
                            if (jobj.getString("fe").equals("0")) {
                                if (containNumber(login)) {
                                    setNewLastChange(login, jobj.getString("ts"), DOWNLOADED);
                            } else {
                                insertAvatar(login, jobj.getString("ts"), DOWNLOADED);
                            }
                                File fileFull = new File(StorageUtils.getFolder("avatars/") + login + AVATAR_FULL_SIZE_POSTFIX);
                                if (isInFolder(fileFull, StorageUtils.getFolder("avatars/"))) {
                                    fileFull.delete();
                                }
                                File fileThumb = new File(StorageUtils.getFolder("avatars/") + login + AVATAR_THUMBNAIL_POSTFIX);
                                if (isInFolder(fileThumb, StorageUtils.getFolder("avatars/"))) {
                                    fileThumb.delete();
                                }

                        } else {
                            if (containNumber(login)) {
                                if (!getAvatarLastChange(login).equals(jobj.getString("ts"))) {
                                    // The literal "0" is the same value as NOT_DOWNLOADED.
                                    setNewLastChange(login, jobj.getString("ts"), "0");
                                } else {
                                    Log.d("This avatar timestamp is in database, not added");
                                }
                            } else {
                                insertAvatar(login, jobj.getString("ts"), "0");
                            }

                            // Runs even when the stored timestamp was equal, so the thumbnail is
                            // downloaded again on every call for that login.
                            handleThumbnailGet(login);
                        }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (SQLiteException sq) {
                            Log.e("AvataManager: database doesn't exist");
                            sq.printStackTrace();
                        }
                    }

                    String state = getDownloadState(login);
                    Log.d("AvatarManager state for" + login + " is " + getDownloadStateString(state));
                }
            });
        }


    }

   //gets and saves avatar full size
    public void handleAvatarGet(final String login) {
        if (!isHandlerInited()) {
            Log.e("AvatarManager handler is null!");
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String thumbnailFilename = getThumbnailFilename(login);
                    if (!"null".equals(thumbnailFilename)) {
                        Log.d("Avatar get for: " + login);

                            if (getAvatar(String.valueOf(login)) == DOWNLOAD_OK) {
                                setAvatarFilename(login, login + AVATAR_FULL_SIZE_POSTFIX);
                                notifyAvatarDownloaded(login);
                                Log.d("Added avatar full size for: " + login);
                            } else {
                                Log.d("Problem downloading avatar full size for: " + login);
                            }
                    }
                }
            });
        }
    }


   //gets and saves avatar thumbnail
    private int handleThumbnailGet(String login) {
        Log.d("AvatarManager check start");
        if (getAvatar(String.valueOf(login), AVATAR_THUMBNAIL_SIZE, AVATAR_THUMBNAIL_SIZE, AvatarType.THUMBNAIL) == DOWNLOAD_OK) {

            setThumbnailFilename(login, login + AVATAR_THUMBNAIL_POSTFIX);
            setAvatarFilename(login, "null");
            File fileFull = new File(StorageUtils.getFolder("avatars/") + login + AVATAR_FULL_SIZE_POSTFIX);
            if (isInFolder(fileFull, StorageUtils.getFolder("avatars/"))) {
                fileFull.delete();
            }
            setDownloadState(login, DOWNLOADED);
            notifyNewThumbnailDownloaded(login);
            Log.d("AvatarManager check stop");
            return 0;
        } else {
            Log.d("AvatarManager check stop");
            return 1;
        }
    }

    /**
     * Calls every listener on the thread that stored the thumbnail, which is the handler thread
     * for both check paths.
     */
    private void notifyNewThumbnailDownloaded(final String login) {
        Log.d("AvatarManager clear cache by login");

        Log.d("AvatarManager notify new thumbnail");
        for (IAvatarListener l : mListeners) {
            l.onNewAvatarThumbnailDownloaded(login);
        }
    }
    
    /**
     * Also called after a local save or removal of the own avatar, so listeners cannot tell a
     * download from a local change.
     */
    private void notifyMyAvatarDownloaded() {
    	for (IAvatarListener l : mListeners) {
            l.onMyProfileAvatarDownloaded();
        }
    }

    private void notifyAvatarDownloaded(final String login) {
        for (IAvatarListener l : mListeners) {
            l.onNewAvatarDownloaded(login);
        }
    }

    // avatar.ashx a=add
    public static String sendAvatar(String filename) {
        List<NameValuePair> nameValuePairs = new ArrayList<>(1);
        nameValuePairs.add(new BasicNameValuePair("a", "add"));

        return sendMultiPartRequest(filename, VippieApplication.getWAServersProvider().createUri(AvatarRequestLink), nameValuePairs, false);
    }

    /**
     * Group-chat image upload with no thumbnail part; the caller's json goes in the pm field.
     */
    public static String sendGroupChatAvatar(String filename, String json) {
        return sendGroupChatAvatar(filename, null, json, "image/jpeg");
    }

    /**
     * Sends gm=uploadAvatar and pm=json, one datafile part with the given content type and, when
     * thumbName is non-empty, a JPEG thumbnail part. The four-argument overload authorizes with
     * the user's credentials and also writes l and p.
     */
    private static String sendGroupChatAvatar(String filename, String thumbName, String json, String datafile) {
        List<NameValuePair> nameValuePairs = new ArrayList<>(2);
        nameValuePairs.add(new BasicNameValuePair("gm", "uploadAvatar"));
        nameValuePairs.add(new BasicNameValuePair("pm", json));
        List<MultiPartFile> files = new ArrayList<>(1);
        files.add(new MultiPartFile(filename, datafile, "datafile"));
        if (!StringUtils.isNullOrEmpty(thumbName)) {
            files.add(new MultiPartFile(thumbName, "image/jpeg", "thumbnail"));
        }

        String link = VippieApplication.getWAServersProvider().createUri(GCAvatarRequestLink);
        return sendMultiPartRequest(files, link, nameValuePairs, true);
    }

    /**
     * Same request as the image upload, with the file sent as video/mp4 and the thumbnail attached
     * when thumbPath is non-empty.
     */
    public static String sendGroupChatAvatarVideo(String filePath, String thumbPath, String json) {
        return sendGroupChatAvatar(filePath, thumbPath, json, "video/mp4");
    }

    /**
     * Uploads a video avatar with no extra form fields.
     */
    public static String sendVideoAvatar(String videofilePath, String thumbnailFilePath) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);
        return sendVideo(videofilePath, thumbnailFilePath, VideoAvatarRequestLink, nameValuePairs);
    }

    /**
     * Posts the video and optional thumbnail to the URI built from method, with includeLP false,
     * so the login and password go only in the Authorization header.
     */
    public static String sendVideo(String videofilePath, String thumbnailFilePath, String method, List<NameValuePair> nameValuePairs) {
        List<MultiPartFile> files = new ArrayList<MultiPartFile>(2);
        files.add(new MultiPartFile(videofilePath, "video/mp4", "datafile"));
        if (!StringUtils.isNullOrEmpty(thumbnailFilePath)) {
            files.add(new MultiPartFile(thumbnailFilePath, "image/jpeg", "thumbnail"));

        }
        return sendMultiPartRequest(
                files,
                VippieApplication.getWAServersProvider().createUri(method),
                nameValuePairs,
                true, false);
    }


    /**
     * Fetches a contact's video avatar from the URI for avatar/video followed by "/" and the
     * login, for example ".../avatar/video/bob", and saves it as bob.mp4 in the contactVideo
     * folder. With isPost false the request is a GET, mp is never attached, and the credentials
     * travel only in the Authorization header.
     */
    public int downloadVideoAvatar(String login) throws NetworkOnMainThreadException{
        Log.d("AvatarManager downloadVideoAvatar() started");

        MultipartEntity mp = new MultipartEntity();

        Settings settings = VippieApplication.getSettings();
        try {
            addAuthHeaders(settings, mp);
        } catch (Exception e) {
            Log.e(e);
        }

        StringBuilder sb = new StringBuilder(VippieApplication.getWAServersProvider().createUri(VideoAvatarRequestLink));
        sb.append("/");
        sb.append(login);
        return getAvatarFromEndpoint(login, AvatarType.VIDEO, mp, sb.toString(), true, false);
    }


    /**
     * Builds the multipart body by hand with boundary "*****": an l part, a p part, one part per
     * name/value pair, then the file as part "datafile" with a fixed filename and type image/jpeg,
     * then the closing "--*****--". Returns the response body as text, or "" on any exception. The
     * http.keepAlive system property is process-wide: it is set to false for this request and back
     * to true afterwards, which affects other connections in the process.
     */
    public static String sendMultiPartRequest(String filename, String requestLink, List<NameValuePair> nameValuePairs, boolean useNewAuth) {
        String response = null;
        String webserviceResponse = "";
        int serverResponseCode = -1;

        Settings settings = VippieApplication.getSettings();

        HttpURLConnection connection = null;
        DataOutputStream outputStream;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 50 * 1024;
        FileInputStream fileInputStream = null;

        try {
            // The file is opened before connecting, so a missing file throws at once and the
            // method returns "" without any network traffic.
            fileInputStream = new FileInputStream(new File(filename));

            URL url = new URL(requestLink);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            System.setProperty("http.keepAlive", "false");

            connection.setRequestMethod("POST");

            String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
            connection.setRequestProperty("User-Agent", userAgent);

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Basic credentials are "user:password" Base64-encoded with NO_WRAP, so no line break
            // lands inside the header value.
            String credentials = String.format("%s:%s", settings.getUserName(), settings.getPassword());

            if (useNewAuth) {
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            } else {
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(new String("API_USER:API_PASSWORD").getBytes(), Base64.NO_WRAP));
            }

            outputStream = new DataOutputStream(connection.getOutputStream());


            // Every part starts with "--*****" and CRLF; a part's headers end with an empty line
            // before its value.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"l\"" + lineEnd + lineEnd + settings.getUserName() + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"p\"" + lineEnd + lineEnd + settings.getPassword() + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            for (NameValuePair pair : nameValuePairs) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + pair.getName() + "\"" + lineEnd + lineEnd + pair.getValue() + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            outputStream.writeBytes("Content-Disposition: attachment; name=\"datafile\"; filename=" + "\"VippieAvatar123.jpg\"" + lineEnd + "Content-Type: image/jpeg" + lineEnd);
            outputStream.writeBytes(lineEnd);


            // Buffer size = available size
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            // Read file
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                Log.d("AvatarManager reading: " + bytesRead + " bytes" + " | bytesAvailable" + bytesAvailable);
                outputStream.write(buffer, 0, bufferSize);
                outputStream.flush();
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            Log.i("File is written");
            outputStream.flush();
            // For an error status HttpURLConnection throws here, so the catch below returns ""
            // instead of the error body.
            InputStream is = connection.getInputStream();

            int ch;
            StringBuffer b = new StringBuffer();
            // Each byte read becomes one char, so the body is decoded one byte per character.
            while ((ch = is.read()) != -1) {
                b.append((char) ch);
            }
            webserviceResponse = b.toString();
            Log.i("Response " + webserviceResponse);

            // The status code and message are only logged; callers get the body text alone.
            serverResponseCode = connection.getResponseCode();
            response = connection.getResponseMessage();

            connection.disconnect();
            outputStream.close();
            fileInputStream.close();
            is.close();

        } catch (Exception e) {
            Log.e(e);
            if (connection != null) {
                connection.disconnect();
            }
            closeQuietly(fileInputStream);
        }
        Log.d("AvatarManager: send avatar response: " + response + " code: " + serverResponseCode + "filename was: " + filename);
        System.setProperty("http.keepAlive", "true");
        return webserviceResponse;
    }

    /**
     * Shorthand for the full overload with includeLP true, so l and p are sent as form fields too.
     */
    public static String sendMultiPartRequest(List<MultiPartFile> files, String requestLink, List<NameValuePair> nameValuePairs, boolean authorizeBasicWithSip) {
        return sendMultiPartRequest(files, requestLink, nameValuePairs, authorizeBasicWithSip, true);
    }

    @Deprecated
    public static String sendMultiPartRequest(List<MultiPartFile> files, String requestLink, List<NameValuePair> nameValuePairs, boolean authorizeBasicWithSip, boolean includeLP) {
        String response = null;
        String webserviceResponse = "";
        int serverResponseCode = -1;

        Settings settings = VippieApplication.getSettings();
        
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        try {
            URL url = new URL(requestLink);

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            System.setProperty("http.keepAlive", "false");

            connection.setRequestMethod("POST");

            String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
            connection.setRequestProperty("User-Agent", userAgent);

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            String credentials = String.format("%s:%s", settings.getUserName(), settings.getPassword());

            if (authorizeBasicWithSip) {
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            } else {
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(new String("API_USER:API_PASSWORD").getBytes(), Base64.NO_WRAP));
            }

            outputStream = new DataOutputStream(connection.getOutputStream());
            // Wraps the same DataOutputStream, so text parts and file bytes land on the wire in
            // program order.
            StreamDebuger outputStreamD = new StreamDebuger(outputStream);

            outputStreamD.writeBytes(twoHyphens + boundary + lineEnd);

            if (includeLP) {
                outputStreamD.writeBytes("Content-Disposition: form-data; name=\"l\"" + lineEnd + lineEnd + settings.getUserName() + lineEnd);
                outputStreamD.writeBytes(twoHyphens + boundary + lineEnd);
                outputStreamD.writeBytes("Content-Disposition: form-data; name=\"p\"" + lineEnd + lineEnd + settings.getPassword() + lineEnd);
                outputStreamD.writeBytes(twoHyphens + boundary + lineEnd);
            }

            for (NameValuePair pair : nameValuePairs) {
                outputStreamD.writeBytes("Content-Disposition: form-data; name=\"" + pair.getName() + "\"" + lineEnd + lineEnd + pair.getValue() + lineEnd);
                outputStreamD.writeBytes(twoHyphens + boundary + lineEnd);
            }

            for (int i = 0; i < files.size(); i++) {
                MultiPartFile file = files.get(i);
                outputStreamD.writeBytes("Content-Disposition: form-data; name=\"" + file.partName + "\"; filename=" + "\"VippieAvatar123.jpg\"" + lineEnd + "Content-Type: " + file.contentType + lineEnd);
                outputStreamD.writeBytes(lineEnd);

                // File bytes bypass the wrapper, so the log holds only the marker text written on
                // the next line, which is never sent.
                writeFileToStream(file, outputStream);
                outputStreamD.writeBytes("file will be here from path " + file.path + "file ends here", true);
                outputStreamD.writeBytes(lineEnd);
                outputStreamD.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // After the last file part, which already ended in a boundary line, an empty line and
            // the closing "--*****--" end the body.
            outputStreamD.writeBytes(lineEnd);
            outputStreamD.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            outputStreamD.logs.toString();
            // size() counts every byte written through the DataOutputStream, including file bytes
            // from writeFileToStream, so it is the full body length.
            Log.d("AvatarManager stream size " + outputStreamD.stream.size());


            outputStream.flush();
            InputStream is = connection.getInputStream();
            int ch;
            StringBuffer b = new StringBuffer();
            while ((ch = is.read()) != -1) {
                b.append((char) ch);
            }
            webserviceResponse = b.toString();
            Log.i("AvatarManager multipart response " + webserviceResponse);

            serverResponseCode = connection.getResponseCode();
            response = connection.getResponseMessage();

            connection.disconnect();
            outputStream.close();
            is.close();

        } catch (Exception e) {

            Log.e(e);
            if (connection != null) {
                connection.disconnect();
            }
        }
        Log.d("AvatarManager: send multipart response: " + response + " code: " + serverResponseCode);
        System.setProperty("http.keepAlive", "true");
        return webserviceResponse;
    }

    @Deprecated
    public static class StreamDebuger {
        private final DataOutputStream stream;
        private final StringBuilder logs;

        public StreamDebuger(DataOutputStream stream) {
            this.logs = new StringBuilder();
            this.stream = stream;
        }

        public final void writeBytes(String str) throws IOException {
            writeBytes(str, false);
        }

        public final void writeBytes(String str, boolean logOnly) throws IOException {
            if (!logOnly) {
                stream.writeBytes(str);
            }
            logs.append(str);
        }
    }

    @Deprecated
    public static class MultiPartFile {
        public final String path;
        public final String contentType;
        public final String partName;

        public MultiPartFile(String path, String contentType, String partName) {
            this.path = path;
            this.contentType = contentType;
            this.partName = partName;
        }
    }

    @NonNull
    private static void writeFileToStream(MultiPartFile multiPartFile, DataOutputStream outputStream) throws IOException {
        final String filePath = multiPartFile.path;
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 50 * 1024;

        File file = new File(filePath);
        file.length();
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            int sent = 0;

            // Buffer size = available size
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            // Read file
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            Log.d("AvatarManager uploading: " + filePath);
            while (bytesRead > 0 ) {
                Log.d("AvatarManager reading: " + bytesRead + " bytes" + " | bytesAvailable" + bytesAvailable);
                outputStream.write(buffer, 0, bufferSize);
                outputStream.flush();
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                sent += bytesRead;
            }
            Log.i("File is written");
        } finally {
            fileInputStream.close();
        }
    }

    /**
     * Asks the avatar endpoint for avatars changed since timestamp (a=check with ts). The response
     * is parsed as a JSON array only to log it, so a reply that is not a valid array, like any
     * network error, makes this return null, and handleCheck then skips straight to the download
     * pass.
     */
    public static String checkAvatars(String timestamp) {
        List<NameValuePair> nameValuePairs = new ArrayList<>(4);
        AndroidSettings settings = VippieApplication.getSettings();

        nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
        nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
        nameValuePairs.add(new BasicNameValuePair("a", "check"));
        nameValuePairs.add(new BasicNameValuePair("ts", timestamp));

        FastPostHttp httpPoster = new FastPostHttp();
        String response = null;
        try {
            response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(AvatarRequestLink));
            JSONArray jArray = new JSONArray(response);
            Log.d("Avatars check response: " + jArray.toString(2));
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * Checks one avatar (a=check with av=login); returns the raw body only when it parses as a
     * JSON object, otherwise null.
     */
    public static String checkAvatarByLogin(String login) {
        List<NameValuePair> nameValuePairs = new ArrayList<>(4);
        AndroidSettings settings = VippieApplication.getSettings();

        nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
        nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
        nameValuePairs.add(new BasicNameValuePair("a", "check"));
        nameValuePairs.add(new BasicNameValuePair("av", login));

        FastPostHttp httpPoster = new FastPostHttp();
        String response = null;
        try {
            response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(AvatarRequestLink));
            JSONObject jobj = new JSONObject(response);
            Log.d("Avatar by login check response: " + jobj.toString(4));
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }


    /**
     * Asks the server to delete the user's avatar with a=del and returns the raw response, or null
     * on failure; it leaves the local file and the database rows unchanged.
     */
    public static String deleteMyAvatar() {
        List<NameValuePair> nameValuePairs = new ArrayList<>(4);
        AndroidSettings settings = VippieApplication.getSettings();

        nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
        nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
        nameValuePairs.add(new BasicNameValuePair("a", "del"));


        FastPostHttp httpPoster = new FastPostHttp();
        String response = null;
        try {
            response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(AvatarRequestLink));
            Log.d("Avatar delete response: " + response);
        } catch (final Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
    Downloads my avatar if it hasn't been downloaded yet. If avatar downloaded for the first time it will notify IAvatarListener.onMyProfileAvatarDownloaded.
    It will also write avatarLastChange to my profile.
     */
    public synchronized void getMyAvatar(Context context) {
        if (!isHandlerInited()) {
            Log.e("AvatarManager handler is null!");
        } else {

                mHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        final Settings s = VippieApplication.getSettings();
         
                        
                        final IMyProfile profile = MyProfileProvider.getProfile();
                        
                        long timestamp = profile.getAvatarTimestamp();
                        // A zero timestamp is the only case handled; once a timestamp is stored,
                        // later calls do nothing.
                        if (timestamp == 0) {
                            String myLogin = s.getUserName();
                            String alc = "";
                            String fe = "";
                            String response = checkAvatarByLogin(myLogin);
                            Log.d("AvatarManager avatar downloader: downloading, response: " + response);
                            if (response != null) {
                                JSONObject jobj;
                                try {
                                    jobj = new JSONObject(response);
                                    alc = jobj.getString("ts");
                                    fe = jobj.getString("fe");
                                } catch (JSONException e) {
                                    Log.d("My Profile avatar downlaoder: error parsing json ", e);
                                }
                                // Both ts and fe must have parsed; after a JSON error they stay
                                // "", so nothing is downloaded, and fe "0" skips the download too.
                                if (!alc.equals("") && !fe.equals("0")) {
                                        //Download my own avatar
                                        if (getMyOwnAvatar(myLogin) == DOWNLOAD_OK) {
        
                                            Log.d("AvatarManager: myOwn alc: " + alc);
                                            // The timestamp is stored only after DOWNLOAD_OK, so a
                                            // failed download leaves it at 0 and the next call
                                            // tries again.
                                            profile.edit().setAvatarTimestamp(alc).commit();
                                            notifyMyAvatarDownloaded();
                                        }
                                    
                                }
        
                            }
                        } // if newly created my profile
                        

                    }//run
                });
        }//if
    }

    //Downloads my own avatar by my login and save to my own filename
    public synchronized int getMyOwnAvatar(String myLogin) {
        return getAvatar(myLogin, 0, 0, AvatarType.MY_PROFILE);

    }

    //Downloads avatar by login or number and save thumbnail size temporary
    public synchronized int getTempThumbnailAvatar(String num) {
        return getAvatar(num, AVATAR_TEMP_THUMBNAIL_SIZE, AVATAR_TEMP_THUMBNAIL_SIZE, AvatarType.TEMP_THUMBNAIL);
    }


    //Downloads avatar full size by login or number
    public synchronized int getAvatar(String login) {
        return getAvatar(login, 0, 0, AvatarType.FULL_SIZE);
    }



    //Downloads avatar by login or number
    public synchronized int getAvatar(String login, int w, int h, AvatarType type) {

        Settings settings = VippieApplication.getSettings();

        MultipartEntity mp = new MultipartEntity();

        try {
            addAuthHeaders(settings, mp);
            mp.addPart("a", new StringBody("get", "text/plain", Charset.forName("UTF-8")));
            mp.addPart("av", new StringBody(login, "text/plain", Charset.forName("UTF-8")));

            if(w > 0 && h > 0) {
                mp.addPart("w", new StringBody(String.valueOf(w), "text/plain", Charset.forName("UTF-8")));
                mp.addPart("h", new StringBody(String.valueOf(h), "text/plain", Charset.forName("UTF-8")));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(e);
        }

       return getAvatarFromEndpoint(login, type, mp, VippieApplication.getWAServersProvider().createUri(AvatarRequestLink), false);
    }

    /**
     * Adds the login and password as l and p multipart form fields, not as HTTP headers.
     */
    private void addAuthHeaders(Settings settings, MultipartEntity mp) throws UnsupportedEncodingException {
        mp.addPart("l", new StringBody(settings.getUserName(), "text/plain", Charset.forName("UTF-8")));
        mp.addPart("p", new StringBody(settings.getPassword(), "text/plain", Charset.forName("UTF-8")));
    }

    /**
     * The media type string sent in pm's "t" key selects what the server returns:
     * "video-thumbnail", "image" or "video".
     */
    public int getGCVideoAvatarThumbnail(String conversationParticipantID) {
        return getGCAvatar(conversationParticipantID, AvatarType.GROUP_VIDEO_THUMBNAIL, "video-thumbnail");
    }

    public int getGCAvatar(String conversationParticipantID, AvatarType avatarType) {
        return getGCAvatar(conversationParticipantID, avatarType, "image");
    }

    public int getGCVideoAvatar(String conversationParticipantID) {
        return getGCAvatar(conversationParticipantID, AvatarType.GROUP_VIDEO, "video");
    }

    //Downloads avatar for group chat.
    public int getGCAvatar(String conversationParticipantID, AvatarType avatarType, String mediaType) {

        MultipartEntity mp = new MultipartEntity();

        VippieApplication.getSettings();

        ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(2);
        
        try {
        	JSONObject param = new JSONObject();
        	param.put("id", conversationParticipantID);
        	param.put("t", mediaType);
            mp.addPart("gm", new StringBody("downloadAvatar", "text/plain", Charset.forName("UTF-8")));
            mp.addPart("pm", new StringBody(param.toString(), "text/plain", Charset.forName("UTF-8")));
            if(avatarType == AvatarType.GROUP_VIDEO_THUMBNAIL) {
                mp.addPart("w", new StringBody(String.valueOf(64), "text/plain", Charset.forName("UTF-8")));
                mp.addPart("h", new StringBody(String.valueOf(64), "text/plain", Charset.forName("UTF-8")));
            }
            values.add(new BasicNameValuePair("gm", "downloadAvatar"));
            values.add(new BasicNameValuePair("pm", param.toString()));
		} catch (Exception e) {
			Log.e(e);
		}
        
        return getAvatarFromEndpoint(conversationParticipantID, avatarType, mp, VippieApplication.getWAServersProvider().createUri(GCAvatarRequestLink), true );
    }


    /**
     * Defaults to POST, so mp is sent as the request body.
     */
    private int getAvatarFromEndpoint(String login, AvatarType type, MultipartEntity mp, String requestLink, boolean basic) {
        return getAvatarFromEndpoint(login, type, mp, requestLink, basic, true);
    }

    /**
     * Writes the response body to a file chosen by type and login. Returns DOWNLOAD_ERROR on
     * network, path or I/O failure or a non-2xx status, and DOWNLOAD_OK otherwise, including
     * when execute returns null.
     */
    private int getAvatarFromEndpoint(String login, AvatarType type, MultipartEntity mp, String requestLink, boolean basic, boolean isPost) {

        // A new client for each download; its connection manager is shut down on the status-error,
        // write and success paths.
        HttpClient mHttpClient = new DefaultHttpClient();
        HttpUriRequest request;

        if(isPost) {
            request = new HttpPost(requestLink);
        } else {
            request = new HttpGet(requestLink);
        }

        String credentials;
        // basic false sends the fixed literal credential pair; basic true sends the user's
        // "login:password".
        if (!basic) {
            ((HttpRequestBase) request).setHeader("Authorization", "Basic " + Base64.encodeToString(new String("API_USER:API_PASSWORD").getBytes(), Base64.NO_WRAP));
        } else {
            Settings settings = VippieApplication.getSettings();
            credentials = String.format("%s:%s", settings.getUserName(), settings.getPassword());
            ((HttpRequestBase) request).setHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        }

        String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
        ((HttpRequestBase) request).setHeader("User-Agent", userAgent);
        // Only a POST carries mp; a GET sends no form fields.
        if(isPost) {
            ((HttpPost) request).setEntity(mp);
        }
        HttpResponse mResponse;
        try {
            mResponse = mHttpClient.execute(request);
        } catch (ClientProtocolException e) {
            Log.e("AvatarManager", e);
            return DOWNLOAD_ERROR;
        } catch (IOException e) {
            Log.e("AvatarManager", e);
            return DOWNLOAD_ERROR;
        }

        // Any status outside 200–299 fails: 404 and 304 return DOWNLOAD_ERROR with no file
        // written, while 204 continues and writes an empty file.
        if (mResponse != null && (mResponse.getStatusLine().getStatusCode() < 200 || mResponse.getStatusLine().getStatusCode() >= 300)) {
            Log.e("AvatarManager: avatar request failed with status " + mResponse.getStatusLine().getStatusCode() + " for: " + login);
            mHttpClient.getConnectionManager().shutdown();
            return DOWNLOAD_ERROR;
        }

        if (mResponse != null) {
            FileOutputStream f = null;
            InputStream streamFile = null;
            try {

                int maxBufferSize = 50 * 1024;

                File target;
                String folder;
                // Maps the type to a file: THUMBNAIL to avatars/<login>_thumbnail.jpg, MY_PROFILE
                // to avatars/<login>av.jpg, TEMP_THUMBNAIL to temp/<login>_thumbnail.jpg, VIDEO to
                // contactVideo/<login>.mp4, GROUP_VIDEO to groupVideo/<id>.mp4,
                // GROUP_VIDEO_THUMBNAIL to groupVideo/thumb/<id>.jpg, and FULL_SIZE to
                // avatars/<login>.jpg.
                switch (type) {
                    case THUMBNAIL:
                        folder = StorageUtils.getFolder("avatars/");
                        target = new File(folder + login + AVATAR_THUMBNAIL_POSTFIX);
                        break;
                    case MY_PROFILE:
                        folder = StorageUtils.getFolder("avatars/");
                        target = new File(folder + login + AVATAR_MY_OWN_POSTFIX);
                        break;
                    case TEMP_THUMBNAIL:
                        folder = StorageUtils.getFolder("temp/");
                        target = new File(folder + login + AVATAR_THUMBNAIL_POSTFIX);
                        break;
                    case VIDEO:
                        folder = StorageUtils.getFolder("contactVideo/");
                        target = getFileContactVideo(login);
                        break;
                    case GROUP_VIDEO:
                        folder = StorageUtils.getFolder("groupVideo/");
                        target = getFileGroupChatVideo(login);
                        break;
                    case GROUP_VIDEO_THUMBNAIL:
                        folder = StorageUtils.getFolder("groupVideo/thumb/");
                        target = getFileGroupChatVideoThumb(login);
                        break;
                    default:
                        folder = StorageUtils.getFolder("avatars/");
                        target = new File(folder + login + AVATAR_FULL_SIZE_POSTFIX);
                }
                // Checked before the file is opened, so a login such as "../x" that resolves
                // outside its folder creates nothing.
                if (!isInFolder(target, folder)) {
                    Log.e("AvatarManager: avatar path outside of its folder for: " + login);
                    return DOWNLOAD_ERROR;
                }
                // Opening truncates any existing file, so a read that fails partway leaves a
                // partial file in place.
                f = new FileOutputStream(target);

                streamFile = mResponse.getEntity().getContent();

                // Read response
                byte[] buffer = new byte[maxBufferSize];
                int len1;
                while ((len1 = streamFile.read(buffer)) != -1) {
                    f.write(buffer, 0, len1);
                }
                // The explicit closes come first; closeQuietly in finally handles the early-return
                // and exception paths, and closing an already-closed stream again has no effect.
                f.close();
                streamFile.close();
            } catch (IllegalStateException e) {
                Log.e("AvatarManager", e);
                return DOWNLOAD_ERROR;
            } catch (IOException e) {
                Log.e("AvatarManager", e);
                return DOWNLOAD_ERROR;
            } finally {
                closeQuietly(f);
                closeQuietly(streamFile);
                mHttpClient.getConnectionManager().shutdown();
            }
        }
        mHttpClient.getConnectionManager().shutdown();
        return DOWNLOAD_OK;
    }


    /**
     * Path helpers matching the download targets: "bob" gives the contactVideo folder plus
     * "bob.mp4", and the group-video thumbnail helper gives groupVideo/thumb plus "bob.jpg".
     */
    public static String getFileContactVideoPath(String videoPath) {
        return StorageUtils.getFolder("contactVideo/") + videoPath + ".mp4";
    }

    /**
     * Builds the same string as getFileGroupChatVideoPath.
     */
    public static String getFileGroupVideoPath(String videoPath) {
        return StorageUtils.getFolder("groupVideo/") + videoPath + ".mp4";
    }

    public static File getFileContactVideo(String path) {
        return new File(getFileContactVideoPath(path));
    }

    public static File getFileGroupChatVideo(String path) {
        return new File(getFileGroupChatVideoPath(path));
    }

    public static String getFileGroupChatVideoPath(String path) {
        return StorageUtils.getFolder("groupVideo/") + path + ".mp4";
    }

    public static File getFileGroupChatVideoThumb(String path) {
        return new File(getFileGroupChatVideoThumbPath(path));
    }

    public static String getFileGroupChatVideoThumbPath(String path) {
        return StorageUtils.getFolder("groupVideo/thumb/") + path + ".jpg";
    }

    /**
     * Chooses the target file in getAvatarFromEndpoint; THUMBNAIL and TEMP_THUMBNAIL also differ
     * in requested size and folder.
     */
    public static enum AvatarType {
        FULL_SIZE, THUMBNAIL, MY_PROFILE, TEMP_THUMBNAIL, VIDEO, GROUP_VIDEO, GROUP_VIDEO_THUMBNAIL;
    }

    /**
      Used for upload new profile avatar.
     */

    public void setMyAvatarImageBitmap(Bitmap bitmap) {
        try {
        	Settings s = VippieApplication.getSettings();
            FileOutputStream out = new FileOutputStream(StorageUtils.getFolder("avatars/") + s.getUserName() + "av.jpg");
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                out.close();
            }
            notifyMyAvatarDownloaded();
        } catch (Exception e) {
            Log.e("storeAvatarImageBitmap", e);
        }

    }


    /**
    Getts avatar from cache
     */
    public String getMyAvatarUri() {
    	Settings s = VippieApplication.getSettings();
        if (new File(StorageUtils.getFolder("avatars/") + s.getUserName() + "av.jpg").exists()) {
            return StorageUtils.getFolder("avatars/") + s.getUserName() + "av.jpg";

        } else {
            return null;
        }
    }
    
    /**
     * Deletes only the local own-avatar file and always notifies listeners, even when there was no
     * file.
     */
    public void removeMyAvatar() {
    	Settings s = VippieApplication.getSettings();
        File path = new File(StorageUtils.getFolder("avatars/") + s.getUserName() + "av.jpg");

        if (path.exists()) {
            path.delete();
        }
        notifyMyAvatarDownloaded();
    }


    /**
     * URL-encoded variant of the download: it always authorizes with the user's credentials and
     * has no status check, so any response body is written. Only THUMBNAIL, MY_PROFILE and
     * TEMP_THUMBNAIL have their own targets; every other type goes to avatars/<login>.jpg.
     */
    private int getAvatarFromEndpoint(String login, AvatarType type, ArrayList<NameValuePair> values, String requestLink) {
        HttpClient mHttpClient = new DefaultHttpClient();

        final HttpPost mPost = new HttpPost(requestLink);

        final Settings settings = VippieApplication.getSettings();
        String credentials = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        mPost.setHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        
        String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
        mPost.setHeader("User-Agent", userAgent);

        HttpResponse mResponse;
        try {
            mPost.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
            mResponse = mHttpClient.execute(mPost);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return DOWNLOAD_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return DOWNLOAD_ERROR;
        }

        if (mResponse != null) {
            try {

                FileOutputStream f;

                int maxBufferSize = 50 * 1024;

                File target;
                String folder;
                switch (type) {
                    case THUMBNAIL:
                        folder = StorageUtils.getFolder("avatars/");
                        target = new File(folder + login + AVATAR_THUMBNAIL_POSTFIX);
                        break;
                    case MY_PROFILE:
                        folder = StorageUtils.getFolder("avatars/");
                        target = new File(folder + login + AVATAR_MY_OWN_POSTFIX);
                        break;
                    case TEMP_THUMBNAIL:
                        folder = StorageUtils.getFolder("temp/");
                        target = new File(folder + login + AVATAR_THUMBNAIL_POSTFIX);
                        break;
                    default:
                        folder = StorageUtils.getFolder("avatars/");
                        target = new File(folder + login + AVATAR_FULL_SIZE_POSTFIX);
                }
                if (!isInFolder(target, folder)) {
                    Log.e("AvatarManager: avatar path outside of its folder for: " + login);
                    return DOWNLOAD_ERROR;
                }
                f = new FileOutputStream(target);

                InputStream streamFile = mResponse.getEntity().getContent();

                // Read response
                byte[] buffer = new byte[maxBufferSize];
                int len1;
                while ((len1 = streamFile.read(buffer)) != -1) {
                    f.write(buffer, 0, len1);
                }

                f.close();
                streamFile.close();

            } catch (IllegalStateException e) {
                e.printStackTrace();
                return DOWNLOAD_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                return DOWNLOAD_ERROR;
            }

        }
        mHttpClient.getConnectionManager().shutdown();
        return DOWNLOAD_OK;
    }


	/**
	 * Hashes the string's bytes, in the platform default charset, with MD5 and appends
	 * Integer.toHexString of each byte masked to 0–255; returns "" if MD5 is unavailable.
	 */
	public String md5(String string) {
        String md5 = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(string.getBytes());
            byte[] digest = m.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                hexString.append(Integer.toHexString(0xFF & digest[i]));
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Tells the sync paths whether to update an existing row or insert a new one; the cursor is
     * closed on both branches.
     */
    public boolean containNumber(String login) {
        Log.d("checking if vippie login is in avatars database for: " + login);
        boolean result;

        // This lookup matches with =, the same as the update methods, so a row reported here is
        // the row those updates change.
        Cursor c = mDb.query(true, "vippie_avatars", new String[]{"vippie_login"}, "vippie_login = ?", new String[]{login}, null, null, null, null);
        if (c.moveToFirst()) {
            result = true;
            c.close();
            Log.d("Avatars database contains " + login);
        } else {
            result = false;
            c.close();
        }
        return result;
    }

    /**
     * New rows store the string "null", not SQL NULL, in both filename columns;
     * getThumbnailFilename and handleAvatarGet compare against that string.
     */
    private void insertAvatar(String vippieLogin, String avatarLastChange, String downloaded) {
        ContentValues values = new ContentValues();
        values.put("vippie_login", vippieLogin);
        values.put("avatar_last_change", avatarLastChange);
        values.put("downloaded", downloaded);
        values.put("avatar_thumbnail_fialename", "null");
        values.put("avatar_filename", "null");
        mDb.insert("vippie_avatars", null, values);
    }

    /**
     * Matches with LIKE, so "%" or "_" in the login act as wildcards and can delete several rows;
     * returns the number of rows deleted.
     */
    public int deleteAvatar(String vippieLogin) {
        String where = "vippie_login LIKE ? ";
        String[] whereArgs = {vippieLogin};
        return mDb.delete("vippie_avatars", where, whereArgs);
    }

    /**
     * Returns the stored thumbnail filename, or the string "null" when the login or database is
     * null, no row matches or the query throws. Matches with LIKE, unlike the update methods.
     */
    public String getThumbnailFilename(String login) {
        int columnIndex = 0;
        String avatarThumbnail = "null";
        if (login == null || mDb == null) {
            return avatarThumbnail;
        } else {
            try {
                Cursor cursor = mDb.query(true, "vippie_avatars", new String[]{"avatar_thumbnail_fialename"}, "vippie_login LIKE ?", new String[]{login}, null, null, null, null);
                if (cursor.moveToFirst()) {
                    avatarThumbnail = cursor.getString(columnIndex);
                    cursor.close();
                } else {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("AvatarsManager: problem getting avatarThumbnail filename");
            }
            return avatarThumbnail;
        }
    }

    /**
     * Updates with an exact match and returns the number of changed rows: 0 when the login has no
     * row, in which case nothing is recorded.
     */
    public int setThumbnailFilename(String login, String filename) {
        ContentValues values = new ContentValues();
        values.put("avatar_thumbnail_fialename", filename);
        return mDb.update("vippie_avatars", values, "vippie_login = ?", new String[]{login});
    }

    /**
     * Same lookup as getThumbnailFilename, for the full-size column; "null" when there is no row
     * or the query fails.
     */
    private String getAvatarFilename(String login) {
        int columnIndex = 0;
        String avatarFilename = "null";
        if (login == null) {
            return avatarFilename;
        } else {
            try {
                Cursor cursor = mDb.query(true, "vippie_avatars", new String[]{"avatar_filename"}, "vippie_login LIKE ?", new String[]{login}, null, null, null, null);
                if (cursor.moveToFirst()) {
                    avatarFilename = cursor.getString(columnIndex);
                    cursor.close();
                } else {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("AvatarsManager: problem getting avatar filename");
            }
            return avatarFilename;
        }
    }

    /**
     * Gets full path of avatar filename by vippie login. If not exists initiates avatar download from server.
     *
     * @param login
     * @return full path to avatar or 'null' string
     */
    public String getAvatarFullPath(String login) {
        String avatarFilename = "null";
        if (login == null) {
            return avatarFilename;
        } else {
            String path = StorageUtils.getFolder("avatars/") + login + AVATAR_FULL_SIZE_POSTFIX;
            if (isFileExists(path)) {
                return path;
            } else {
                // The download is only queued; this call returns "null" at once, and the path
                // becomes available after onNewAvatarDownloaded fires. handleAvatarGet fetches
                // nothing for logins without a recorded thumbnail.
                handleAvatarGet(login);
                avatarFilename = "null";

                return avatarFilename;
            }
        }
    }

    private boolean isFileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Closes when non-null and logs a close failure instead of throwing, so it is usable in
     * finally blocks.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e("AvatarManager", e);
            }
        }
    }

    /**
     * Compares canonical paths: with folder "/data/avatars", "/data/avatars/../x.jpg" resolves to
     * "/data/x.jpg" and is rejected. The separator appended to the base keeps
     * "/data/avatarsX/a.jpg" out, and the folder itself is not inside itself. A canonicalization
     * error counts as outside.
     */
    private static boolean isInFolder(File file, String folder) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Exact-match update; returns rows changed, 0 when the login has no row.
     */
    public int setAvatarFilename(String login, String filename) {
        ContentValues values = new ContentValues();
        values.put("avatar_filename", filename);
        return mDb.update("vippie_avatars", values, "vippie_login = ?", new String[]{login});
    }

    /**
     * Returns the stored timestamp, or "" when no row matches; handleCheck calls it only after
     * containNumber has found the row.
     */
    public String getAvatarLastChange(String login) {
        String avatarLastChange = "";
        Cursor cursor = mDb.query(true, "vippie_avatars", new String[]{"avatar_last_change"}, "vippie_login LIKE ?", new String[]{login}, null, null, null, null);
        if (cursor.moveToFirst()) {
            avatarLastChange = cursor.getString(0);
            cursor.close();
        } else {
            cursor.close();
        }
        return avatarLastChange;
    }

    /**
     * Sorts on the stored text, so the newest entry comes first only when every timestamp shares
     * one fixed-width format such as 1900-01-01T00:00:00. Returns null on an empty table, which
     * makes doCheck ask for everything.
     */
    public String getAvatarsNewestChange() {
        String avatarLastChange = null;
        if (mDb == null)
            mDb = VippieDatabase.getDatabase();
        Cursor cursor = mDb.query(true, "vippie_avatars", new String[]{"avatar_last_change"}, null, null, null, null, "avatar_last_change DESC", null);
        if (cursor.moveToFirst()) {
            avatarLastChange = cursor.getString(0);
            cursor.close();
            Log.d("Newest alc is: " + avatarLastChange);
        } else {
            cursor.close();
        }
        return avatarLastChange;
    }

    /**
     * Exact-match update; String.valueOf turns a null login into the text "null".
     */
    public int setDownloadState(String login, String downloaded) {
        ContentValues values = new ContentValues();
        values.put("downloaded", downloaded);
        return mDb.update("vippie_avatars", values, "vippie_login = ?", new String[]{String.valueOf(login)});
    }

    /**
     * Returns "1", "0" or null when no row matches, the three cases getDownloadStateString
     * distinguishes.
     */
    public String getDownloadState(String login) {
        String downloaded = null;
        Cursor cursor = mDb.query(true, "vippie_avatars", new String[]{"downloaded"}, "vippie_login LIKE ?", new String[]{login}, null, null, null, null);
        if (cursor.moveToFirst()) {
            downloaded = cursor.getString(0);
            cursor.close();
        } else {
            cursor.close();
        }
        return downloaded;
    }

    /**
     * null gives "not exist", "1" gives "downloaded", any other value "not downloaded".
     */
    public String getDownloadStateString(String download) {
        return download == null ? "not exist" : FILE_EXIST.equals(download) ? "downloaded" : "not downloaded";
    }

    /**
     * Rewrites an existing row with a new timestamp and state and resets both filename columns to
     * "null", so old files are no longer referenced; it never inserts and returns 0 when the login
     * has no row.
     */
    public int setNewLastChange(String vippieLogin, String aLastChange, String downloaded) {
        ContentValues values = new ContentValues();
        values.put("vippie_login", vippieLogin);
        values.put("avatar_last_change", aLastChange);
        values.put("downloaded", downloaded);
        values.put("avatar_thumbnail_fialename", "null");
        values.put("avatar_filename", "null");
        return mDb.update("vippie_avatars", values, "vippie_login = ?", new String[]{vippieLogin});
    }

    /**
     * LIKE with "0", which has no wildcards, acts as equality; the distinct query returns each
     * login once, since each row has a single downloaded value.
     */
    public List<String> getNotDownloaded() {
        List<String> loginsToGet = new ArrayList<String>();
        Cursor cursor = mDb.query(true, "vippie_avatars", new String[]{"vippie_login", "downloaded"}, "downloaded LIKE ?", new String[]{"0"}, null, null, null, null);
        while (cursor.moveToNext()) {
            loginsToGet.add(cursor.getString(0));
        }
        cursor.close();
        return loginsToGet;
    }

    /**
     * The open, ready, close, registration-start and accounts callbacks do nothing here.
     */
    @Override
    public void onOpen(ISipManager sipManager) {
    }

    @Override
    public void onReady(ISipManager sipManger) {
    }

    @Override
    public void onClose(ISipManager sipManager) {
    }
    
    @Override
    public void onRegistrationStarted(ISipManager sipManager) {
    }
    
    /**
     * Syncs only on the change into registered: lastStatus 401 with status 200 calls init(), while
     * repeated 200 reports do nothing, so a re-registration does not start another check.
     */
    @Override
    public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, final String statusText) {
        // if we registered
        if (status == 200 && (lastStatus != 200)) {
            // init avatar manager
            Log.d("AvatarsManager: sip changed from unregistered into registered so init()");
            init();
        }
    }
    
    @Override
    public void onAccounts(ISipManager sipManger) {
    }
    
    /**
     * Decodes <login>av.jpg from the avatars folder; BitmapFactory.decodeFile returns null when
     * the file is missing or cannot be decoded.
     */
    public static Bitmap loadAvatarImageBitmap(String login) {
        return BitmapFactory.decodeFile(StorageUtils.getFolder("avatars/") + login + "av.jpg");
    }

}
