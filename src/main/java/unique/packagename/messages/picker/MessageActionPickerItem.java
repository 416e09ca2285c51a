/*
 * Wraps one picker action type so it can travel in a Bundle as a Parcelable. It exposes the type's
 * name and icon resources plus an enabled flag that defaults to false.
 */
package unique.packagename.messages.picker;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageActionPickerItem implements Parcelable {

  public static final Parcelable.Creator<MessageActionPickerItem> CREATOR = new Parcelable.Creator<MessageActionPickerItem>() {
    @Override
    public MessageActionPickerItem createFromParcel(Parcel source) {
      return new MessageActionPickerItem(source);
    }

    @Override
    public MessageActionPickerItem[] newArray(int size) {
      return new MessageActionPickerItem[size];
    }
  };
  private boolean                  isEnabled            = false;
  private MessageActionPickerTypes messageActionPickerType;

  protected MessageActionPickerItem(Parcel in) {
    int tmpMessageActionPickerType = in.readInt();

    // Parcel format is an int ordinal of the type, with -1 for null, followed by one byte for the
    // flag; writeToParcel writes them in the same order. Reordering the enum constants changes
    // which type an existing parcel decodes to.
    this.messageActionPickerType = tmpMessageActionPickerType == -1 ? null : MessageActionPickerTypes.values()[tmpMessageActionPickerType];
    this.isEnabled = in.readByte() != 0;
  }

  public MessageActionPickerItem(MessageActionPickerTypes messageActionPickerType) {

    this.messageActionPickerType = messageActionPickerType;
  }

  /**
   * Throws NullPointerException when the item was built or unparceled with a null type, and
   * getIdName does the same.
   */
  public int getIdIcon() {
    return messageActionPickerType.getIdIcon();
  }

  public int getIdName() {
    return messageActionPickerType.getIdName();
  }

  private MessageActionPickerItem setEnabled(boolean isEnabled) {
    this.isEnabled = isEnabled;
    return this;
  }

  public MessageActionPickerTypes getMessageActionPickerType() {
    return messageActionPickerType;
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.messageActionPickerType == null ? -1 : this.messageActionPickerType.ordinal());
    dest.writeByte(this.isEnabled ? (byte) 1 : (byte) 0);
  }
}
