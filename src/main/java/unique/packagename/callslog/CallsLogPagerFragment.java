/*
 * Hosts a two-tab pager of call-log lists, all calls and missed calls, with a tab strip and a
 * floating button that opens the dialer. The pager adapter is built once in onCreate on the child
 * fragment manager and holds both list fragments. onCreateView attaches the adapter, selects the
 * starting page taken from the arguments, and only then binds the tab strip to the pager.
 */
package unique.packagename.callslog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.astuetzC.PagerSlidingTabStrip;

import java.util.ArrayList;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.dialer.DialerFragmentActivity;

public class CallsLogPagerFragment extends VippieFragment {

	private static final  String EXTRA_PAGE= "EXTRA_PAGE";
	public static CallsLogPagerFragment newInstance() {
		return newInstance(0);
	}
	/**
	 * The page index is stored in the arguments and read in onCreateView to pick the first visible
	 * tab; newInstance() uses 0, the all-calls page.
	 */
	public static CallsLogPagerFragment newInstance(int page) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_PAGE, page);
		CallsLogPagerFragment fragment = new CallsLogPagerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private ViewPager mPager;
	private PagerSlidingTabStrip mTabs;
	private CallsLogPagerAdapter mAdapter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The child fragment manager is used because the pages are nested inside this fragment.
		mAdapter = new CallsLogPagerAdapter(getChildFragmentManager());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_calllog, container, false);
		FloatingActionButton dialpadButton = (FloatingActionButton) root.findViewById(R.id.dialpad_button_recents);
		dialpadButton.setOnClickListener(getDiapadListener());

		mTabs = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
		mPager = (ViewPager) root.findViewById(R.id.viewpager);
		// A limit of 2 keeps both pages alive while the other one is shown.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(mAdapter);


		int page = getArguments().getInt(EXTRA_PAGE);
		// The page is selected before the strip is attached, so the strip starts on the chosen
		// tab.
		mPager.setCurrentItem(page);
		mTabs.setViewPager(mPager);
		return root;
	}

	private android.view.View.OnClickListener getDiapadListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(new AlphaAnimation(1f, 1.2f));
				Intent intent = new Intent(getActivity(), DialerFragmentActivity.class);
				startActivity(intent);
			}
		};
	}

	@Override
	public String getName(Context context) {
		return getString(R.string.calls_log_title);
	}

	private class CallsLogPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconAndBagesTabProvider {
		private ArrayList<IVippieFragment> pages = new ArrayList<>();
		/**
		 * Title order matches initPages: index 0 is all calls and index 1 is missed calls.
		 */
		private String[] titles = {getString(R.string.calllog_view_all), getString(R.string.calllog_view_missed)};
		private int[] icon = {0, 0, 0};

		CallsLogPagerAdapter(FragmentManager fm) {
			super(fm);
			initPages();
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instances built in initPages; FragmentPagerAdapter only asks for a page
			// it doesn't already hold in the fragment manager.
			return (Fragment) pages.get(position);
		}

		@Override
		public int getCount() {
			// Fixed at 2 to match the two pages and the two titles.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		void initPages() {
			pages.add(CallsLogCursorFragment.newInstance(CallsLogCursorFragment.ENTRIES_ALL));
			pages.add(CallsLogCursorFragment.newInstance(CallsLogCursorFragment.ENTRIES_MISSED));
		}

		@Override
		public int getPageIconResId(int position) {
			// Every shown position maps to 0 in the icon array.
			return icon[position];
		}

		@Override
		public View getCustomTabView(ViewGroup parent, int position) {
			// Each tab is inflated from tab_layout and shows the title for its position.
			View tab = LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, parent, false);
			((TextView) tab.findViewById(R.id.tab_title)).setText(titles[position]);
			return tab;
		}
	}
}
