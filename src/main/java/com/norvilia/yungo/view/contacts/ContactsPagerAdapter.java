/*
 * Supplies the two pages of the contacts ViewPager: page 0 is a new YungoContactsFragment titled
 * with the yungo_contacts string, and page 1 is a new AllContactsFragment titled with
 * all_contacts.
 */
package com.norvilia.yungo.view.contacts;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvilia.yungo.R;
import com.norvilia.yungo.view.contacts.contacts_items.AllContactsFragment;
import com.norvilia.yungo.view.contacts.contacts_items.YungoContactsFragment;

public class ContactsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Held only to resolve page titles from string resources.
     */
    private Context context;

    public ContactsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {

        // Every position other than 0 falls to the default case, so getCount must stay at 2 for
        // the pages to remain distinct.
        switch (position){
            case 0:
                return new YungoContactsFragment();

            default:
                return new AllContactsFragment();
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {

        switch (position){
            case 0:
                return context.getResources().getString(R.string.yungo_contacts);

            default:
                return context.getResources().getString(R.string.all_contacts);
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
