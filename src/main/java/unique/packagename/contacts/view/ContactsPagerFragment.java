/*
 * Hosts one ContactsListFragment per ContactsFilter constant in a ViewPager whose tabs come from a
 * PagerSlidingTabStrip. The adapter is created once in onCreate with the child fragment manager,
 * and onCreateView attaches it to a fresh pager each time the view is built. Page count, page
 * fragment and tab title are all looked up by the same position, so the enum's order decides the
 * tab order.
 */
package unique.packagename.contacts.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetzC.PagerSlidingTabStrip;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.model.ContactsFilter;

/**
 * The contacts tab of the main screen: one contact list per filter (all, favourites, app
 * contacts) under a tab strip.
 */
public class ContactsPagerFragment extends VippieFragment {

    public static ContactsPagerFragment newInstance() {
        return new ContactsPagerFragment();
    }

    private ContactsPagerAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pages are nested fragments, so they belong to the child fragment manager rather than
        // the activity's.
        mAdapter = new ContactsPagerAdapter(getChildFragmentManager());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.contacts_pager, container, false);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) root.findViewById(R.id.viewpager);
        // The limit equals the number of filters, so with three pages every list stays alive while
        // the user swipes instead of being rebuilt.
        pager.setOffscreenPageLimit(ContactsFilter.values().length);
        pager.setAdapter(mAdapter);
        tabs.setViewPager(pager);
        return root;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.contacts_title);
    }

    private class ContactsPagerAdapter extends FragmentPagerAdapter
            implements PagerSlidingTabStrip.IconAndBagesTabProvider {

        /**
         * Must match ContactsFilter.values() in length and order, since getCount takes its length
         * from the enum and getPageTitle and getCustomTabView index this array by the same
         * position.
         */
        private final String[] titles = {getString(R.string.contacts_tab_all),
                getString(R.string.contacts_tab_favorite), getString(R.string.contacts_tab_buddy)};

        ContactsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Page i lists ContactsFilter.values()[i].
         */
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it holds no fragment for that position,
            // so each list is built once per child manager.
            return ContactsListFragment.newInstance(ContactsFilter.values()[position]);
        }

        @Override
        public int getCount() {
            return ContactsFilter.values().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getPageIconResId(int position) {
            // Every tab returns 0 here; tabs are drawn by getCustomTabView instead.
            return 0;
        }

        @Override
        public View getCustomTabView(ViewGroup parent, int position) {
            // Inflates with the outer fragment's context, and attachToRoot is false so the tab
            // strip adds the view itself.
            View tab = LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, parent, false);
            ((TextView) tab.findViewById(R.id.tab_title)).setText(titles[position]);
            return tab;
        }
    }
}
