/*
 * Shows a three-column grid of message actions over a tappable background. newInstance stores the
 * action list in the fragment arguments, and onCreateView reads it back, pads it to whole rows and
 * binds it to a MessageActionPickerAdapter. Tapping an action reports that item to the listener,
 * and tapping the background reports a dismissal.
 */
package unique.packagename.messages.picker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import unique.packagename.R;

public class MessageActionPickerFragment extends Fragment {

  private static final String EXTRA_MENU_LIST = "EXTRA_MENU_LIST";

  private MessageActionPickerListener messageActionPickerListener;

  public static MessageActionPickerFragment newInstance(ArrayList<MessageActionPickerItem> menuList) {
    final MessageActionPickerFragment messageActionPickerFragment = new MessageActionPickerFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelableArrayList(EXTRA_MENU_LIST, menuList);
    messageActionPickerFragment.setArguments(bundle);
    return messageActionPickerFragment;

  }
  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.message_action_picker_fragment, container, false);

    final int columns = 3;
    GridLayoutManager manager = new GridLayoutManager(getActivity(), columns);
    manager.setOrientation(LinearLayoutManager.VERTICAL);
    RecyclerView listAction = (RecyclerView) view.findViewById(R.id.list);
    listAction.setLayoutManager(manager);
    listAction.setHasFixedSize(false);

    // Pad the list with empty items so the last grid row is complete
    ArrayList<MessageActionPickerItem> list = getArguments().getParcelableArrayList(EXTRA_MENU_LIST);
    // Worked example: 7 items give 7 % 3 = 1, so 3 - 1 = 2 EMPTY items are added, making 9 cells.
    // 6 items give 0, so nothing is added, and a second run over an already padded list adds
    // nothing more.
    int size = list.size() % columns;
    int toInsert = 0;
    if(size > 0) {
      toInsert = columns - size;
    }

    for(int i = 0; i < toInsert; i++) {
      list.add(new MessageActionPickerItem(MessageActionPickerTypes.EMPTY));
    }
    MessageActionPickerAdapter messageActionPickerAdapter = new MessageActionPickerAdapter(list);
    // The adapter copies the listener reference here, so setMessageActionPickerListener must be
    // called before the view is created for item clicks to reach it. The background handler below
    // reads the fragment field at click time instead.
    messageActionPickerAdapter.setMessageActionPickerListener(messageActionPickerListener);

    listAction.setAdapter(messageActionPickerAdapter);

    view.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (messageActionPickerListener != null) {
          messageActionPickerListener.onDismiss();
        }
      }
    });
    return view;
  }

  public void setMessageActionPickerListener(MessageActionPickerListener messageActionPickerListener) {
    this.messageActionPickerListener = messageActionPickerListener;
  }

}
