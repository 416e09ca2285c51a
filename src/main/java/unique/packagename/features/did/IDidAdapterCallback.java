package unique.packagename.features.did;

/**
 * Interface to handle number delete event
 *
 */
public interface IDidAdapterCallback {
	/**
	 * On number to delete click.
	 * 
	 * @param item the item
	 */
	void onNumberToDelete(DidNumber item);
}
