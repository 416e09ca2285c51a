/*
 * Shows one image full screen: the caller builds the Intent with newInstance, onCreate reads the
 * Uri and places the fragment from getFragment in the content frame, and ImageFragment loads the
 * image through AppImageLoader. Tapping the image finishes the activity.
 */
package unique.packagename.features.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Full-screen view of one picture given by its Uri ("extra_uri"). The page comes from
 * getFragment, so subclasses can show the Uri another way; a tap on the picture closes the screen.
 */
public class ImageViewer extends VippieActionBarActivity {

    public static final String EXTRA_URI = "extra_uri";

    /**
     * The Intent always targets ImageViewer itself, so a subclass needs its own way to be started.
     */
    public static Intent newInstance(Context context, Uri uri) {
        Intent intent = new Intent(context, ImageViewer.class);
        intent.putExtra(EXTRA_URI, uri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_frame);
        // After recreation the fragment manager restores the fragment, so adding it again is
        // skipped.
        if (savedInstanceState == null) {
            Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, getFragment(uri)).commit();
        }
    }

    /**
     * Hook for subclasses; the Uri may be null if the Intent had none.
     */
    protected Fragment getFragment(Uri uri) {
        return ImageFragment.getInstance(uri);
    }

    @Override
    public String getName() {
        return null;
    }

    /** The picture, fitted to the screen. */
    public static class ImageFragment extends Fragment {

        /**
         * The Uri travels in the arguments so it survives fragment recreation.
         */
        public static ImageFragment getInstance(Uri uri) {
            ImageFragment fragment = new ImageFragment();
            Bundle args = new Bundle();
            args.putParcelable(EXTRA_URI, uri);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.image_viewer_fragment, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            Uri uri = getArguments().getParcelable(EXTRA_URI);
            // A null Uri leaves the image empty, but the tap still closes the screen.
            if (uri != null) {
                AppImageLoader.getInstance().displayImage(uri.toString(), image, AppImageLoader.OPTIONS_ATTACHMENT_VIEWER);
            }
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes the host activity, not only the fragment.
                    getActivity().finish();
                }
            });
            return view;
        }
    }
}
