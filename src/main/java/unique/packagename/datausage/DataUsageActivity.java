/*
 * Builds a two-page data-usage screen: a ViewPager holds one DataUsageFragment per mode (message
 * count, then transferred bytes), and a PagerSlidingTabStrip draws a text tab for each page. The
 * inner adapter creates both fragments up front and keeps them in a list indexed by page position.
 * When the FragmentManager attaches a fragment, the adapter swaps it into that list. The refresh
 * menu item can then reach the page the user is actually looking at.
 */
package unique.packagename.datausage;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetzC.PagerSlidingTabStrip;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.ui.TypefaceSpan;

public class DataUsageActivity extends VippieActionBarActivity {

    private ViewPager mViewPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    private DataUsagePagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_usage);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mPagerAdapter = new DataUsagePagerAdapter(getSupportFragmentManager());
        // With only two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // destroy and reload either page.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mPagerAdapter);
        // The strip is bound last, after the pager has its adapter, which also serves as the
        // strip's CustomTabProvider.
        mPagerSlidingTabStrip.setViewPager(mViewPager);
    }

    @Override
    public String getName() {
        return getString(R.string.data_usage_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.storage_usage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.storage_refresh:
                // getItem returns the list entry that instantiateItem replaced with the attached
                // fragment, so refresh() runs on a fragment whose view and loaders exist.
                mPagerAdapter.getItem(mViewPager.getCurrentItem()).refresh();
                break;
        }
        // The super result is returned even after handling refresh.
        return super.onOptionsItemSelected(item);
    }

    private class DataUsagePagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

        /**
         * Index equals page position, and getCount is its size; both pages are filled once, in the
         * constructor.
         */
        ArrayList<DataUsageFragment> pages = new ArrayList<DataUsageFragment>();
        /**
         * Parallel to pages: titles[0] labels the count page and titles[1] the size page. The
         * getString calls run when the adapter is built in onCreate.
         */
        String[] titles = {getString(R.string.data_usage_tab_messages), getString(R.string.data_usage_tab_size)};

        public DataUsagePagerAdapter(FragmentManager fm) {
            super(fm);
            initPages();
        }

        @Override
        public DataUsageFragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            DataUsageFragment fragment = (DataUsageFragment) super.instantiateItem(container, position);
            // After recreation FragmentPagerAdapter can return a restored fragment instead of
            // calling getItem. Storing it here keeps getItem(position) pointing at the fragment
            // that is on screen, not the unattached one made in initPages.
            pages.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SpannableString title = new SpannableString(titles[position]);
            // The span covers the whole title, from 0 to its length.
            title.setSpan(new TypefaceSpan(), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return title;
        }

        public void initPages() {
            pages.add(DataUsageFragment.newInstance(DataUsageFragment.MODE_MESSAGES_COUNT));
            pages.add(DataUsageFragment.newInstance(DataUsageFragment.MODE_MESSAGES_TRANSFERRED_BYTES));
        }

        @Override
        public View getCustomTabView(ViewGroup parent, int position) {
            // Inflated against the strip for layout params but not attached (false), because the
            // strip adds the returned view itself.
            final View tab = LayoutInflater.from(DataUsageActivity.this.getContext()).inflate(R.layout.tab_layout_text, parent, false);
            ((TextView) tab.findViewById(R.id.tab_title)).setText(titles[position]);
            return tab;
        }

        /**
         * Tab selection needs no visual change, so both callbacks are empty.
         */
        @Override
        public void tabSelected(View view) {
        }

        @Override
        public void tabUnselected(View view) {
        }
    }
}
