/*
 * Base activity that puts a subclass-supplied content fragment and drawer fragment into a drawer
 * layout. It keeps the action bar title matched to whichever one is showing: the content
 * fragment's name when the drawer closes and the drawer fragment's name when it opens. The home
 * button closes an open right drawer, and otherwise acts as back.
 */
package unique.packagename.messages;

import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.jalvatra.util.Log;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

public abstract class InnerWithDrawerActivity extends VippieActionBarActivity {

	protected DrawerLayout mDrawerLayout;
	protected ActionBarDrawerToggle mDrawerToggle;

	/**
	 * getContentFragment is called a second time for the title. If a subclass returns a new
	 * instance on each call, the title comes from that second object, not from the one added to
	 * the layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inner_activity_with_drawer);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.content_frame, getContentFragment());
		ft.replace(R.id.drawer_frame, getDrawerFragment());
		ft.commit();

		initDrawerOptions();
		handleTitleIfProvided(getContentFragment());

	}

	public abstract Fragment getContentFragment();

	public abstract Fragment getDrawerFragment();

	/**
	 * Must run after setContentView, because it looks up the drawer layout in that view.
	 */
	protected void initDrawerOptions() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				handleTitleIfProvided(getContentFragment());
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				handleTitleIfProvided(getDrawerFragment());
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Home is always consumed: it closes an open right-side drawer, and otherwise behaves as back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				mDrawerLayout.closeDrawers();
			} else {
				onBackPressed();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Only IVippieFragment supplies a name. Any other fragment logs a warning and leaves the
	 * current title unchanged.
	 */
	private void handleTitleIfProvided(Fragment fragment) {
		if (fragment instanceof IVippieFragment) {
			String name = ((IVippieFragment) fragment).getName(this);
			setActionBarTitle(name);
		} else {
			Log.w("Use Vippie wraped Fragments if you want actionBar title to be set here");
		}
	}
}
