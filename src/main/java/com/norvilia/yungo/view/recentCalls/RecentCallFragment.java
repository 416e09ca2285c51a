/*
 * Hosts the recent calls screen as two tabs, with RecentCallPagerAdapter supplying the all and
 * missed call lists and TabLayout following the ViewPager.
 */
package com.norvilia.yungo.view.recentCalls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norvilia.yungo.R;
import com.google.android.material.tabs.TabLayout;

public class RecentCallFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_call, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TabLayout tabLayout = view.findViewById(R.id.recent_call_tab_layout);
        ViewPager viewPager = view.findViewById(R.id.recent_call_view_pager);

        // Uses the child fragment manager because the tab pages are nested inside this fragment.
        RecentCallPagerAdapter adapter =
                new RecentCallPagerAdapter(getChildFragmentManager(), getContext());

        viewPager.setAdapter(adapter);
        // Takes the tab titles from the adapter's getPageTitle and keeps tab selection in step
        // with swiping.
        tabLayout.setupWithViewPager(viewPager);
    }
}
