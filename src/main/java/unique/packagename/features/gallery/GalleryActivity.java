/*
 * Shows a conversation's shared content in three swipeable tabs: media, documents and links. The
 * intent carries the contact number and the chat type. The chat type chooses between the free-chat
 * and the group-chat filters for the document and link tabs. The tab fragments are built once in
 * the adapter constructor, and onCreate binds them to the pager and the tab strip.
 */
package unique.packagename.features.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;

import com.astuetzC.PagerSlidingTabStrip;

import java.util.ArrayList;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.messages.threads.EventTypeFilter;
import unique.packagename.messages.threads.EventsFragment;
import unique.packagename.ui.TypefaceSpan;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class GalleryActivity extends VippieActionBarActivity {
	/**
	 * These are intent extra keys. initPages reads getExtras() directly, so the intent must carry
	 * extras, and SET_CHAT_TYPE must hold a ChatType for the cast.
	 */
	public static final String SET_CONTACT_NUMBER = "contactnumber";
	public static final String SET_CHAT_TYPE = "chattype";

	private class GalleryTabsPagerAdapter extends FragmentPagerAdapter {

		String[] titles;
		/**
		 * initPages fills this once, in the order media, files, links, matching titles index by
		 * index. getCount's fixed 3 relies on exactly three pages.
		 */
		ArrayList<IVippieFragment> pages = new ArrayList<IVippieFragment>();

		public GalleryTabsPagerAdapter(FragmentManager fm) {
			super(fm);
			titles = new String[] { getString(R.string.tab_media),
					getString(R.string.tab_docs), getString(R.string.tab_links) };
			initPages();
		}

		@Override
		public Fragment getItem(int position) {
			return (Fragment) pages.get(position);
		}

		@Override
		public int getCount() {

			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			SpannableString title = new SpannableString(titles[position]);
			// Styles the whole title with TypefaceSpan. The inclusive flags also cover text
			// inserted at either end.
			title.setSpan(new TypefaceSpan(), 0, title.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			return title;
		}

		public void initPages() {
			pages.add(MediaGalleryFragment.newInstance(getIntent()
					.getStringExtra(SET_CONTACT_NUMBER),
					PolicyOptionsChatFragment.ChatType.class.cast(getIntent()
							.getExtras().get(SET_CHAT_TYPE))));
			// Any chat type other than FREE_CHAT takes the group-chat filters, and so does a
			// missing extra, which reads as null.
			if ((PolicyOptionsChatFragment.ChatType) getIntent().getExtras().get(SET_CHAT_TYPE) == PolicyOptionsChatFragment.ChatType.FREE_CHAT) {
				pages.add(EventsFragment.newInstance(
						EventTypeFilter.FILE_ATTACHMENTS_FREE_CHAT,
						getIntent().getStringExtra(SET_CONTACT_NUMBER)));
				pages.add(EventsFragment.newInstance(
						EventTypeFilter.LINK_ATTACHMENTS_FREE_CHAT,
						getIntent().getStringExtra(SET_CONTACT_NUMBER)));
			} else {
				pages.add(EventsFragment.newInstance(
						EventTypeFilter.FILE_ATTACHMENTS_GROUP_CHAT,
						getIntent().getStringExtra(SET_CONTACT_NUMBER)));
				pages.add(EventsFragment.newInstance(
						EventTypeFilter.LINK_ATTACHMENTS_GROUP_CHAT,
						getIntent().getStringExtra(SET_CONTACT_NUMBER)));
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		setupViewPager();

	}

	private void setupViewPager() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		PagerSlidingTabStrip pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		GalleryTabsPagerAdapter pagerAdapter = new GalleryTabsPagerAdapter(
				getSupportFragmentManager());
		if (viewPager != null) {
			// With three tabs, a limit of 2 keeps both other tabs alive from any position, so no
			// tab fragment is torn down while swiping.
			viewPager.setOffscreenPageLimit(2);
			viewPager.setAdapter(pagerAdapter);
		}
		// The tab strip is bound only when the layout contains it, and it follows the same pager.
		if (pagerSlidingTabStrip != null) {
			pagerSlidingTabStrip.setViewPager(viewPager);
		}

	}

	@Override
	public String getName() {
		return getString(R.string.policy_media_links_docs);
	}

}
