/*
 * Callback interface with a single no-argument method, onActivityStarted.
 */
package unique.packagename;

public interface IActivityStartListener
{
	public void onActivityStarted();
}
