/*
 * Hosts a two-tab screen for adding a contact: the first tab holds a contact search page, and the
 * second is wired to launch the system contact creation screen through PhoneBookActionsHandler.
 * The pager cannot be swiped and is reset to the first page on every start, so the search page is
 * what the user sees. The handler returned by the add action is kept in a field and receives every
 * activity result, which lets it request a contacts sync once the user saves.
 */
package unique.packagename.contacts.add;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.search.SearchContactFragment;
import unique.packagename.widget.MotorTrackerViewPager;

public class AddContactActivity extends VippieActionBarActivity {
    /**
     * Set only when the second tab is tapped and null until then; onActivityResult skips
     * forwarding while it is null.
     */
    private PhoneBookActionsHandler mPBActionsHandler;
    private MotorTrackerViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_contact_activity);

        getSupportActionBar().setElevation(0f);

        TabLayout mTabLayout = (TabLayout) findViewById(R.id.add_contact_tabs);
        AddContactPagerAdapter mViewPagerAdapter = new AddContactPagerAdapter(getSupportFragmentManager());
        mViewPager = (MotorTrackerViewPager) findViewById(R.id.add_contact_pager);
        // Swiping is turned off, so the only way between pages is the tab strip, whose second tab
        // is overridden below.
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(mViewPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        // The second tab opens the system "create contact" screen instead of switching pages
        ((LinearLayout)mTabLayout.getChildAt(0)).getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestContactAdd();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back from the contacts app makes the activity start again, and this reset brings
        // the search page back into view.
        mViewPager.setCurrentItem(0);
    }

    @Override
    public String getName() {
        return getString(R.string.add_contact_title);
    }

    /**
     * Builds both fragments once, in the constructor, and always hands back those same instances;
     * titles are indexed in the same order as tabs, so the two must change together.
     */
    private class AddContactPagerAdapter extends FragmentPagerAdapter {
        ArrayList<IVippieFragment> tabs = new ArrayList<>();
        String[] titles = new String[] {getString(R.string.add_contact_search_tab),
                getString(R.string.add_contact_create_tab)};

        AddContactPagerAdapter(FragmentManager fm) {
            super(fm);
            initTabs();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment)tabs.get(position);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        void initTabs() {
            tabs.add(new SearchContactFragment());
            tabs.add(new CreateContactFragment());
        }
    }

    private void requestContactAdd() {
        // No setData call is made, so the insert screen opens with null name and phone extras; the
        // returned handler is kept for onActivityResult.
        mPBActionsHandler = new PhoneBookActionsHandler.AddNewContactAction().perform(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result whatever its request code; the handler acts only on its own
        // request codes when the result is RESULT_OK.
        if (mPBActionsHandler != null) {
            mPBActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
    }
}
