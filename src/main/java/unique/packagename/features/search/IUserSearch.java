/*
 * Receives results of a user search: start and end, per-kind result lists, single additions, view
 * refresh and errors.
 */
package unique.packagename.features.search;

import java.util.ArrayList;

public interface IUserSearch {

	public void onStart();

	public void onVippieId(ArrayList<FoundUser> foundUserList);

	public void onNumber(ArrayList<FoundUser> foundUserList);

	public void onEmail(ArrayList<FoundUser> foundUserList);

	public void onEnd();

	public void onFoundUserAdd(FoundUser user);

	public void onAllQueryUsersFound(ArrayList<FoundUser> foundUserList);

	public void onUpdateView();

	public void onError();

}
