package unique.packagename.contacts.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Helper class for storing data in the platform content providers.
 */
public final class BatchOperation {
	private static final String TAG = BatchOperation.class.getSimpleName();

	private Context mContext;

	/**
	 * Queued provider operations; execute() applies them as one batch and clears them after the
	 * batch succeeds or is rejected by the provider.
	 */
	private final ArrayList<ContentProviderOperation> mOperations;

	private final ArrayList<String> mUpdateImageLoaderOperations;

	private final ContentResolver mResolver;

	public BatchOperation(Context context, ContentResolver resolver) {
		mContext = context;
		mResolver = resolver;
		mOperations = new ArrayList<ContentProviderOperation>();
		mUpdateImageLoaderOperations = new ArrayList<String>();
	}

	public int size() {
		return mOperations.size();
	}

	public void add(ContentProviderOperation cpo) {
		mOperations.add(cpo);
	}

	/**
	 * Returns at once when nothing is queued, so pending cache keys wait for a later call. If
	 * applyBatch throws, the error is logged. A batch rejected by the provider is dropped; after a
	 * RemoteException both lists are kept, so the next call applies them again.
	 */
	public void execute() {
		if (mOperations.size() == 0) {
			return;
		}
		try {
			Log.d(TAG, "pre execute with operations count:"
					+ mOperations.size());
			mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
			mOperations.clear();
			// Cache entries are evicted only after the provider accepted the batch.
			if (!mUpdateImageLoaderOperations.isEmpty()) {
				for (String uri : mUpdateImageLoaderOperations) {
					AppImageLoader.getInstance().removeFromCache(uri);
				}
				mUpdateImageLoaderOperations.clear();
			}
			Log.d(TAG, " post execute");
		} catch (OperationApplicationException e) {
			Log.e(TAG, " storing contact data failed", e);
			mOperations.clear();
		} catch (RemoteException e) {
			Log.e(TAG, " storing contact data failed", e);
		}
	}
	
	public Context getContext(){
		return mContext;
	}

	public void addUpdateImageLoaderOp(String uri, long contactId) {
		if (!TextUtils.isEmpty(uri)) {
			mUpdateImageLoaderOperations.add(uri);
		}
		if (contactId > -1L) {
			String contactUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, contactId)
					.toString();
			mUpdateImageLoaderOperations.add(contactUri);
			mUpdateImageLoaderOperations.add(contactUri + "/photo");
		}

	}
}
