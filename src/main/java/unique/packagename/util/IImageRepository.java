/*
 * Contract for keyed bitmap lookup that may answer at once and notify a callback later.
 */
package unique.packagename.util;

import android.graphics.Bitmap;

public interface IImageRepository<T> {

    Bitmap requestImage(T key, IImageRepositoryCallback<T> callback);

    void invalidateImage(T key);

    public interface IImageRepositoryCallback<T> {
        void onImageReady(T key, Bitmap bitmap);
    }
}
