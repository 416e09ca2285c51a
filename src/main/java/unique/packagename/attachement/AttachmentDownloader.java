/*
 * Downloads one attachment into a file, either as an AsyncTask or on the calling thread through
 * runInSyncMode. When no Type is given, doInBackground POSTs a multipart form to the download
 * handler using a fixed Basic header and optional size hints. When a Type is given, it sends a GET
 * to a per-type URL signed with the user's own credentials. A 200 body is streamed into a
 * timestamped temporary file, reported as (sent, total) progress and then renamed to the target
 * path. When an event is attached, progress and the final Result are published against it.
 * Original incoming media can be redirected to public storage, depending on the chat's policy.
 */
package unique.packagename.attachement;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.jalvatra.settings.Settings;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.StorageUtils;

/**
 * Progress values are Pair(sent bytes, total bytes).
 */
public class AttachmentDownloader extends AsyncTask<Void, Pair<Long, Long>, AttachmentDownloader.Result> {
    private static final String TAG = AttachmentDownloader.class.getSimpleName();
    /**
     * getContentLength reports a negative value when the length is unknown, so failure needs a
     * distinct sentinel that no real length can equal.
     */
    private static final long DOWNLOAD_FAILED = Long.MIN_VALUE;
    public static final String DownloadLinkGET = "/attachment";
    public static final String DownloadLink = "/download.ashx";
    /**
     * A fixed header used only by the POST request, not built from the user's own login.
     */
    private static final String BASIC_AUTH = "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP);
    private Context context;
    private String path;
    private String attachmentId;
    /**
     * A null type selects the POST form. ORIG or THUMB selects the GET URL.
     */
    private Type type = null;
    /**
     * Zero width or height leaves the w and h parts out of the POST.
     */
    private int maxWidth = 0;
    private int maxHeight = 0;
    private EventData eventForProgress;
    /**
     * runInSyncMode switches this to SYNC so that progress bypasses publishProgress.
     */
    private AttachmentDownloader.Mode mode = AttachmentDownloader.Mode.ASYNC;

    public AttachmentDownloader(Context context, Type type, String active_path, String attachmentId, int maxWidth, int maxHeight, @Nullable EventData eventForProgress) {
        this.context = context;
        this.type = type;
        this.path = active_path;
        this.attachmentId = attachmentId;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.eventForProgress = eventForProgress;
    }

    /**
     * Leaves maxWidth and maxHeight at 0, so a POST download sends no size hints.
     */
    public AttachmentDownloader(Context context, Type type, String active_path, String attachmentId, @Nullable EventData eventForProgress) {
        this.context = context;
        this.type = type;
        this.path = active_path;
        this.attachmentId = attachmentId;
        this.eventForProgress = eventForProgress;
    }

    @Override
    protected void onPostExecute(Result result) {
        //broadcast only in async way
        onPostExecuteSync(result);
    }

    /**
     * Publishes nothing without an event or a result. Failures publish the code as text, for
     * example "-1" after an exception or "404".
     */
    protected void onPostExecuteSync(Result result) {

        if (null != eventForProgress) {
            if (null != result) {
                ProgressStateChange progress;
                if (result.statusCode.equals(HttpStatus.SC_OK)) {
                    progress = ProgressStateChange.newInstance(getAttachmentTypeForProgress(), eventForProgress, result.size);
                } else {
                    progress = ProgressStateChange.newErrorInstance(getAttachmentTypeForProgress(), eventForProgress, result.statusCode.toString());
                }
                progress.publish();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Pair<Long, Long>... values) {
        //update progress only in async way
        onProgressUpdateSync(values);
    }

    protected void onProgressUpdateSync(Pair<Long, Long>... values){

        if (null != eventForProgress) {
            // Only the first pair is read, and updateProgress always passes exactly one.
            Progress.newInstance(getAttachmentTypeForProgress(), eventForProgress, values[0].first, values[0].second).publish();
        }
    }

    @Override
    protected Result doInBackground(Void... params) {
        Result result;
        long size = 0;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            Log.d(TAG, "start downloading attachment id:" + attachmentId + " path:" + path);
            HttpResponse response = httpClient.execute(type == null ? buildHttpPostRequest(attachmentId, maxWidth, maxHeight) : buildHttpGetRequest(type, attachmentId));
            int responseStatus = response.getStatusLine().getStatusCode();
            Log.d(TAG, "downloaded attachment id:" + attachmentId + " with response:" + responseStatus);

            // Any non-200 status skips the body, leaving size at 0.
            if (responseStatus == HttpStatus.SC_OK) {
                size = downloadStreamToFile(context, path, response);
            }
            // Examples: 200 with a failed save gives Result(-1, 0), 404 gives Result(404, 0), and
            // 200 with an unknown length gives Result(200, -1).
            result = size == DOWNLOAD_FAILED ? new Result(-1, 0) : new Result(responseStatus, size);
        } catch (IOException ex) {
            Log.e(TAG, "", ex);
            result = new Result(-1, 0);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "", ex);
            result = new Result(-1, 0);
        } finally {
            // Runs on every path, so the connection manager of this per-call client is released
            // even after an exception.
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Returns the Content-Length header value, not the bytes counted, or DOWNLOAD_FAILED if the
     * file was not saved.
     */
    private long downloadStreamToFile(Context context, String active_path, HttpResponse response) {
        Calendar c = Calendar.getInstance();
        SafeSimpleDateFormat df = new SafeSimpleDateFormat("yyyyddMMHHmmss");
        boolean saveInPublicStorage = false;
        StorageUtils.StorageType storageType = StorageUtils.StorageType.HIDDEN;
        String path = active_path;
        // isMediaFile returns false for a null event, and the && stops evaluation there, so
        // isIncoming is never called on null.
        if (isMediaFile(eventForProgress) && eventForProgress.isIncoming() && isType(Type.ORIG)) {
            saveInPublicStorage = isSaveIncomingMediaEnabled(eventForProgress);
            if (saveInPublicStorage) {
                storageType = StorageUtils.StorageType.PUBLIC;
                // Keeps only the file name, so ".../a/photo.jpg" becomes "photo.jpg" inside the
                // public attachments folder.
                String name = path.substring(path.lastIndexOf("/") + 1);
                path = StorageUtils.getFolder("attachments/", storageType) + name;
                eventForProgress.addFlag(EventsContract.DataColumns.Flags.FLAG_OPEN_STORAGE);
                // The event is flagged and saved before the download so that it records that its
                // file lives in public storage.
                eventForProgress.saveForProcessing(context);
            }
        }
        // download into a temporary file first, then rename it to the target path
        String tempPath = StorageUtils.getFolder("attachments/", storageType) + df.format(c.getTime());
        File f = new File(tempPath);
        long size = 0;
        FileOutputStream file = null;
        InputStream in = null;
        try {
            int maxBufferSize = 50 * 1024;
            file = new FileOutputStream(f);
            in = response.getEntity().getContent();
            // This header value, which may be negative when unknown, is both the reported total
            // and the return value. It is not the count of bytes read.
            size = response.getEntity().getContentLength();
            long sent = 0;
            byte[] buffer = new byte[maxBufferSize];
            int len1 = 0;
            while ((len1 = in.read(buffer)) != -1) {
                file.write(buffer, 0, len1);
                sent += len1;
                // Progress is reported after every read of up to 50 KB.
                updateProgress(size, sent);
            }
            file.close();
            in.close();
            // Only public saves are registered through StorageUtils, and only when a factory
            // exists for the event's type and subtype.
            if (renameFile(tempPath, path)) {
                if (saveInPublicStorage) {
                    IEventFactory factory = EventFactoryProvider.getFactoryByType(eventForProgress.getType(), eventForProgress.getSubtype());
                    if (null != factory) {
                        StorageUtils.updateMediaContentProvider(context, factory.newData(eventForProgress));
                    }
                }
            } else {
                throw new IOException("could not move the downloaded file to " + path);
            }

        } catch (Throwable t) {
            Log.e(TAG, "AttachmentManager error downloading file", t);
            closeQuietly(file);
            closeQuietly(in);
            size = DOWNLOAD_FAILED;
            if (f.exists()) {
                f.delete();
            }
        }
        return size;
    }

    private Progress.AttachmentSizeType getAttachmentTypeForProgress() {
        // Anything other than ORIG, including a null type, counts as a thumbnail.
        return isType(Type.ORIG) ? Progress.AttachmentSizeType.FULL : Progress.AttachmentSizeType.THUMBNAIL;
    }

    private boolean isType(Type type) {
        return this.type != null && this.type.equals(type);
    }

    private boolean isMediaFile(EventData event) {
        boolean result = false;
        if (null != event) {
            switch (event.getSubtype()) {
                case EventsContract.Image.CONTENT_ITEM_SUBTYPE:
                case EventsContract.Video.CONTENT_ITEM_SUBTYPE:
                case EventsContract.Audio.CONTENT_ITEM_SUBTYPE:
                case EventsContract.File.CONTENT_ITEM_SUBTYPE:
                    result = true; //there is a file
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    private boolean isSaveIncomingMediaEnabled(EventData event) {
        Policy policy;
        // Group-chat events look up the group-chat policy by group id. Others use the
        // per-user policy. A policy never written falls back to the global setting.
        if (event.getType() == EventsContract.GroupChat.CONTENT_ITEM_TYPE) {
            policy = new PoliciesRepository().fetch(event.getRemoteSipUri().getGroupChatId(), Policy.TYPE_GROUP_ID);
        } else {
            policy = new PoliciesRepository().fetch(event.getRemoteSipUri().getUser(), Policy.TYPE_SIP_LOGIN);
        }
        boolean saveIncomingMedia;
        if (policy.wasWritten()) {
            saveIncomingMedia = policy.enableSaveIncomingMedia();
        } else {
            saveIncomingMedia = VippieApplication.getSettings().isSaveIncomingMediaEnabled();
        }
        return saveIncomingMedia;
    }

    /**
     * For THUMB and id "42" the URL is base + "/attachment/thumbnail/42". For ORIG it is base +
     * "/attachment/42".
     */
    private HttpGet buildHttpGetRequest(Type type, String id) {
        StringBuilder attachmentUrl = new StringBuilder(VippieApplication.getWAServersProvider().createUri(DownloadLinkGET));
        attachmentUrl.append(type.getSubpath());
        attachmentUrl.append("/");
        attachmentUrl.append(id);

        HttpGet request = new HttpGet(attachmentUrl.toString());

        Settings settings = VippieApplication.getSettings();
        String auth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        request.setHeader("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), android.util.Base64.NO_WRAP) );
        request.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        return request;
    }

    /**
     * Sends the parts id and l (the user name). w and h are sent only when both are positive, so
     * 200x0 sends neither. StringBody can throw UnsupportedEncodingException, which is an
     * IOException.
     */
    private HttpPost buildHttpPostRequest(String id, int maxWidth, int maxHeight) throws IOException {

        HttpPost post =  new HttpPost(VippieApplication.getWAServersProvider().createUri(DownloadLink));
        post.setHeader("Authorization", BASIC_AUTH);
        post.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        Settings settings = VippieApplication.getSettings();

        MultipartEntity mp = new MultipartEntity();
        mp.addPart("id", new StringBody(id, "text/plain", Charset.forName("UTF-8")));
        mp.addPart("l", new StringBody(settings.getUserName(), "text/plain", Charset.forName("UTF-8")));
        if (0 < maxWidth && 0 < maxHeight) {
            mp.addPart("w", new StringBody(String.valueOf(maxWidth), "text/plain", Charset.forName("UTF-8")));
            mp.addPart("h", new StringBody(String.valueOf(maxHeight), "text/plain", Charset.forName("UTF-8")));
        }

        post.setEntity(mp);
        return post;
    }

    private void updateProgress(long all, long sent) {
        // The pair is built as (sent, all), the reverse of the parameter order.
        // onProgressUpdateSync reads first as sent and second as total.
        Pair<Long, Long> p = new Pair<Long, Long>(sent, all);
        if (this.mode == AttachmentDownloader.Mode.SYNC) {
            onProgressUpdateSync(p);
        } else {
            publishProgress(p);
        }
    }

    /**
     * Returns false when the source file is gone or renameTo fails. The downloader treats false as
     * an error.
     */
    public boolean renameFile(String from, String to) {
        File fFrom = new File(from);
        if (fFrom.exists()) {
            return fFrom.renameTo(new File(to));
        }
        return false;
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public enum Type {
        ORIG(""),
        /**
         * The subpath is inserted between "/attachment" and the id in GET URLs.
         */
        THUMB("/thumbnail");
        private String subpath;

        Type(String subpath) {
            this.subpath = subpath;
        }

        public String getSubpath() {
            return subpath;
        }
    }

    /**
     * statusCode is -1 for any local or network failure and otherwise holds the HTTP status. size
     * holds the Content-Length value.
     */
    public static class Result {
        public final Integer statusCode;
        public final long size;

        public Result(int statusCode, long size) {
            this.statusCode = statusCode;
            this.size = size;
        }

    }

    // runs the AsyncTask in sync mode, directly inside the invoking thread
    // usefull if you need to get the result synchronously
    public Result runInSyncMode() {
        // The mode is set before doInBackground so that progress calls run directly. Network I/O
        // then happens on the caller's thread, which Android forbids on the main thread.
        this.mode = AttachmentDownloader.Mode.SYNC;
        onPreExecute();
        AttachmentDownloader.Result result = doInBackground();
        onPostExecuteSync(result);
        return result;
    }

    private enum Mode {
        SYNC,
        ASYNC
    }


}
