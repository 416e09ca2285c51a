/*
 * Hands out a new GroupsDaoImpl behind IGroupsDao on every call.
 */
package unique.packagename.contacts.groups;

public class GroupManager {

	public static IGroupsDao getDao() {
		return new GroupsDaoImpl();
	}

}
