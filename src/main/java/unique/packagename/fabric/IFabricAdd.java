/*
 * Declares a single no-argument init hook, implemented by FabricAdd.
 */
package unique.packagename.fabric;

public interface IFabricAdd {
	
	public void init();
}
