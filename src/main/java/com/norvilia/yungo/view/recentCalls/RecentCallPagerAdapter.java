/*
 * Supplies the two tab pages of the recent calls screen: position 0 is the all-calls list and any
 * other position is the missed-calls list, each with a matching title.
 */
package com.norvilia.yungo.view.recentCalls;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvilia.yungo.R;

public class RecentCallPagerAdapter extends FragmentPagerAdapter {

    private Context context;

    public RecentCallPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Only position 0 maps to the all-calls list; any other position, including ones outside
        // getCount, yields a new missed-calls list.
        switch (position) {
            case 0:
                return new RecentCallAllFragment();
            default:
                // A new fragment instance is created here each time the pager asks for this
                // position.
                return new RecentCallMissedFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.recent_all);
            default:
                return context.getResources().getString(R.string.recent_missed);
        }
    }

    @Override
    public int getCount() {
        // Fixed at two pages, matching the two cases in getItem and getPageTitle.
        return 2;
    }
}
