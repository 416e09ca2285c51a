/*
 * Callbacks from the action picker: an item was chosen, or dismissed.
 */
package unique.packagename.messages.picker;

public interface MessageActionPickerListener {
  void onMessageActionPicker(MessageActionPickerItem type);
  void onDismiss();
}
