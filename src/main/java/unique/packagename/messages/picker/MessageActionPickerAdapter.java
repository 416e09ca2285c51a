/*
 * Renders a list of picker items as clickable rows, each showing the item's name text and icon. A
 * click hands the bound item to an optional listener. The list is held by reference and read on
 * every bind and count, so changes to it only appear after the usual adapter notifications.
 */
package unique.packagename.messages.picker;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import unique.packagename.R;

public class MessageActionPickerAdapter
    extends RecyclerView.Adapter<MessageActionPickerAdapter.ViewHolder> {

  private List<MessageActionPickerItem> menuList;
  private MessageActionPickerListener  messageActionPickerListener;
  /**
   * Caches the row view and its name and icon children once per inflated row, so binding does no
   * view lookups.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {
    TextView name;
    ImageView icon;
    View row;

    public ViewHolder(View view){
      super(view);
      row = view;
      name = (TextView) view.findViewById(R.id.name);
      icon = (ImageView) view.findViewById(R.id.icon);
    }
  }

  public MessageActionPickerAdapter(List<MessageActionPickerItem> menuList) {
    this.menuList = menuList;
  }

  @Override
  public MessageActionPickerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.message_action_picker_adapter, parent, false);
    return new MessageActionPickerAdapter.ViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(final MessageActionPickerAdapter.ViewHolder holder, int position) {
    final MessageActionPickerItem messageActionPickerItem = menuList.get(position);

    holder.name.setText(messageActionPickerItem.getIdName());
    holder.icon.setImageResource(messageActionPickerItem.getIdIcon());
    // The listener field is read when the row is clicked, not when it is bound, so a listener set
    // after binding still gets clicks. With no listener set, clicks are ignored.
    holder.row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (messageActionPickerListener != null) {
          messageActionPickerListener.onMessageActionPicker(messageActionPickerItem);
        }
      }
    });
  }

  public void setMessageActionPickerListener(MessageActionPickerListener messageActionPickerListener) {
    this.messageActionPickerListener = messageActionPickerListener;
  }

  @Override
  public int getItemCount() {
    return menuList.size();
  }
}
