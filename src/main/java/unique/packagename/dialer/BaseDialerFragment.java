/*
 * Base fragment for dialer screens: it inflates the dialer layout and subscribes to the
 * application-wide SIP manager from onCreate until onDestroy. It forwards the manager's open,
 * close and registration callbacks to empty protected hooks that subclasses override. Once the
 * view exists, it reads the launching activity's intent to decide whether the dialer is in
 * get-number mode, which changes what makeDialpadCall does. Subclasses query registration state
 * through the final helpers and start calls or messages through makeDialpadCall and sendMessage.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.settings.SettingsManagerImpl;

public abstract class BaseDialerFragment extends VippieFragment {
	
	public static final String ACTION_GET_NUMBER = "ACTION_GET_NUMBER";
	public static final String EXTRA_USER = "EXTRA_USER";
	public static final String EXTRA_PASS = "EXTRA_PASS";
	public static final String ACTION_RESTORE = "ACTION_RESTORE";
	public static final String EXTRA_NUMBER = "NUMBER";
	public static final String ACTION_NO_SPLASH = "ACTION_NO_SPLASH";

	/**
	 * Obtained in onCreate, so the final helpers below must not be called before onCreate has run.
	 */
	private ISipManager mSipManager;
	/**
	 * Set only by handleIntent; it is true while the last intent with an action was
	 * ACTION_GET_NUMBER.
	 */
	private boolean mRequestNumber;

	/**
	 * Maps the manager's listener interface onto this fragment's hooks; onReady and onAccounts are
	 * ignored.
	 */
	private ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {

		@Override
		public void onOpen(ISipManager iSipManager) {
			onSipManagerOpen();
		}

		@Override
		public void onReady(ISipManager iSipManger) {
		}

		@Override
		public void onClose(ISipManager iSipManager) {
			onSipManagerClose();
		}

		@Override
		public void onRegistrationStarted(ISipManager iSipManager) {
			BaseDialerFragment.this.onRegistrationStarted();
		}

		@Override
		public void onRegistrationResult(ISipManager iSipManager, int code, int subcode, String msg) {
			BaseDialerFragment.this.onRegistrationResult(code, subcode, msg);
		}

		@Override
		public void onAccounts(ISipManager iSipManger) {
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle b) {
		final View v = inflater.inflate(R.layout.dialer, container, false);

		return v;
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		mSipManager = VippieApplication.getSipManager();
		// This registration pairs with unregisterListener in onDestroy, so the callbacks reach the
		// fragment for its whole created lifetime.
		mSipManager.registerListener(mSipManagerListener);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Reads the launching intent once the view exists, so mRequestNumber reflects how the
		// activity was started.
		handleIntent(getActivity().getIntent());

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSipManager.unregisterListener(mSipManagerListener);
	}

	protected void handleIntent(Intent i) {
		// An intent with no action leaves the current mode unchanged; any other action resets it,
		// e.g. ACTION_RESTORE sets mRequestNumber to false.
		if (i.getAction() != null) {
			mRequestNumber = false;
			if (i.getAction().equals(ACTION_GET_NUMBER)) {
				Log.i("Dialer.onNewIntent: GetNumberMode = true");
				mRequestNumber = true;
			}
		}
	}

	protected final ISipManager getSipManager() {
		return mSipManager;
	}

	protected final boolean isRegistered() {
		return mSipManager.isRegistered();
	}

	protected final boolean isTryingToRegister() {
		return mSipManager.isRegistering();
	}

	public void nop(View v) {
	}

	/**
	 * Dials emergency numbers natively; otherwise starts an outgoing
	 * SIP-to-GSM call unless in get-number or call-through mode.
	 * 
	 * @param nr number to call
	 * @param nrNonFormatted number as entered by the user
	 */
	protected final void makeDialpadCall(String nr, String nrNonFormatted) {

			// Emergency numbers go to the native dialer whatever the get-number or call-through
			// state.
			if (EmergencyNumbers.isEmergencyNumner(nr)) {
				VippieApplication.nativeCall(nr);
			} else {
				Log.d("Call thru state: " + SettingsManagerImpl.getInstance().isCallThruEnabled());
				if (!mRequestNumber
						&& !SettingsManagerImpl.getInstance()
						.isCallThruEnabled()) {
					String nrTel = PhoneNumberUtil.isPhoneNumber(nr) ? "" + nr
							: nr;
					// Both the dialled number and the user's unformatted entry go into the SipUri.
					// It is marked external before its formatted form is handed to CallActivity.
					SipUri url = new SipUri(nrTel, "", nrNonFormatted, "");
					url.setExternal(true);
					CallActivity.makeOutgoingSipToGsmCall(getActivity(),
							url.buildFormattedUri(), null);
				} else {
					if (SettingsManagerImpl.getInstance().isCallThruEnabled()) {

						
					}

				}

			}
	}
	
	

	protected final void sendMessage(Contact c) {

	}

	protected final void sendMessage(String nr) {

		// Parses the raw number into a SipUri and lets the application route it in
		// message-handling mode.
		SipUri url = SipUri.parse(nr);
		VippieApplication.handleNumber(getActivity(), url, VippieApplication.HANDLE_NUMBER_MESSAGE);

	}

	/**
	 * These hooks have empty bodies and are called from mSipManagerListener; subclasses override
	 * only the events they need.
	 */
	protected void onSipManagerOpen() {

	}

	protected void onSipManagerClose() {

	}

	protected void onRegistrationStarted() {

	}

	protected void onRegistrationResult(int code, int subcode, String msg) {

	}

	protected void onNewVoiceMessages(int newMessages, int oldMessages) {

	}

	protected void onMwiClose() {

	}
}
