/*
 * Lists the stored settings profiles as single-choice rows, adds new names typed into a text
 * field, deletes rows through a long-press menu, and switches the active profile when the view is
 * destroyed. onCreateView builds the adapter from SettingsProfileStorage and sets mList, and
 * onViewCreated then checks the row of the current profile. onDestroyView reads the checked row
 * back and hands it to the storage. Adds and deletes go to storage and to the adapter together, so
 * the rows stay in step with the stored names.
 */
package unique.packagename.settings.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.VippieListFragment;

public class SettingsProfileFragment extends VippieListFragment {
	/**
	 * Holds the name for a new profile; it is cleared after a successful add.
	 */
	EditText profileNameEdit;
	private View profileAddBtn;
	private ListView mList;
    private SettingsProfileStorage profileStorage;
	private ArrayAdapter<String> adapter;

	/**
	 * Item id of the delete entry, matched in onContextItemSelected.
	 */
	private static final int MENU_ITEM_DELETE = 0;

	@Override
	public String getName(Context context) {
		return context.getString(R.string.settings_profiles);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.profile_activity, container, false);
		profileNameEdit = (EditText)rootView.findViewById(R.id.profile_name);

		profileAddBtn = rootView.findViewById(R.id.profile_add);
		profileAddBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String profileName = profileNameEdit.getText().toString();
				// Empty or already listed names are ignored. A new profile is stored unselected and
				// appended to the list.
				if(!TextUtils.isEmpty(profileName) && adapter.getPosition(profileName) < 0){
					// Storage is written before the adapter, so a row only appears once its name
					// is persisted.
					profileStorage.addNewProfile(getActivity(), profileName);
					adapter.add(profileName);
					profileNameEdit.setText("");
				}
			}
		});
		
        // Created after the listener is attached; the listener only reads it on a click, and by
        // then it exists.
        profileStorage = new SettingsProfileStorage();
		
        // On a first run this seeds storage, so the list starts with the single entry "default".
        Map<String, ?> allEntries = profileStorage.getAllProfiles(getActivity());

        // The keys are copied into a new ArrayList, giving the adapter a growable list that add
        // and remove can change; row order follows the map's key set.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>(allEntries.keySet()));
		mList = (ListView) rootView.findViewById(android.R.id.list);
		mList.setAdapter(adapter);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Relies on mList having been set in onCreateView.
		registerForContextMenu(mList);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		String profile = profileStorage.getCurrentProfileName(getActivity());
		// Marks the active profile's row, which is the state onDestroyView later compares against.
		mList.setItemChecked(adapter.getPosition(profile), true);
	}

    /**
     * The selection takes effect only here: tapping a row just moves the check mark, and the
     * profile switches when the view goes away.
     */
    public void onDestroyView() {
    	String currentProfileName = profileStorage.getCurrentProfileName(getActivity());
    	int checkedPosition = mList.getCheckedItemPosition();
    	// If no row is checked (-1) or the position lies past the end, the result is null and the
    	// profile does not change.
    	String newProfileName = checkedPosition >= 0 && checkedPosition < adapter.getCount() ? adapter.getItem(checkedPosition) : null;
    	// Switching only when the name differs avoids rewriting every flag and reloading codecs
    	// for an unchanged choice.
    	if(newProfileName != null && !currentProfileName.equals(newProfileName)){
    		profileStorage.changeProfileTo(getActivity(), newProfileName);
    	}
		super.onDestroyView();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Adds a single delete entry, offered for any row.
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean result;

		switch (item.getItemId()) {

		// info.position is the long-pressed row; it is compared by position with the checked row,
		// and a row that passes is removed from both storage and the adapter.
		case MENU_ITEM_DELETE: {
			// the currently selected profile cannot be removed
			if(mList.getCheckedItemPosition() != info.position){
				String itemToDelete = adapter.getItem(info.position);
				profileStorage.removeProfile(getActivity(), itemToDelete);
				adapter.remove(itemToDelete);
			}else{
				Toast.makeText(getActivity(), "Cannot remove currently selected profile", Toast.LENGTH_SHORT).show();
			}
			result = true;
			break;
		}
		default:
			result = super.onContextItemSelected(item);
			break;
		}

		return result;
	}
}
