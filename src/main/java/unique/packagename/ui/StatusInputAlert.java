package unique.packagename.ui;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvatra.sip.ISipPresenceManager;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.IMyProfileEditor;
import unique.packagename.features.profile.MyProfileProvider;

/**
 * Edits the user's status note and presence in a dialog, then commits changes to the profile and
 * publishes them over SIP.
 */
public class StatusInputAlert {

	private Activity mActivity;
	private CustomAlertDialog mDialog;

	public StatusInputAlert(Activity activity) {
		mActivity = activity;
	}

	/**
	 * 
	 * @param status
	 *            Views for updating Status this should be dynamically updated
	 *            and depends on chosen presence icon from presence icons
	 * @param presenceIcon
	 *            View for updating presence icon
	 */
	public void showInputAlert(TextView status, final ImageView presenceIcon) {
		// Each call builds a new dialog; mDialog keeps only the latest, and that is the one the
		// confirm listener dismisses.
		mDialog = new CustomAlertDialog(mActivity);
		mDialog.setCustomTitle(mActivity
				.getString(R.string.dialog_set_status_title));
		mDialog.setDialogActionsVisibility(true);
		final View dialogLayout = mDialog.setView(R.layout.set_status_dialog);
		final EditText enterStatus = (EditText) dialogLayout.findViewById(R.id.enter_status_et);
		enterStatus.setText(status.getText());
		final RadioGroup presenceGroup = (RadioGroup) dialogLayout.findViewById(R.id.presence_group);
		// preselect the radio button matching the current presence status
		switch (MyProfileProvider.getProfile().getPresenceStatus()) {
		// Both 2 and 3 preselect online. Any other value leaves nothing checked, and confirming
		// then publishes 3.
		case 2:
		case 3:
			presenceGroup.check(R.id.presence_online);
			break;
		case 5:
			presenceGroup.check(R.id.presence_busy);
			break;
		case 4:
			presenceGroup.check(R.id.presence_away);
			break;
		}
		// Cancel and the close icon already dismiss; only OK needs the confirm listener.
		TextView okBtn = mDialog.getOkButton();
		okBtn.setOnClickListener(setStatusConfirmListener(presenceGroup,
				enterStatus, status, presenceIcon));

		// Opens the soft keyboard along with the dialog so the note can be typed at once.
		mDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mDialog.show();
	}

	/**
	 * 
	 * @param presenceGroup
	 *            check radio buttons group for presence status
	 * @param input
	 *            status input field
	 * @param statusField
	 *            status text view for updating
	 * @param presenceIcon
	 *            presence image view for updating
	 */
	private View.OnClickListener setStatusConfirmListener(
			final RadioGroup presenceGroup, final EditText input,
			final TextView statusField, final ImageView presenceIcon) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taken as typed; an empty note is accepted and published.
				String status = input.getText().toString();

				statusField.setText(status);
				// setting presence to current presenceIcon
				int presenceStatus = getSelectedPresence(presenceGroup);
				presenceIcon.setImageResource(MyProfileProvider
						.getPresenceIcon(presenceStatus));

				publishNote(presenceStatus, status);

				// Views and profile are updated first; dismissing is skipped if the dialog is gone
				// or the Activity is finishing.
				if (isDialogAvaiable()) {
					mDialog.dismiss();
				}
			}
		};
	}

	/**
	 * Providing selected presence depending on selected dialogs presence radio
	 * button
	 * The selected presence gets corresponding to Sip presence
	 * 
	 * @param presenceGroup
	 * @return
	 */
	private int getSelectedPresence(RadioGroup presenceGroup) {
		// Fallback when no button is checked. Online maps to 2, not 3, so an unchanged profile at
		// 3 with online checked still counts as a change.
		int presence = 3;
		switch (presenceGroup.getCheckedRadioButtonId()) {
		case R.id.presence_busy:
			presence = 5;
			break;
		case R.id.presence_away:
			presence = 4;
			break;
		case R.id.presence_online:
			presence = 2;
			break;
		}
		return presence;
	}

	/**
	 * If the Status dialog was created and is still visible and related with
	 * current Activity
	 * 
	 * @return
	 */
	private boolean isDialogAvaiable() {
		return mDialog != null && mDialog.isShowing() && !mActivity.isFinishing();
	}
	
	/**
	 * Updating Status or Presence for current user using Sip
	 * @param selectedPresence current updating presence
	 * @param status current updating status
	 */
	private void publishNote(int selectedPresence, String status){
		// publishing new presence status and/or note-text:
		IMyProfile profile = MyProfileProvider.getProfile();	
		// The editor is opened only on a real difference, so nothing is committed or published
		// when text and presence both match. The two flags tell the presence manager which parts
		// changed.
		IMyProfileEditor edit = null;
		boolean changedStatus = false;
		boolean changedText = false;
		if(!status.equals(profile.getPresenceText())){
			edit = profile.edit().setPresenceText(status);
			changedText = true;
		}
		if(selectedPresence != profile.getPresenceStatus()){
			if(edit == null) {
				edit = profile.edit();
			}
			edit.setPresenceStatus(selectedPresence);
			changedStatus = true;
		}
		if(edit != null) {
			edit.commit();
			ISipPresenceManager pMgr = VippieApplication.getSipManager().getPresenceManager();
			// Without a presence manager the profile is still committed, just not published.
			if(pMgr != null) {
				pMgr.publishMyPresence(changedStatus, changedText);
			}
		}

	}

}
