/*
 * Builds a fixed, ordered list of menu entries once, in the constructor. getMenuList returns that
 * same list instance on every call, so any change a caller makes is seen by all later callers.
 */
package unique.packagename.menu;

import java.util.ArrayList;
import java.util.List;

public class MenuList implements IMenuList {

	private List<IMenuFragment> mMenuList;
	
	public MenuList() {
		List<IMenuFragment> list = new ArrayList<IMenuFragment>();
		list.add(new MenuDialpad());
		// MenuLine entries return icon 0, a null title and an empty action; they sit between
		// Dialpad and Calls and between Contacts and My Profile, so any renderer must handle those
		// values.
		list.add(new MenuLine());
		list.add(new MenuCalls());
		list.add(new MenuMessaging());
		list.add(new MenuContacts());
		list.add(new MenuLine());
		list.add(new MenuMyProfile());
		list.add(new MenuAccount());
		list.add(new MenuInAppPurchase());
		list.add(new MenuFindFriends());
		list.add(new MenuSettings());
		list.add(new MenuHelp());	
		mMenuList = list;
	}

	@Override
	public List<IMenuFragment> getMenuList() {
		return mMenuList;
	}

}
