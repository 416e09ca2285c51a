/*
 * Base activity for a forward or share picker that shows subclass-defined pages in a ViewPager
 * with a tab strip. onCreate calls getPagesConfig once, and that list fixes the page order, titles
 * and icons. mPages starts with the configured page instances, and the adapter overwrites each
 * entry with the fragment the pager actually attaches, so getPages returns the attached fragments.
 */
package unique.packagename.messages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.ViewGroup;

import com.astuetzC.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.ui.TypefaceSpan;

public abstract class ShareForwardActivityAbstract extends VippieActionBarActivity {

    private List<IVippieFragment> mPages;
    private List<PageConfig> mPagesConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forward_picker);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        PagerSlidingTabStrip pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        getSupportActionBar().setElevation(0);

        // Subclasses build their pages here, after the layout is set and before the adapter
        // exists.
        mPagesConfig = getPagesConfig();
        mPages = new ArrayList<>();
        for (PageConfig tc : mPagesConfig) {
            mPages.add(tc.getPage());
        }

        PickerTabsPagerAdapter pagerAdapter = new PickerTabsPagerAdapter(getSupportFragmentManager());
        // Size minus one keeps every page alive; for example, 3 pages give a limit of 2.
        viewPager.setOffscreenPageLimit(mPagesConfig.size() - 1);
        viewPager.setAdapter(pagerAdapter);
        pagerSlidingTabStrip.setViewPager(viewPager);
    }

    public abstract List<PageConfig> getPagesConfig();

    public List<IVippieFragment> getPages() {
        return mPages;
    }

    @Override
    public String getName() {
        return getString(R.string.forward_contact_pick_title);
    }

    private class PickerTabsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        PickerTabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) mPagesConfig.get(position).getPage();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            // After the activity is recreated, the fragment manager can return a restored fragment
            // instead of the configured one. Storing it keeps mPages pointing at the live
            // fragment. set() relies on mPages having one entry per configured page.
            mPages.set(position, (IVippieFragment) fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mPagesConfig.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SpannableString title = new SpannableString(getString(mPagesConfig.get(position).getTitleId()));
            // The span covers the whole title.
            title.setSpan(new TypefaceSpan(), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return title;
        }

        @Override
        public int getPageIconResId(int position) {
            return mPagesConfig.get(position).getIconId();
        }
    }

    /**
     * A non-static inner class, so subclasses create it through the activity instance. titleId and
     * iconId are resource ids.
     */
    public class PageConfig {
        private IVippieFragment page;
        private int titleId;
        private int iconId;

        public PageConfig(IVippieFragment page, int titleId, int iconId) {
            this.page = page;
            this.titleId = titleId;
            this.iconId = iconId;
        }

        public IVippieFragment getPage() {
            return page;
        }

        public int getTitleId() {
            return titleId;
        }

        public int getIconId() {
            return iconId;
        }
    }
}
