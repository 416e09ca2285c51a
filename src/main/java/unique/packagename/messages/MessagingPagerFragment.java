/*
 * Messaging home screen with two tabs of message threads, free and pay, shown in a ViewPager with
 * a tab strip. A floating action button opens a speed dial that starts composing a new free or
 * paid message. Scrolling or selecting a page, pausing, and tearing down the options menu all
 * collapse an expanded speed dial through hideMFbi. The adapter and its page fragments are built
 * once in onCreate, so a new view reuses them.
 */
package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.ui.dialog.FloatingActionButtonIntegrator;

public class MessagingPagerFragment extends VippieFragment {
    private static final String TAG = MessagingPagerFragment.class.getSimpleName();
    private PagerSlidingTabStrip mTabs;
    private ViewPager mPager;
    private MessagingTabsPagerAdapter mAdapter;
    protected FloatingActionButtonIntegrator mFbi;

    public static MessagingPagerFragment newInstance() {
        MessagingPagerFragment fragment = new MessagingPagerFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the child fragment manager because the pages are nested inside this fragment. The
        // adapter reads string resources in its field initializers, so it has to be built while
        // the fragment is attached.
        mAdapter = new MessagingTabsPagerAdapter(getChildFragmentManager());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_messaging, container, false);
        setupFbi(root);
        mTabs = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
        mPager = (ViewPager) root.findViewById(R.id.viewpager);
        // A limit of COUNT keeps both pages alive.
        mPager.setOffscreenPageLimit(MessagingTabsPagerAdapter.COUNT);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(0);
        mTabs.setViewPager(mPager);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires many times during a swipe; hideMFbi does nothing once the speed dial is
                // collapsed.
                hideMFbi();
            }

            @Override
            public void onPageSelected(int position) {
                hideMFbi();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return root;
    }

    protected void setupFbi(View view) {
        mFbi = new FloatingActionButtonIntegrator(view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Switches on the last id passed to each addSpeeddialItem call below.
                    case R.id.messages_new_free:
                        // Group chat is never requested from this click handler.
                        startNewMessageComposeActivity(MsgThreadsFragment.CHAT_TYPE_FREE);
                        break;
                    case R.id.messages_new_pay:
                        // The pay item asks for the SMS chat type.
                        startNewMessageComposeActivity(MsgThreadsFragment.CHAT_TYPE_SMS);
                        break;
                }
            }
        });
        // The main button plus two speed-dial items. For each item, the third id is the view whose
        // clicks reach the listener above.
        mFbi.setMainFab(R.id.messages_new_fab);
        mFbi.addSpeeddialItem(R.id.messages_new_free_msg, R.id.messages_new_free_msg_text, R.id.messages_new_free);
        mFbi.addSpeeddialItem(R.id.messages_new_pay_msg, R.id.messages_new_pay_msg_text, R.id.messages_new_pay);
        mFbi.registerPredraw();
    }

    /**
     * Any type other than group or free picks from ALL contacts with flag false.
     */
    private void startNewMessageComposeActivity(int messageType) {
        // Collapses the speed dial before the compose screen opens, so it is not left expanded on
        // return.
        hideMFbi();
        Intent intent;
        switch (messageType) {
            case MsgThreadsFragment.CHAT_TYPE_GROUP:
                intent = new Intent(getContext(), GroupChatCreateActivity.class);
                break;
            case MsgThreadsFragment.CHAT_TYPE_FREE:
                // Free messages pick from buddy contacts, with true as the second argument.
                intent = MessageCreateActivity.newInstance(getContext(), ContactsFilter.BUDDY, true);
                break;
            default:
                intent = MessageCreateActivity.newInstance(getContext(), ContactsFilter.ALL, false);
                break;
        }
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideMFbi();
    }

    private void hideMFbi() {
        // Collapses the speed dial by simulating a tap on the main button. The expanded check
        // keeps that tap from opening a collapsed dial.
        if (mFbi != null && mFbi.getFabExpanden()) {
            mFbi.getMainFab().performClick();
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        hideMFbi();
    }

    @Override
    public String getName(Context context) {
        return getString(R.string.msg_title);
    }

    private class MessagingTabsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconAndBagesTabProvider {
        /**
         * Must equal the number of pages added in initPages and the length of titles, since
         * position indexes both.
         */
        public static final int COUNT = 2;
        ArrayList<IVippieFragment> pages = new ArrayList<>();
        String titles[] = {getString(R.string.tab_chat), getString(R.string.tab_sms)};
        int icon[] = {0, 0, 0};

        MessagingTabsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            initPages();
        }

        private void initPages() {
            // The order of adds sets tab order: position 0 shows free threads and position 1 shows
            // pay threads, matching titles.
            pages.add(MsgThreadsFragment.newInstance(MsgThreadsFilter.MESSAGES_FREE));
            pages.add(MsgThreadsFragment.newInstance(MsgThreadsFilter.MESSAGES_PAY));
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when its fragment manager holds no fragment
            // for that position, so these instances are used the first time each page is created.
            return (Fragment) pages.get(position);
        }

        @Override
        public int getCount() {
            return COUNT;
        }

        @Override
        public int getPageIconResId(int position) {
            return icon[position];
        }

        @Override
        public View getCustomTabView(ViewGroup parent, int position) {
            // Each tab shows only its title, taken from titles by position.
            View tab = LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, parent, false);
            TextView txt = (TextView) tab.findViewById(R.id.tab_title);
            txt.setText(titles[position]);
            return tab;
        }
    }
}
