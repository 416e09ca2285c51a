package unique.packagename.messages.forward;

/**
 * Pages call this when their checked items change; the forward screen shows or hides its button.
 */
public interface ItemSelectionChangeListener {
    /**
    * Update internal state of the object when selection changed
    * */
    void onItemSelectionStateChange();
}
