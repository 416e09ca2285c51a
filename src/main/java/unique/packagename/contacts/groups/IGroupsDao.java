/*
 * The contract for loading every group visible for a context; GroupManager supplies the
 * implementation.
 */
package unique.packagename.contacts.groups;

import android.content.Context;

import java.util.List;

public interface IGroupsDao {

	public List<Group> getGroups(Context context);

}
