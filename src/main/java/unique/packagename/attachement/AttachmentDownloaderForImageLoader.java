/*
 * An image-loader downloader that reads id, width and height from the query of the image URI and
 * POSTs a multipart form to that same URI. The form carries the id, the user name and optional
 * size hints, signed with a fixed Basic header. The whole response is buffered in memory so that
 * the client can be shut down before the stream is returned.
 */
package unique.packagename.attachement;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.jalvatra.settings.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import unique.packagename.VippieApplication;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

public class AttachmentDownloaderForImageLoader extends BaseImageDownloader {
    public static final String TAG = AttachmentDownloaderForImageLoader.class.getSimpleName();
    private static final String DownloadLink = "/download.ashx";
    private static final String BASIC_AUTH = "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP);
    
    public AttachmentDownloaderForImageLoader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        // Missing parameters leave id empty and the sizes at 0. A non-numeric width or height
        // throws NumberFormatException out of this method.
        String id = "";
        int width = 0;
        int height = 0;
        try {
            // For "...?id=abc&width=120&height=80" this gives id "abc", 120 and 80. Other
            // parameters are ignored.
            for(NameValuePair p: URLEncodedUtils.parse(new URI(imageUri), "UTF-8")) {
                if("id".equals(p.getName())) {
                    id = p.getValue();
                } else if("width".equals(p.getName())) {
                    width = Integer.parseInt(p.getValue());
                } else if("height".equals(p.getName())) {
                    height = Integer.parseInt(p.getValue());
                }
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "cannot parse uri", e);
            // Returns null when the URI cannot be parsed.
            return null;
        }

        Log.d(TAG, "downloading attachment id:" + id);


        HttpClient mHttpClient = new DefaultHttpClient();
        // Posts to the image URI itself, query included.
        HttpPost mPost = new HttpPost(imageUri);
        mPost.setHeader("Authorization", BASIC_AUTH);
        mPost.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        Settings settings = VippieApplication.getSettings();

        MultipartEntity mp = new MultipartEntity();
        mp.addPart("id", new StringBody(id, "text/plain", Charset.forName("UTF-8")));
        mp.addPart("l", new StringBody(settings.getUserName(), "text/plain", Charset.forName("UTF-8")));
        // w and h are sent only when both are positive.
        if (0 < width && 0 < height) {
            mp.addPart("w", new StringBody(String.valueOf(width), "text/plain", Charset.forName("UTF-8")));
            mp.addPart("h", new StringBody(String.valueOf(height), "text/plain", Charset.forName("UTF-8")));
        }

        mPost.setEntity(mp);

        try {
            HttpResponse resp = mHttpClient.execute(mPost);
            HttpEntity entity = resp.getEntity();

            // BufferedHttpEntity copies a non-repeatable body into memory, so the returned stream
            // stays readable after the shutdown in finally.
            return new BufferedHttpEntity(entity).getContent();
        } finally {
            // Also runs when execute throws, and the IOException then propagates to the image
            // loader.
            mHttpClient.getConnectionManager().shutdown();
        }
    }
}
