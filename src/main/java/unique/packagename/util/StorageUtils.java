/*
 * Locates and creates the app's storage folders and offers file helpers: copying, renaming,
 * deleting, size formatting, video thumbnails, and turning URIs into metadata and paths. Folder
 * lookups go through getRoot(), which picks app-specific external storage (falling back to
 * internal) or a per-app folder under the shared Pictures folder, and getFolder() creates missing
 * folders on each call. Stream copies go through copy(), and media path lookups through
 * getDataColumn(), each closing its own stream or cursor.
 */
package unique.packagename.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;

/**
 * The app's folders and file helpers. HIDDEN folders are the app's own (not scanned into the
 * gallery); PUBLIC ones are under the shared Pictures folder, in a folder named after the app.
 */
public class StorageUtils {

	public enum StorageType {
		HIDDEN, PUBLIC
	}

	/**
	 * What is known of a picked document.
	 */
	public static class FileMetadata {
		public Uri uri;
		public String filename;
		/**
		 * Taken from the file name's last dot, else from the MIME type; may be null.
		 */
		public String extension;
		public String contentType;
		/**
		 * 0 when the provider reports no size.
		 */
		public long size;
	}

	/** The folders init() creates. */
	private static final String[] FOLDERS = {"avatars/", "attachments/", "temp/", "wallpaper/",
			"groupVideo/", "groupVideo/thumb/", "contactVideo/"};

	/**
	 * Creates the app's folders, with a .nomedia file in the hidden root.
	 */
	public static void init(Context context) {
		// getFolder() creates each folder as a side effect; the returned paths are not needed
		// here.
		for (String folder : FOLDERS) {
			getFolder(folder);
		}
		// A .nomedia file makes media scanners skip the hidden root.
		File noMedia = new File(getRoot(StorageType.HIDDEN), ".nomedia");
		try {
			// Checking exists() first keeps repeat calls from logging a failure.
			if (!noMedia.exists() && !noMedia.createNewFile()) {
				Log.w("StorageUtils cannot create " + noMedia);
			}
		} catch (IOException e) {
			Log.w("StorageUtils cannot create " + noMedia + ": " + e);
		}
	}

	private static File getRoot(StorageType type) {
		Context context = VippieApplication.getContext();
		if (type == StorageType.PUBLIC) {
			return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					context.getString(R.string.app_name));
		}
		// getExternalFilesDir() returns null when external storage is unavailable, so the internal
		// files folder is used.
		File external = context.getExternalFilesDir(null);
		return external != null ? external : context.getFilesDir();
	}

	public static String getFolder(String subFolder) {
		return getFolder(subFolder, StorageType.HIDDEN);
	}

	/**
	 * @return the folder's path ending with a separator (the folder is created when missing)
	 */
	public static String getFolder(String subFolder, StorageType type) {
		File folder = new File(getRoot(type), subFolder);
		// Failure is only logged; the path is still returned, so it may name a folder that does
		// not exist.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			Log.w("StorageUtils cannot create " + folder);
		}
		String path = folder.getAbsolutePath();
		// A trailing separator lets callers append a file name, e.g. ".../temp" becomes
		// ".../temp/".
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	public static void copyFile(String sourcePath, String destinationPath) throws IOException {
		// The finally closes the input even when copy() throws; copy() closes the output itself.
		InputStream in = new FileInputStream(sourcePath);
		try {
			copy(in, new File(destinationPath));
		} finally {
			in.close();
		}
	}

	/**
	 * @return true when the copy was made, false when the destination exists or copying failed
	 */
	public static boolean copyFileIfNotExists(File source, File destination) {
		// An existing destination is never overwritten.
		if (destination.exists()) {
			return false;
		}
		try {
			copyFile(source.getPath(), destination.getPath());
			return true;
		} catch (IOException e) {
			Log.w("StorageUtils cannot copy " + source + " to " + destination + ": " + e);
			return false;
		}
	}

	public static void copyFromUriToFile(Context context, Uri uri, File destination) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("Cannot open " + uri);
		}
		try {
			copy(in, destination);
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, File destination) throws IOException {
		File parent = destination.getParentFile();
		// Creates missing parent folders so the output stream can be opened.
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		// Opening truncates an existing destination file.
		OutputStream out = new FileOutputStream(destination);
		try {
			byte[] buffer = new byte[8192];
			int read;
			// Stops at end of stream, where read() returns -1.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * @return true when the file was there and is gone
	 */
	public static boolean deleteFile(String path) {
		// A null or empty path gives false without touching the file system.
		return !TextUtils.isEmpty(path) && new File(path).delete();
	}

	public static void renameFile(String fromPath, String toPath) {
		if (TextUtils.isEmpty(fromPath) || TextUtils.isEmpty(toPath)) {
			return;
		}
		File from = new File(fromPath);
		// A missing source is skipped silently; only a failed rename of an existing file is
		// logged.
		if (from.exists() && !from.renameTo(new File(toPath))) {
			Log.w("StorageUtils cannot rename " + fromPath + " to " + toPath);
		}
	}

	public static void saveStringInFile(File file, String text) throws IOException {
		// Replaces the file's contents with the text encoded as UTF-8.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	/**
	 * 1536 bytes give "1.5 KiB" (si false) or "1.5 kB" (si true).
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		// Below one unit the raw count is printed, e.g. 999 with si gives "999 B".
		if (bytes < unit) {
			return bytes + " B";
		}
		// exp is the unit power: 1536 bytes in base 1024 gives a log ratio near 1.06, so exp 1,
		// and 1536 / 1024 = 1.5.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// The prefix letter sits at exp - 1; binary units add "i", so K becomes Ki.
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Writes a thumbnail of the video (JPEG) to thumbPath.
	 *
	 * @return thumbPath, or null when no thumbnail could be made
	 */
	public static String createResizedVideoThumbnail(String videoPath, String thumbPath) {
		// MINI_KIND asks for the smaller thumbnail size; null means no thumbnail could be made.
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (thumb == null) {
			return null;
		}
		try {
			OutputStream out = new FileOutputStream(thumbPath);
			try {
				// JPEG at quality 80.
				thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
			} finally {
				out.close();
			}
			return thumbPath;
		} catch (IOException e) {
			Log.w("StorageUtils cannot write thumbnail " + thumbPath + ": " + e);
			return null;
		} finally {
			// The bitmap is recycled on every exit after it was made, freeing its pixels whether
			// the write worked or not.
			thumb.recycle();
		}
	}

	/**
	 * Lets the media store (the gallery) know the attachment's file.
	 */
	public static void updateMediaContentProvider(Context context, EventData data) {
		// Only image attachments with a non-empty original path are scanned; other event data is
		// ignored.
		if (data instanceof ImageAttachmentEventData) {
			String path = ((ImageAttachmentEventData) data).getOrigPath();
			if (!TextUtils.isEmpty(path)) {
				// The scan runs asynchronously and its outcome is not observed.
				MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
			}
		}
	}

	/**
	 * Name, extension, type and size of a document.
	 *
	 * @return null when the document cannot be read
	 */
	public static FileMetadata dumpImageMetaData(Context context, Uri uri, String mimeType) {
		ContentResolver resolver = context.getContentResolver();
		FileMetadata metadata = new FileMetadata();
		metadata.uri = uri;
		// File URIs are read straight from the file system; other schemes are queried through the
		// content resolver.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			if (!file.exists()) {
				return null;
			}
			metadata.filename = file.getName();
			metadata.size = file.length();
		} else {
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, null, null, null, null);
				if (cursor == null || !cursor.moveToFirst()) {
					return null;
				}
				int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
				// Without a DISPLAY_NAME column the last path segment serves as file name.
				metadata.filename = nameIndex >= 0 ? cursor.getString(nameIndex) : uri.getLastPathSegment();
				// Size 0 when the SIZE column is missing or null.
				metadata.size = (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) ? cursor.getLong(sizeIndex) : 0;
			} catch (RuntimeException e) {
				Log.w("StorageUtils cannot read " + uri + ": " + e);
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// The caller's MIME type wins; otherwise the resolver's type, which may be null.
		String type = !TextUtils.isEmpty(mimeType) ? mimeType : resolver.getType(uri);
		// Extension from the last dot, e.g. "photo.JPG" gives "JPG"; a name without a dot falls
		// back to the MIME type's extension.
		int dot = metadata.filename == null ? -1 : metadata.filename.lastIndexOf('.');
		metadata.extension = dot >= 0 ? metadata.filename.substring(dot + 1)
				: MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
		// When no type is known it is guessed from the extension.
		metadata.contentType = !TextUtils.isEmpty(type) ? type
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(metadata.extension);
		return metadata;
	}

	/**
	 * The file path behind a file, media store or documents URI.
	 *
	 * @return null when the URI names no file
	 */
	@SuppressLint("NewApi")
	public static String getPath(Context context, Uri uri) {
		// Document URIs are decoded by provider authority; any other URI goes to getPathOld().
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			// Ids are split at colons, e.g. "primary:DCIM/a.jpg" or "image:42", and split[0] picks
			// the kind.
			String[] split = docId.split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				// Only the primary volume maps to a path, e.g. "primary:DCIM/a.jpg" gives the
				// external storage directory plus "/DCIM/a.jpg".
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
				return null;
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				// Only raw ids carry a path: "raw:/storage/x.pdf" gives "/storage/x.pdf".
				if (docId.startsWith("raw:")) {
					return docId.substring(4);
				}
				return null;
			} else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
				Uri contentUri;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				} else {
					return null;
				}
				// Looks the row up by id in the matching media table, e.g. "image:42" queries
				// images with _id 42.
				return getDataColumn(context, contentUri, "_id=?", new String[] {split[1]});
			}
			return null;
		}
		return getPathOld(context, uri);
	}

	/**
	 * The file path of a file URI, or the data column of a content URI.
	 */
	public static String getPathOld(Context context, Uri uri) {
		// The scheme is compared without case; file URIs give their path directly.
		if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			// Only the DATA column is requested; if it is absent, getColumnIndexOrThrow throws and
			// the catch below ends in null.
			cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA},
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (RuntimeException e) {
			Log.w("StorageUtils cannot read the path of " + uri + ": " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Null when there is no cursor, no row, or the query fails.
		return null;
	}
}
