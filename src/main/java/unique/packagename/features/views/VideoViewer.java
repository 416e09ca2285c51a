/*
 * Opens a uri in the ImageViewer screen but supplies a non-looping SimpleVideoPlayerFragment as
 * its content.
 */
package unique.packagename.features.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class VideoViewer extends ImageViewer {
    @Override
    protected Fragment getFragment(Uri uri) {
        return SimpleVideoPlayerFragment.getInstance(uri);
    }

    public static Intent newInstance(Context context, Uri uri) {
        Intent intent = new Intent(context, VideoViewer.class);
        Bundle b = new Bundle();
        // The uri travels in the intent extras under the "extra_uri" key.
        b.putParcelable("extra_uri", uri);
        intent.putExtras(b);
        return intent;
    }
}
