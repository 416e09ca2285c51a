/*
 * Uploads a file attachment to the server in two stages and reports progress and outcome as
 * events. A multipart POST sends the recipients and an optional thumbnail; if it answers 200 with
 * a body longer than three characters, that body is taken as an id and the file itself is sent in
 * resumable chunks to a URL built from it. Chunk progress goes through publishProgress to Progress
 * events, and the final Result goes to a ProgressStateChange event, in both cases only when an
 * EventData was given. Uploads run as an AsyncTask or synchronously through uploadToServerSync,
 * and recipients for an existing attachment are set separately with a PUT.
 */
package unique.packagename.attachement;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.jalvatra.settings.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.TextUtils;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

// upload attachment

public class AttachmentUploader extends AsyncTask<Void, Pair<Long, Long>, AttachmentUploader.Result> {
    /**
     * Path used for the first POST and also as the base of the chunk upload URL, which appends "/"
     * and the id returned by that POST.
     */
    private static final String UploadLink = "/attachment-chunk";
    /**
     * Path for the PUT that sets recipients; the attachment id is appended after a "/".
     */
    private static  final String UploadParticipantsLink = "/attachment";
    public static final String TAG = AttachmentUploader.class.getSimpleName();
    /**
     * Set to SYNC by runInSyncMode.
     */
    private Mode mode = Mode.ASYNC;
    private final String path;
    private final String destinationNumber;
    private final String contentType;
    /**
     * May be null, in which case no Progress or ProgressStateChange events are published for this
     * upload.
     */
    private final EventData eventForProgress;
    private String thumbPath;

    private enum Mode {
        SYNC, ASYNC
    }

    private AttachmentUploader(String path, String destinationNumber, String contentType, String thumbPath, EventData eventForProgress) {
        this.path = path;
        this.destinationNumber = destinationNumber;
        this.contentType = contentType;
        this.thumbPath = thumbPath;
        this.eventForProgress = eventForProgress;
    }

    /**
     * Builds an uploader and runs it on the calling thread, so it blocks until both upload stages
     * finish and returns the Result directly.
     */
    public static Result uploadToServerSync(String path, String destinationNumber, String contentType, String thumbPath, EventData eventData) {
        AttachmentUploader upload = new AttachmentUploader(path, destinationNumber, contentType, thumbPath, eventData);
        return upload.runInSyncMode();
    }

    /**
     * Sends the recipients in field "r" to the attachment named by attId and returns the HTTP
     * status, or HttpActionResponse.Code.IO_EXCEPTION if the request throws; the client's
     * connections are shut down either way.
     */
    public static int uploadParticipantsToServer(String destinationNumber, String attId) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPut put = buildHttpPutRequest(attId);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addTextBody("r", destinationNumber);
        put.setEntity(builder.build());

        int resultCode = HttpActionResponse.Code.IO_EXCEPTION;
        try {
            HttpResponse response = client.execute(put);
            resultCode = response.getStatusLine().getStatusCode();
        } catch (IOException e) {
            Log.e(TAG, "UploadRecipientsToServer", e);
        } finally {
            client.getConnectionManager().shutdown();
        }
        return resultCode;
    }

    @Override
    protected Result doInBackground(Void... params) {
        // Any IOException from either stage becomes Result("-1", 0), whose two-character code is
        // later treated as a failure.
        final Result ret;
        try {
            ret = uploadAttachment(path, destinationNumber, contentType, thumbPath, eventForProgress);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            return new Result("-1", 0l);
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Result result) {
        onPostExecuteSync(result);
    }

    /**
     * Tells success from failure by the length of statusCode: an id longer than three characters
     * means success, while a numeric code such as "404", "0" or "-1" has at most three and
     * publishes an error carrying that code. For example, "abcd" publishes SUCCESSFUL with
     * result.size.
     */
    protected void onPostExecuteSync(Result result) {
        if (eventForProgress != null) {
            if (result.statusCode.length() > 3) {
                ProgressStateChange pProgress = ProgressStateChange.newInstance(eventForProgress, result.size);
                pProgress.publish();
            } else {
                ProgressStateChange pProgress = ProgressStateChange.newErrorInstance(eventForProgress, result.statusCode);
                pProgress.publish();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Pair<Long, Long>... values) {
        if (eventForProgress != null) {
            // values[0] is built by updateProgress as (sentBytes, sizeInBytes), which matches the
            // argument order of Progress.newInstance.
            Progress progress = Progress.newInstance(eventForProgress, values[0].first, values[0].second);
            progress.publish();
        }
    }

    /**
     * On a 200 response the body decides the path: longer than three characters starts the chunked
     * upload of the file, otherwise the body itself is returned as the code with size 0. A non-200
     * status is returned as its number in text. After a chunked upload, status 200 returns the id
     * with the file size; any other status returns that status.
     */
    private Result uploadAttachment(String path, String destinationNumber, String contentType, String thumbPath, @Nullable EventData eventForProgress) throws IOException {
        Log.d(TAG, "uploadAttachment path:" + path + " receivers:" + destinationNumber);
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost post = buildHttpRequest();
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Recipients go in the "r" form field, the same field name the PUT uses.
        builder.addTextBody("r", destinationNumber);
        long bigFileSize = 0l;
        // A missing or empty thumbnail path, or a file that does not exist, just leaves the
        // thumbnail part out instead of failing the request.
        if (!TextUtils.isEmpty(thumbPath)) {
            File thumb = new File(thumbPath);
            if (thumb.exists()) {
                builder.addPart("thumbnail", new FileBody(thumb, ContentType.create("image/jpg"), thumb.getName()));
            }
        }

        post.setEntity(builder.build());
        try {
        HttpResponse response = client.execute(post);
        int status = response.getStatusLine().getStatusCode();

        final Result ret;
        if (status == 200) {
            String uriforbigfile = getBodyResponse(response);
            Log.d(TAG, "uploadAttachment path:" + path + " status:" + status + " uri for chunking:" + uriforbigfile);
            if (uriforbigfile.length() > 3) {
                // The chunk URL is the server URI for UploadLink plus "/" plus the id from the
                // first response, e.g. ".../attachment-chunk/abcd".
                Result result = sendBigFileViaChunkingSender(VippieApplication.getWAServersProvider().createUri(UploadLink) + "/" + uriforbigfile, path, contentType, eventForProgress);
                // Result.statusCode here is always a number in text ("0" on failure), so parseInt
                // succeeds.
                status = Integer.parseInt(result.statusCode);
                bigFileSize = result.size;
                ret = status == 200 ? new Result(uriforbigfile, bigFileSize) : new Result(Integer.toString(status), bigFileSize);
            } else {
                ret = new Result(uriforbigfile, bigFileSize);
            }
        } else {
            ret = new Result(Integer.toString(status), bigFileSize);
        }
        return ret;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    @NonNull
    private String getBodyResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        InputStream is = entity.getContent();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        final byte[] sBuffer = new byte[512];
        int readBytes = 0;
        while ((readBytes = is.read(sBuffer)) != -1) {
            content.write(sBuffer, 0, readBytes);
        }
        String uriforbigfile = new String(content.toByteArray());
        is.close();
        content.close();
        return uriforbigfile;
    }

    /**
     * Sends the file through MediaHttpUploader's resumable protocol with Basic credentials and the
     * dialer user agent on the initiation request. Returns the final HTTP status with the file
     * length. On IOException it publishes an error event here and returns "0", which
     * onPostExecuteSync then also reports as an error.
     */
    private Result sendBigFileViaChunkingSender(String requestLink, String filepath, String contentType, @Nullable EventData eventForProgress) {
        long bigFileSize = 0l;
        com.google.api.client.http.HttpResponse chsResponse = null;
        InputStream bigFileStream = null;
        try {
            Settings settings = VippieApplication.getSettings();
            MediaHttpUploader uploader;
            File bigFile = new File(filepath);
            bigFileStream = new BufferedInputStream(new FileInputStream(bigFile));
            InputStreamContent mediaContent = new InputStreamContent(contentType, bigFileStream);
            // The length is set explicitly from the file so the uploader and the progress listener
            // know the total size in advance.
            mediaContent.setLength(bigFile.length());
            HttpTransport transport = new NetHttpTransport();

            bigFileSize = mediaContent.getLength();
            uploader = new MediaHttpUploader(mediaContent, transport, null);
            if (eventForProgress != null) {
                uploader.setProgressListener(new ProgressListener(mediaContent.getLength()));
            }
            // Each chunk is 524288 bytes (512 KiB), so a 2 MiB file goes in four requests, each of
            // which triggers a progress callback.
            uploader.setChunkSize(524288);
            HttpHeaders headers = new HttpHeaders();
            headers.setUserAgent(ResellerHttpAuthorizationHelper.getDialerUserAgent());
            headers.setBasicAuthentication(settings.getUserName(), settings.getPassword());
            uploader.setInitiationHeaders(headers);

            Log.d(TAG, "start sending big file for path:" + filepath);
            chsResponse = uploader.upload(new GenericUrl(requestLink));
            Log.d(TAG, "end sending big file for path: " + filepath + " with status:" + chsResponse.getStatusCode());
            return new Result(String.valueOf(chsResponse.getStatusCode()), bigFileSize);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            final String httpStr;
            // The response is only assigned after upload returns, so in this catch block it is
            // normally null and the fail code is empty.
            if (chsResponse == null) {
                httpStr = "";
            } else {
                httpStr = " " + chsResponse.getStatusCode();
            }
            if (eventForProgress != null) {
                ProgressStateChange pProgress = ProgressStateChange.newErrorInstance(eventForProgress, httpStr);
                pProgress.publish();
            }
            return new Result("0", bigFileSize);
        } finally {
            if (bigFileStream != null) {
                try {
                    bigFileStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Credentials are Base64 encoded as "user:password" with NO_WRAP, since a line break inside
     * the Authorization header would corrupt it.
     */
    private HttpPost buildHttpRequest() throws IOException {
        Settings settings = VippieApplication.getSettings();
        HttpPost result = new HttpPost(VippieApplication.getWAServersProvider().createUri(UploadLink));
        String credentials = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        result.setHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        result.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        return result;
    }

    private static HttpPut buildHttpPutRequest(String attID) {
        Settings settings = VippieApplication.getSettings();
        HttpPut result = new HttpPut(VippieApplication.getWAServersProvider().createUri(UploadParticipantsLink) + "/" + attID);
        String credentials = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        result.setHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        result.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        return result;
    }

    /**
     * Runs the AsyncTask callbacks in order directly on the calling thread instead of through
     * execute, and calls onPostExecuteSync itself because onPostExecute is never invoked this way.
     */
    public AttachmentUploader.Result runInSyncMode() {
        Result result;
        mode = Mode.SYNC;
        onPreExecute();
        result = doInBackground();
        onPostExecuteSync(result);
        return result;
    }


    /**
     * Takes (size, sent) but publishes the pair as (sent, size), the order onProgressUpdate reads.
     */
    private void updateProgress(long sizeInBytes, long sentBytes) {
        publishProgress(new Pair<>(sentBytes, sizeInBytes));
    }

    /**
     * Holds the total size fixed at creation and reports MediaHttpUploader's uploaded byte count
     * against it after each progress change.
     */
    private class ProgressListener implements MediaHttpUploaderProgressListener {
        private long size = 0l;

        public ProgressListener(long sizeInBytes) {
            this.size = sizeInBytes;
        }

        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            long sent = uploader.getNumBytesUploaded();
            updateProgress(size, sent);
        }
    }

    /**
     * statusCode holds either the attachment id on success or a numeric code in text on failure;
     * size is the uploaded file length, or 0 when no chunked upload ran.
     */
    public class Result {
        public final String statusCode;
        public final long size;

        public Result(String statusCode, long size) {
            this.statusCode = statusCode;
            this.size = size;
        }
    }
}
