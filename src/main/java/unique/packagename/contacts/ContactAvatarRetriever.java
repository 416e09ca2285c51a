/*
 * Loads contact avatars for phone-number uris away from the caller and hands each bitmap either to
 * an ImageView or to a caller-supplied callback. Each loadAvatar call builds a Worker, records it
 * as the current worker for its uri and posts it to a handler on the looper made in the
 * constructor. A worker looks up the contact, asks the contacts repository for its photo and
 * forwards any result, from the direct return or from onImageReady, through the main-thread
 * handler. Before delivery it checks that it is still current, that the activity is not finishing
 * and that the validator still accepts the uri. After destroy, further loads throw.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.HashMap;

import unique.packagename.features.avatarshape.AvatarShape;
import unique.packagename.features.avatarshape.AvatarShapeFactory;
import unique.packagename.util.IImageRepository;
import unique.packagename.util.LooperCreator;

/**
 * This class is responsible to retrieve and set avatar for some contact.
 */
public class ContactAvatarRetriever {

	/**
	 * Holds the newest worker per uri; a newer request for the same uri invalidates the old one,
	 * e.g. two loads of "123" post two workers but the first stops at its isValid check and
	 * delivers nothing.
	 */
	private final HashMap<String, Worker> mWorkers = new HashMap<String, Worker>();

	private Handler mHandler; // IO handler

	public ContactAvatarRetriever() {
		// Every worker runs in turn on this handler's looper, the same looper that destroy quits.
		mHandler = new Handler(new LooperCreator().getLooper());
	}

	/**
	 * Synchronized so that reading, invalidating and replacing the worker for a uri happen as one
	 * step against other callers and against destroy.
	 */
	public synchronized void loadAvatar(String uri,
			IUriValidator uriValidator, ImageView avatarView, Activity activity, Handler mainThreadHandler) {
		if (mHandler == null) {
			throw new IllegalStateException("Already destroyed");
		}

		Worker previousWorker = mWorkers.get(uri);
		if (previousWorker != null) {
			previousWorker.invalidate();
		}

		Worker worker = new SingleViewWorker(uri, uriValidator, activity, mainThreadHandler, avatarView);
		mWorkers.put(uri, worker);

		mHandler.post(worker);
	}

	/**
	 * Same flow as the ImageView overload, but the bitmap goes to the given handler together with
	 * its uri.
	 */
	public synchronized void loadAvatar(String uri, IUriValidator uriValidator,
			IAvatarHandler handler, Activity activity, Handler mainThreadHandler) {
		if (mHandler == null) {
			throw new IllegalStateException("Already destroyed");
		}

		Worker previousWorker = mWorkers.get(uri);
		if (previousWorker != null) {
			previousWorker.invalidate();
		}

		Worker worker = new ExternalAvatarHandlerWorker(uri, uriValidator, activity, mainThreadHandler, handler);
		mWorkers.put(uri, worker);

		mHandler.post(worker);
	}

	/**
	 * Quitting the looper drops workers still queued; nulling the handler makes any later
	 * loadAvatar throw and makes a second destroy do nothing.
	 */
	public synchronized void destroy() {
		if (mHandler != null) {
			mHandler.getLooper().quit();
			mHandler = null;
		}
	}

	private class SingleViewWorker extends Worker {

		private ImageView mView;

		public SingleViewWorker(String uri, IUriValidator uriValidator, Activity activity,
				Handler handler, ImageView view) {
			super(uri, uriValidator, activity, handler);
			this.mView = view;
		}

		@Override
		protected void onBitmap(Bitmap avatar) {
			// The shape is looked up on each delivery, so the view is drawn with whatever shape is
			// the default at that moment.
			AvatarShape avatarShape = AvatarShapeFactory.getDefaultAvatarShape();
			avatarShape.displayAvatar(mView, avatar);
		}

	}

	private class ExternalAvatarHandlerWorker extends Worker {

		private IAvatarHandler mAvatarHandler;

		public ExternalAvatarHandlerWorker(String uri, IUriValidator uriValidator, Activity activity,
				Handler mainThreadHandler, IAvatarHandler avatarHandler) {
			super(uri, uriValidator, activity, mainThreadHandler);
			this.mAvatarHandler = avatarHandler;
		}

		@Override
		protected void onBitmap(Bitmap avatar) {
			// Passes the worker's own uri so one handler can tell apart results for many requests.
			mAvatarHandler.onAvatar(mUri, avatar);
		}

	}

	/**
	 * Interface which validate if given uri is still valid to set avatar.
	 */
	public interface IUriValidator {
		boolean isUriValid(String uri);
	}

	public interface IAvatarHandler {
		/**
		 * This method can be executed in background or UI thread. No one
		 * guarantees it.
		 * 
		 * @param uri
		 *            uri of the avatar
		 * @param bitmap
		 *            avatar
		 */
		void onAvatar(String uri, Bitmap bitmap);
	}

	public static abstract class Worker implements Runnable,
			IImageRepository.IImageRepositoryCallback<Contact> {

		protected String mUri;
		private IUriValidator mUriValidator;
		private Activity mActivity;
		/**
		 * Cleared only by invalidate; read and written under the worker's lock so a flag set on
		 * the caller's thread is seen when the main thread delivers.
		 */
		private boolean mValid = true;
		private Handler mMainThreadHandler;

		public Worker(String uri,
				IUriValidator uriValidator, Activity activity, Handler handler) {
			super();
			this.mUri = uri;
			this.mUriValidator = uriValidator;
			this.mActivity = activity;
			this.mMainThreadHandler = handler;
		}

		public synchronized void invalidate() {
			mValid = false;
		}

		public synchronized boolean isValid() {
			return mValid;
		}

		/**
		 * Exceptions are caught and logged so a failing lookup does not escape into the looper's
		 * run loop.
		 */
		public void run() {
			try {
				retrieve();
			} catch (Exception e) {
				Log.w("ContactAvatarRetriever error loading avatar: " + e);
			}
		}

		public void retrieve() {
			Log.v(String.format("ContactAvatarRetriever retrieving avatar for: %s", mUri));
			Contact contact = ContactsDAOProvider.getProvider()
					.fetchByPhoneNumber(mUri, false);
			// A missing contact or a negative id ends the work silently; nothing is delivered, so
			// the target keeps what it already shows.
			if (contact == null || contact.getId() < 0) {
				return; // no contacts for given uri
			}
			Log.v(String.format("ContactAvatarRetriever retrieving avatar for: %s", contact));
			// Passing this registers the worker as the repository callback, so a bitmap may arrive
			// here and again later through onImageReady.
			Bitmap photo = ContactsRepositoryImpl.getInstance().getContactPhoto(
					contact, this);
			Log.v(String.format("ContactAvatarRetriever retrieving avatar for: %s - using cached image",
					mUri));
			// The returned photo is forwarded even when it is null, so onBitmap must accept null.
			setAvatarUsingMainThread(photo);
			return;
		}

		private void setAvatarUsingMainThread(final Bitmap avatar) {
			// On the main handler's thread the avatar is set at once; otherwise it is posted
			// there, so onBitmap always runs on that thread.
			if (isMainThread()) {
				setAvatar(avatar);
			} else {
				mMainThreadHandler.post(new Runnable() {

					@Override
					public void run() {
						setAvatar(avatar);
					}
				});
			}
		}

		private boolean isMainThread() {
			return mMainThreadHandler.getLooper().getThread().equals(Thread.currentThread());
		}

		private void setAvatar(Bitmap avatar) {
			try {
				// Checks run in order: invalidation, then activity state, then the caller's
				// validator; any exception from them or from onBitmap is logged, not rethrown.
				if (!isValid()) {
					Log.w("ContactAvatarRetriever avatar setting skipped, invalid");
					return;
				}

				if (mActivity != null && mActivity.isFinishing()) {
					Log.v(String.format("ContactAvatarRetriever setting avatar for: %s - activity no longer valid",
							mUri));
					return;
				}

				if (mUriValidator != null && !mUriValidator.isUriValid(mUri)) {
					Log.v(String.format("ContactAvatarRetriever setting avatar for: %s - uri no longer valid",
							mUri));
					return;
				}

				Log.d("ContactAvatarRetriever setting avatar for: " + mUri);
				onBitmap(avatar);

			} catch (Exception e) {
				Log.w(String.format("ContactAvatarRetriever error setting avatar for uri:%s e:%s",
						mUri, e));
			}
		}

		private void showDebugDialog(Bitmap avatar) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

			ImageView imageView = new ImageView(mActivity);
			imageView.setImageBitmap(avatar);

			builder.setView(imageView);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

		/**
		 * Equality and hash use only the uri, so two workers for the same uri are equal whatever
		 * their subclass or target.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Worker)) {
				return false;
			}

			if (o == this) {
				return true;
			}

			Worker other = (Worker) o;
			return other.mUri.equals(mUri);
		}

		@Override
		public int hashCode() {
			return mUri.hashCode();
		}

		@Override
		public void onImageReady(Contact contact, Bitmap bitmap) {
			Log.v(String.format("ContactAvatarRetriever avatar retrieving finished for: %s - image available: %b",
					mUri, bitmap != null));
			setAvatarUsingMainThread(bitmap);
		}

		/**
		 * Called on the main handler's thread only after every check in setAvatar passes.
		 */
		protected abstract void onBitmap(Bitmap bitmap);
	}

}
