/*
 * Extends the image loader's downloader in three places. Contact photos are opened through the
 * content resolver, and requests to the web API server carry Basic credentials from the app
 * settings. Local files with a video MIME type are replaced by a JPEG thumbnail. If a contact
 * photo cannot be opened or a file is missing, the failure is logged and null is returned instead
 * of an exception.
 */
package unique.packagename;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.jalvatra.settings.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Image downloader that authenticates requests to the web API server and creates thumbnails for
 * local video files.
 */
public class CommonDownloader extends BaseImageDownloader {
	private static final String TAG = "CommonDownloader";
	
	public CommonDownloader(Context context)
	{
		super(context);
	}

	@Override
	protected InputStream getContactPhotoStream(Uri uri) {
		InputStream inputStream = null;

		// A URI whose path contains "photo" is opened directly as photo content. Any other URI is
		// treated as a contact URI and asked for its photo, with true requesting the
		// high-resolution one.
		if (uri.getPath().contains("photo")) {
			try {
				inputStream = context.getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException e) {
				Log.i(TAG, "cannot open photo stream FileNotFoundException:" + e.getMessage());
			}
		} else {
			try {
				inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri,
						true);
			} catch (IllegalArgumentException e) {
				Log.i(TAG, "cannot open photo stream IllegalArgumentException:" + e.getMessage());
			}
		}

		return inputStream;
	}
	
	
	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		HttpURLConnection conn = super.createConnection(url, extra);
		// Only the web API server gets the account; other hosts (maps, link previews) get none.
		if (url.startsWith(VippieApplication.getWAServersProvider().createUri(""))) {
			Settings settings = VippieApplication.getSettings();
			// The user name and password are joined as user:password and Base64-encoded with
			// NO_WRAP, so no line break ends up in the header; for example, user "a" and password
			// "b" give "Basic YTpi".
			String authString = String.format("%s:%s", settings.getUserName(), settings.getPassword());
			conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP));
		}
		
		return conn;
	}
	
	@Override
	protected InputStream getStreamFromFile(String imageUri, Object extra) throws IOException {
		// Removes the file scheme prefix to leave a plain filesystem path.
		String filePath = ImageDownloader.Scheme.FILE.crop(imageUri);
		InputStream inputStream;
			
		if (isVideoFileUri(imageUri)) {
			inputStream = getVideoThumbnailStream(filePath);
		} else {
			try {
				BufferedInputStream imageStream = new BufferedInputStream(new FileInputStream(filePath), BUFFER_SIZE);
				// The stream is wrapped with the file's length, cast to int, so the loader knows
				// the total size.
				inputStream = new ContentLengthInputStream(imageStream, (int) new File(filePath).length());
			} catch (FileNotFoundException e) {
				Log.w(TAG, "Cannot find file:" + filePath);
				inputStream = null;
			}
		}
		
		return inputStream;
	}
	
	private boolean isVideoFileUri(String uri)
	{
		boolean isVideoUri = false;
		// The type is judged from the URI's extension alone, so a video file with no known
		// extension is read as an image.
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		if (mimeType != null && mimeType.startsWith("video/"))
		{
			isVideoUri = true;
		}

		return isVideoUri;
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	private InputStream getVideoThumbnailStream(String videoPath)
	{
		InputStream videoThumbnailStream = null;

		// Below Froyo no thumbnail is made and null is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			// createVideoThumbnail returns null when no frame can be read, which leaves the result
			// null.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

			if (bitmap != null)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Compressed as JPEG at quality 50 into memory, so the whole thumbnail is held as
				// a byte array.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
				videoThumbnailStream = new ByteArrayInputStream(bos.toByteArray());
			}
		}

		return videoThumbnailStream;
	}
}
