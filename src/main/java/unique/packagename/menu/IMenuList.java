/*
 * Supplies the ordered list of menu entries to show; MenuList is one implementation.
 */
package unique.packagename.menu;

import java.util.List;

public interface IMenuList {

	public List<IMenuFragment> getMenuList();
}
