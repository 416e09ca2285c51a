package unique.packagename.features.resources;

/**
 * Receives downloaded resource text from ResourceGeter, always on a background thread.
 */
public interface IResourceProvider {
	/**
	 * called when resource has been downloaded
	 * Will be called on separate thead than UI
	 * @param resource
	 */
	public void onResource(String resource);
}
