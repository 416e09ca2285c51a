/*
 * Listener for a single-number lookup, bracketed by onSearchStart and onSearchEnd.
 */
package unique.packagename.features.search;

public interface INumberSearch {

	public void onFoundVippieByNb(FoundUser user);

	public void onNotFoundVippieByNb(String number);

	public void onSearchStart();

	public void onSearchEnd();
}
