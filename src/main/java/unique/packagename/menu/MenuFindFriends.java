/*
 * Find-friends menu entry. It opens FindFriendsActivity through an explicit Intent with no extras,
 * and takes its title and icon from resources.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.contacts.FindFriendsActivity;

/**
 * Dummy fragment to indicate about the "Find friends" slice
 *
 */
public class MenuFindFriends implements IMenuFragment {


        @Override
        public void performAction(FragmentActivity activity) {
                // startActivity is called on the host activity, so the new screen joins the host's
                // task and returns to it on back.
                activity.startActivity(new Intent(activity, FindFriendsActivity.class));
        }

        @Override
        public int getIconId() {
                return R.drawable.find_friends;
        }

        @Override
        public String getTitle(Resources resources) {
                return resources.getString(R.string.more_search);
        }

        @Override
        public Fragment getFragment() {
                return null;
        }
}
