/*
 * Shows the user's blocked contacts and lets them unblock or block more. On each resume a
 * background thread fetches the blocked logins from the server, saves the raw reply to a private
 * file, looks up a local contact for each login, and then installs a new adapter on the UI thread.
 * Tapping a row opens a dialog. Its button sends an unblock request, and only after an OK reply
 * does it clear the contact's local block flag and drop the row. The menu action opens
 * PickerContactForBlockActivity to block someone new.
 */
package unique.packagename.block;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.http.BlockHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class BlockListActivity extends VippieActionBarActivity {
	private static final String TAG = BlockListActivity.class.getSimpleName();
	/**
	 * Name of the app-private file that saveBlockResponseToFile overwrites with the raw JSON of
	 * the latest blocked-list reply.
	 */
	public static final String blockFile = "vblocklist";
	private ListView listView;
	private LinearLayout mMessage;
	/**
	 * Assigned only on the UI thread when a load finishes, and each onResume load replaces it with
	 * a fresh adapter.
	 */
	private BlockListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blocked_list_activity);
		listView = (ListView) findViewById(R.id.list);
		mMessage = (LinearLayout) findViewById(R.id.message);
		// Asks the framework to rebuild the options menu, which runs onCreateOptionsMenu and
		// inflates the blocked_list menu.
		invalidateOptionsMenu();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int posistion, long id) {
				// The position is passed on so that, after a successful unblock, the same row can
				// be removed from the adapter.
				Contact contact = mAdapter.getItem(posistion);
				showDialogRemove(contact, posistion);
			}
		});
	}

	@Override
	protected void onResume() {
		// Reloading on every resume means that, after returning from the picker, a newly blocked
		// contact appears.
		loadList();
		super.onResume();
	}

	/**
	 * Network and database work run on a new thread. A JSON parse failure is only logged, and the
	 * current list stays on screen.
	 */
	private void loadList() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loadBlockedContactsList(downloadBlockListFromApi());
				} catch (JSONException e) {
					Log.e(TAG, "problem parsing blocked list response", e);
				}
			}
		});
		t.start();
	}

	private void loadBlockedContactsList(List<String> blockedLoginList) {
		ArrayList<Contact> blockedContats = new ArrayList<Contact>();
		// Each server login is resolved through the contacts DAO by login or phone number. The
		// list keeps the server's order and has one entry per login, duplicates included.
		for (String login : blockedLoginList) {
			blockedContats.add(ContactsDAOProvider.getProvider().fetchByLoginOrPhoneNumber(login, "", false));
		}
		// The adapter is built off the UI thread but attached inside runOnUiThread, because views
		// may only be touched on the UI thread.
		final BlockListAdapter adapter = new BlockListAdapter(getContext(), blockedContats);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter = adapter;
				listView.setAdapter(mAdapter);
				// With zero entries the empty-state message is shown. For example, a null server
				// response gives an empty login list, so the message becomes visible.
				if (mAdapter.getCount() == 0) {
					mMessage.setVisibility(View.VISIBLE);
				} else {
					mMessage.setVisibility(View.GONE);
				}
			}
		});
	}

	private void showDialogRemove(final Contact contact, final int posistion) {
		// Captured when the dialog opens, so the removal applies to the adapter whose row was
		// tapped.
		final BlockListAdapter adapter = mAdapter;
		final LayoutInflater layoutinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutinflater.inflate(R.layout.blocked_contact_dialog, null);

		TextView unblock = (TextView) layout.findViewById(R.id.unblock);
		String textUnblock = getString(R.string.block_unblock, contact.getDisplayName().toUpperCase());
		unblock.setText(textUnblock);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		unblock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The HTTP request runs on its own thread, and the dialog is dismissed at once
				// without waiting for the reply.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						HttpActionResponse response = HttpRequestTask.execute(getContext(), new BlockHttpAction(false, contact.getFirstBuddyPhone().getLogin()));
						// Only an OK status updates the local contact and removes the row. A null
						// or failed response changes nothing, and nothing is shown.
						if (response != null && response.getStatus() == HttpActionResponse.Status.OK) {
							doUnblock(contact);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.reloadList(posistion);
									if (mAdapter.getCount() == 0) {
										mMessage.setVisibility(View.VISIBLE);
									} else {
										mMessage.setVisibility(View.GONE);
									}
								}
							});
						}
					}
				});
				t.start();
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Queues an update that clears the block flag on the contact's first buddy phone in its raw
	 * contact, then runs the batch. The picker runs the same steps with the flag set to true.
	 */
	private void doUnblock(Contact contact) {
		BatchOperation batchOperation = new BatchOperation(getContext(), getContext().getContentResolver());
		ContactOperations contactOp = ContactOperations.updateExistingContact(getContext(), contact.getBuddyRawId(), batchOperation);
		contactOp.updateBlockPhone(contact.getFirstBuddyPhone(), false, contact);
		batchOperation.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.blocked_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public String getName() {
		return getResources().getString(R.string.block_list_tittle);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Reports every context-menu item as handled without acting on it.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// Finishes the activity, then still falls through to the superclass handler below.
		case android.R.id.home:
			finish();
			break;

		case R.id.action_block_contact:
			openContactsSelect();
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	private void openContactsSelect() {
		Intent intent = new Intent(this, PickerContactForBlockActivity.class);
		startActivity(intent);
	}

	/**
	 * Blocking network call. A null response yields an empty list. Otherwise the body string is
	 * parsed as a JSON object, and each element of its "in" array is read as a login. For example,
	 * {"in":["a","b"]} gives ["a","b"]. A missing "in" key throws JSONException to loadList.
	 */
	private ArrayList<String> downloadBlockListFromApi() throws JSONException {
		HttpActionResponse response = HttpRequestTask.execute(getContext(), new BlockHttpAction(true, null));

		if (response == null) {
			return new ArrayList<String>();
		}

		else {
			JSONObject res;
			JSONArray in;

			res = new JSONObject((String) response.getObj());
			in = res.getJSONArray("in");

			ArrayList<String> loginList = new ArrayList<String>();
			for (int i = 0; i < in.length(); i++) {
				loginList.add(in.getString(i));
			}
			// Reached only after parsing succeeded, so the file is written only with replies that
			// parsed. The boolean result is ignored.
			saveBlockResponseToFile((String) response.getObj());
			return loginList;
		}
	}

	private Boolean saveBlockResponseToFile(String blockResponse) {
		return saveJsonToFile(blockResponse, blockFile);
	}

	/**
	 * Overwrites the named file in private mode, encoding the text with the platform default
	 * charset. The finally block closes the stream even when the write fails. Any I/O error prints
	 * a stack trace and returns false.
	 */
	private Boolean saveJsonToFile(String json, String filename) {
		try {
			FileOutputStream fos = getContext().openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				fos.write(json.getBytes());
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
