/*
 * onCreate sets the base frame layout and puts in the fragment from getFragment. switchContent
 * replaces the content without history, while addToBackStack also records the transaction so Back
 * returns to the earlier fragment. Both then set the title. A subclass overriding setupContentView
 * must keep an R.id.content_frame in its layout, because both methods replace into it.
 */
package unique.packagename;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.jalvatra.util.Log;

/**
 * Activity that hosts a single fragment in its content frame. Fragments implementing IVippieFragment
 * get their name set as the action bar title.
 */
public abstract class InnerActivity extends VippieActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupContentView();
        switchContent(getFragment());
    }

    protected void setupContentView()
    {
        setContentView(R.layout.base_frame);
    }

    public abstract Fragment getFragment();

    protected void switchContent(Fragment fragment)
    {
        if (fragment != null)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        // Runs even when fragment is null; null is not an IVippieFragment, so only the warning is
        // logged.
        handleTitleIfProvided(fragment);
    }

    protected void addToBackStack(Fragment fragment, @Nullable String fragmentTag, String backStateTag)
    {
        if (fragment != null)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // backStateTag names this back stack entry, and fragmentTag, which may be null, lets
            // the fragment be found later by tag.
            ft.addToBackStack(backStateTag);
            ft.replace(R.id.content_frame, fragment, fragmentTag);
            ft.commit();
        }
        handleTitleIfProvided(fragment);
    }

    private void handleTitleIfProvided(Fragment fragment)
    {
        if (fragment instanceof IVippieFragment)
        {
            String name = ((IVippieFragment) fragment).getName(this);
            setActionBarTitle(name);
        }
        else
        {
            Log.w("Use Vippie wraped Fragments if you want actionBar title to be set here");
        }
    }


    @Override
    public String getName() {
        return null;
    }

}
