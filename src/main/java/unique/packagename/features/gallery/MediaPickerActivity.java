/*
 * Hosts a tabbed pager of album pickers, with an images tab, a video tab or both depending on two
 * boolean intent extras that both default to true. A selection limit comes from the "max_items"
 * extra and is exposed through getMaxItem. Pages call showItemPickerFragment to overlay an
 * ImagesGalleryPickerFragment on the back stack, which hides the tab strip. onBackPressed shows
 * the strip again before the normal back handling runs.
 */
package unique.packagename.features.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;

import com.astuetzC.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.ui.TypefaceSpan;
import unique.packagename.widget.MotorTrackerViewPager;

public class MediaPickerActivity extends VippieActionBarActivity {

    public static final String RESULT_SUBTYPE = "RESULT_TYPE";

    public static final String EXTRA_SHOW_IMAGES = "extra_allow_images";

    public static final String EXTRA_SHOW_VIDEO = "extra_allow_video";
    private FragmentPagerAdapter mPagerAdapter;
    /**
     * The default of 9 stays only when the intent carries no extras at all.
     */
    private int maxItemsToSelected = 9;


    /**
     * Returns the same intent so calls can be chained.
     */
    public static Intent setShowImagesExtra(Intent intent, boolean value) {
        intent.putExtra(EXTRA_SHOW_IMAGES, value);
        return intent;
    }

    public static Intent setShowVideosExtra(Intent intent, boolean value) {
        intent.putExtra(EXTRA_SHOW_VIDEO, value);
        return intent;
    }

    protected MotorTrackerViewPager mViewPager;
    protected PagerSlidingTabStrip mPagerSlidingTabStrip;

    @Override
    protected void
    onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_media_pick);
        if (getIntent().getExtras() != null) {
            // If extras exist but lack "max_items", getInt returns 0, and that replaces the
            // default.
            this.maxItemsToSelected = getIntent().getExtras().getInt("max_items");
        }

        mViewPager = (MotorTrackerViewPager) findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mPagerAdapter = getGalleryTabsPagerAdapter();
        // With at most two pages, a limit of 2 keeps every tab's fragment alive while swiping.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mPagerAdapter);
        setupTabs();
    }


    private void setupTabs() {
        // The strip takes its tab labels from the adapter's getPageTitle.
        mPagerSlidingTabStrip.setViewPager(mViewPager);
    }

    @NonNull
    protected FragmentPagerAdapter getGalleryTabsPagerAdapter() {
        Intent intent = getIntent();
        // A missing extra counts as true, so a plain intent gets both tabs.
        boolean allowImages = intent.getBooleanExtra(EXTRA_SHOW_IMAGES, true);
        boolean allowVideo = intent.getBooleanExtra(EXTRA_SHOW_VIDEO, true);
        return new MediaPickerTabsPagerAdapter(getSupportFragmentManager(), allowImages, allowVideo);
    }

    @Override
    public String getName() {
        return getString(R.string.gallery_title);
    }

    private class MediaPickerTabsPagerAdapter extends FragmentPagerAdapter {
        ArrayList<IVippieFragment> pages = new ArrayList<IVippieFragment>();
        /**
         * Titles are looked up by page position; the images title is dropped when that tab is absent.
         */
        String titles[] = new String[]{
                MediaPickerActivity.this.getString(R.string.tab_images), MediaPickerActivity.this.getString(R.string.tab_video)
        };

        /**
         * initPages runs after the field initializers, so titles already holds both strings when
         * it is trimmed.
         */
        public MediaPickerTabsPagerAdapter(FragmentManager fm, boolean images, boolean videos) {
            super(fm);
            initPages(images, videos);
        }


        @Override
        public Fragment getItem(int position) {
            return (Fragment) pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The whole title is wrapped in a TypefaceSpan.
            SpannableString title = new SpannableString(titles[position]);
            title.setSpan(new TypefaceSpan(), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return title;
        }

        /**
         * With images=false and videos=true, titles becomes just the video title and pages holds
         * one video fragment. With both true there are two pages and two titles. With both false
         * the pager has no pages.
         */
        void initPages(boolean images, boolean videos) {
            if (!images) {
                titles = new String[]{titles[1]};
            }
            if (images) {
                AlbumsGalleryPickerFragment album = AlbumsGalleryPickerFragment.newInstance();
                pages.add(album);
            }
            if (videos) {
                AlbumsGalleryPickerFragment album = AlbumsGalleryPickerFragment.newInstance();
                // The second instance is switched to video mode, while the images page keeps the
                // fragment's default mode.
                album.setDisplayMode(AlbumsGalleryPickerFragment.DisplayMode.VIDEO);
                pages.add(album);
            }
        }
    }

    public int getMaxItem() {
        return maxItemsToSelected;
    }

    protected void showItemPickerFragment(AlbumsGalleryPickerFragment.DisplayMode mode, List<MediaContent> list) {
        ImagesGalleryPickerFragment fr = new ImagesGalleryPickerFragment();
        fr.setExtraContent(mode, list);
        // Adds the overlay into R.id.fragment with tag "fr" and puts it on the back stack, so Back
        // removes it.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment, fr, "fr").addToBackStack("fr").commit();
        mPagerSlidingTabStrip.setVisibility(View.GONE);
    }


    @Override
    public void onBackPressed() {
        // The strip is made visible on every Back, before super pops the overlay or finishes the
        // activity.
        mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
        super.onBackPressed();
    }

}
