/*
 * Serves bitmaps by key from an in-memory map and loads misses on one background thread.
 * requestImage returns a cached bitmap at once, or queues an ImageLoadTask and returns the default
 * bitmap. The task tries each loader in order, caches the result only if that loader allows it,
 * and passes the bitmap to the callback on the executor thread. The map is shared by caller
 * threads and the worker, so every access goes through the synchronized helpers.
 */
package unique.packagename.util;

import android.graphics.Bitmap;

import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageRepository<T> implements IImageRepository<T> {

    /**
     * Guarded by its own monitor in each accessor; it holds only wrappers whose loader allowed
     * caching.
     */
    private final Map<T, BitmapWrapper> mBitmapCache = new HashMap<>();
    /**
     * A single worker thread, so loads run one at a time in submission order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private Bitmap mDefaultBitmap;
    /**
     * Tried in array order; the first loader returning non-null wins.
     */
    private IImageLoader<T>[] mImageLoaders;

    public ImageRepository(IImageLoader<T>[] imageLoaders) {
        mImageLoaders = imageLoaders;
    }

    public void clear() {
        synchronized (mBitmapCache) {
            mBitmapCache.clear();
        }
    }

    public void close() {
        // After shutdown, submit throws RejectedExecutionException, which submitLoad logs, so
        // later misses only return the default bitmap.
        mExecutor.shutdownNow();
    }

    public void setDefaultBitmap(Bitmap bitmap) {
        mDefaultBitmap = bitmap;
    }

    @Override
    public Bitmap requestImage(T key, IImageRepositoryCallback<T> callback) {
        Bitmap result = null;

        BitmapWrapper bitmapWrapper = getFromCache(key);
        if (bitmapWrapper != null) {
            result = bitmapWrapper.getBitmap();
        } else {
            // Requesting the same key again before its load finishes queues another task; that
            // task's own cache check skips reloading if the first one already cached the bitmap.
            submitLoad(key, callback);

            // Null unless setDefaultBitmap was called.
            result = mDefaultBitmap;
        }

        return result;
    }

    @Override
    public void invalidateImage(T id) {
        removeFromCache(id);
    }

    protected BitmapWrapper getFromCache(T key) {
        BitmapWrapper result;
        synchronized (mBitmapCache) {
            result = mBitmapCache.get(key);
        }

        return result;
    }

    protected boolean removeFromCache(T key) {
        synchronized (mBitmapCache) {
            Object result = mBitmapCache.remove(key);
            return result != null ? true : false;
        }
    }

    protected void addToCache(T key, BitmapWrapper bitmapWrapper) {
        synchronized (mBitmapCache) {
            mBitmapCache.put(key, bitmapWrapper);
        }
    }

    protected void submitLoad(T key, IImageRepositoryCallback<T> callback) {
        ImageLoadTask loadTask = new ImageLoadTask(key, callback);
        try {
            mExecutor.submit(loadTask);
        } catch (Exception e) {
            Log.w(e);
        }
    }

    private static class BitmapWrapper {
        public Bitmap mBitmap;
        private boolean mCachingAllowed;

        public BitmapWrapper(Bitmap bitmap, boolean cachingAllowed) {
            mBitmap = bitmap;
            mCachingAllowed = cachingAllowed;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public boolean cachingAllowed() {
            return mCachingAllowed;
        }
    }

    public interface IImageLoader<T> {
        Bitmap load(T key);
        boolean cachingAllowed();
    }

    private class ImageLoadTask implements Runnable {
        private T mKey;
        private IImageRepositoryCallback<T> mCallback;

        public ImageLoadTask(T key, IImageRepositoryCallback<T> callback) {
            this.mKey = key;
            this.mCallback = callback;
        }

        @Override
        public void run() {
            // Checks the cache again because an earlier queued task for the same key may have
            // filled it.
            BitmapWrapper bitmapWrapper = getFromCache(mKey);

            if (bitmapWrapper == null) {
                bitmapWrapper = loadSafely();

                // Results a loader marks as uncacheable are delivered once and loaded again on the
                // next request.
                if (bitmapWrapper != null && bitmapWrapper.cachingAllowed()) {
                    addToCache(mKey, bitmapWrapper);
                }
            }

            if (mCallback != null) {
                Bitmap bitmap = null;
                if (bitmapWrapper != null) {
                    bitmap = bitmapWrapper.getBitmap();
                }
                // There is no callback when every loader fails, and the caller keeps the default
                // bitmap it got from requestImage.
                if (bitmap != null) {
                    mCallback.onImageReady(mKey, bitmap);
                }
            }
        }

        private BitmapWrapper loadSafely() {
            BitmapWrapper result = null;

            // Exceptions and errors from one loader are logged and the next loader is tried; null
            // means no loader produced a bitmap.
            for (IImageLoader<T> loader : mImageLoaders) {
                try {
                    Bitmap bitmap = loader.load(mKey);
                    if (bitmap != null) {
                        return new BitmapWrapper(bitmap, loader.cachingAllowed());
                    }
                } catch (Throwable e) {
                    Log.e(String.format("Error while loading bitmap: %s", e));
                }
            }

            return result;
        }

        private Bitmap getDefaultIfNull(Bitmap bitmap) {
            return bitmap == null ? mDefaultBitmap : bitmap;
        }
    }
}
