/*
 * Lets the user edit the private and public DTLS keys in two text fields, which are filled from
 * DtlsKeyStore when the view is created. Each field has a context menu to paste, load from a
 * picked file or clear. The Save button writes both fields back and closes the activity. File
 * loading goes out through a chooser intent and comes back in onActivityResult, whose request code
 * says which field to fill.
 */
package unique.packagename.settings.cert;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.util.StorageUtils;

public class DtlsKeyStoreFragment extends VippieFragment {

	private EditText privateKeyTxt;
	private EditText publicKeyTxt;
	private DtlsKeyStore keyStore = new DtlsKeyStore();

	/**
	 * Request codes for the file chooser: onActivityResult sends FILE_SELECT_PUB_FILE to the
	 * public field and any other code to the private one.
	 */
	private static final int FILE_SELECT_PUB_FILE = 0;
	private static final int FILE_SELECT_PRIV_FILE = 1;

	@Override
	public String getName(Context context) {
		return context.getString(R.string.settings_dtls_key_store);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cert_chooser_activity, container, false);
		privateKeyTxt = (EditText) view.findViewById(R.id.private_key_pem);
		publicKeyTxt = (EditText) view.findViewById(R.id.public_key_pem);

		privateKeyTxt.setText(keyStore.readPrivateKey(getActivity()));
		publicKeyTxt.setText(keyStore.readPublicKey(getActivity()));

		Button save = (Button) view.findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveStoreKeys();
			}

		});

		return view;
	}

	/**
	 * Both fields are saved together, so a cleared field is stored as an empty key file.
	 */
	private void saveStoreKeys() {
		keyStore.storeKeys(getActivity(), privateKeyTxt.getText().toString(), publicKeyTxt.getText().toString());
		getActivity().finish();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		registerForContextMenu(privateKeyTxt);
		registerForContextMenu(publicKeyTxt);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The view id is used as the group id, so onContextItemSelected can tell which field the
		// menu was opened on.
		menu.add(v.getId(), MENU_ITEM_PASTE, 0, R.string.menu_paste);
		menu.add(v.getId(), MENU_ITEM_FILE_PICKER, 0, R.string.menu_from_file);
		menu.add(v.getId(), MENU_ITEM_CLEAR, 0, R.string.menu_clear);
	}

	private static final int MENU_ITEM_PASTE = 0;
	private static final int MENU_ITEM_FILE_PICKER = 1;
	private static final int MENU_ITEM_CLEAR = 2;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items whose group matches neither field id do nothing. The result of the superclass call
		// is returned even after an item is handled here.
		switch (item.getItemId()) {
		case MENU_ITEM_PASTE:
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			if (item.getGroupId() == R.id.private_key_pem) {
				privateKeyTxt.setText(clipboard.getText());
			}
			else if (item.getGroupId() == R.id.public_key_pem) {
				publicKeyTxt.setText(clipboard.getText());
			}
			break;
		case MENU_ITEM_FILE_PICKER:
			if (item.getGroupId() == R.id.private_key_pem) {
				showFileChooser(FILE_SELECT_PRIV_FILE);
			}
			else if (item.getGroupId() == R.id.public_key_pem) {
				showFileChooser(FILE_SELECT_PUB_FILE);
			}
			break;
		case MENU_ITEM_CLEAR:
			if (item.getGroupId() == R.id.private_key_pem) {
				privateKeyTxt.setText("");
			}
			else if (item.getGroupId() == R.id.public_key_pem) {
				publicKeyTxt.setText("");
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	private void showFileChooser(int chooserFor) {
		// ACTION_GET_CONTENT with any MIME type and the openable category asks for any file that
		// can be opened as a stream. If no app can handle it, a toast is shown instead.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), chooserFor);
		}
		catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick is handled. The content URI is turned into a file path, and when
		// no path can be found, nothing is loaded.
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			Log.d("File Uri: " + uri.toString());
			String path = StorageUtils.getPath(getActivity(), uri);
			if (path != null) {
				Log.d("File Path: " + path);

				if (requestCode == FILE_SELECT_PUB_FILE) {
					// readFromFile(File) returns null when the file is missing, which leaves the
					// field empty.
					publicKeyTxt.setText(keyStore.readFromFile(new File(path)));
				}
				else {
					privateKeyTxt.setText(keyStore.readFromFile(new File(path)));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
