/*
 * Shows one contact's details: the avatar, a list of its numbers with call rates, presence in the
 * action bar title, and a favorite toggle in the options menu. On every resume, load() resolves
 * the contact and starts rate checks, and loadContact() fills the views. The contact is found by a
 * lookup key, then by a contact id from the intent or arguments, then through a call-log name, and
 * last from a bare number in the intent. Rate answers come back through the ICheckRateListener
 * callbacks and refresh the numbers adapter on mHandler. A presence receiver is registered once
 * per view and removed in onDestroyView.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import java.util.Calendar;
import java.util.HashMap;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.search.FoundUser;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.sip.IOnSyncContactsListener;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.LinearListView;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class ContactInfoFragment extends VippieFragment implements IOnSyncContactsListener,
		ICheckRateHandler.ICheckRateListener, View.OnTouchListener {

	/**
	 * Keys of the arguments bundle; newInstance writes only the id, mode and video flag, while
	 * P_LOOKUP_KEY is only read, in getLookupKeyFromExtras.
	 */
	private static final String P_CONTACT_ID = "p_contactId";

	private static final String P_MODE = "p_mode";

	private static final String P_LOOKUP_KEY = "p_lookupkey";

	private static final String P_IS_VIDEO_TO_CHOOSE_POSSIBLE = "p_video_possible";

	private static final String TAG = ContactInfoFragment.class.getSimpleName();

	private static final String INTENT_EXTRA_PANELS = "panels";

	/**
	 * Bit flags tested against mVisiblePanels in setPanelsVisibility; PANELS_ALL sets every bit
	 * below the sign bit, so every panel is visible by default.
	 */
	public static final int PANEL_CALL_LOG_INCOMING = 0x4;

	public static final int PANEL_BOTTOM_BUTTONS_BAR = 0x100;

	public static final int PANELS_ALL = 0x7fffffff;

	/**
	 * Last presence text built by propagateStatusFromIntent; it is kept between broadcasts, so a
	 * status code it does not know reuses the previous text.
	 */
	private String mPresenseStatus = "";

	private LinearListView mNumbersView;

	private TextView mStatus;

	private ImageView mAvatarImage;

	private Contact mContact;

	private NumbersListAdapter mNumbersAdapter;

	private boolean mFavorite;

	private ICheckRateHandler mRateHandler;

	/**
	 * Taken from the host intent in onCreate; the argument mode is used only when the intent gives
	 * NORMAL.
	 */
	protected ContactMode mActivityMode = ContactMode.NORMAL;

	private PhoneBookActionsHandler mPhoneBookActionsHandler;

	private OnUserPresenceChangedReceiver mOnPresenceChanged;

	private String mPresenceText;

	private boolean mIsVideoToChoosePossible = true;

	/**
	 * The mode is stored as its ordinal and decoded through ContactMode.values() in onCreate, so
	 * the meaning of saved arguments depends on the order of the enum constants.
	 */
	public static Fragment newInstance(ContactMode mode, long contactId, boolean isVideoToChoosePossible) {
		ContactInfoFragment f = new ContactInfoFragment();
		Bundle args = new Bundle();
		args.putLong(P_CONTACT_ID, contactId);
		args.putInt(P_MODE, mode.ordinal());
		args.putBoolean(P_IS_VIDEO_TO_CHOOSE_POSSIBLE, isVideoToChoosePossible);
		f.setArguments(args);
		return f;
	}

	/**
	 * Bitmask of visible panels, replaced in onCreate by the host intent's "panels" extra, or
	 * PANELS_ALL if that extra is missing.
	 */
	private int mVisiblePanels = PANELS_ALL;

	private void setVisiblePanelsFromStartIntent(Intent startIntent) {
		mVisiblePanels = startIntent.getIntExtra(INTENT_EXTRA_PANELS, PANELS_ALL);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		retrieveFavoriteState(savedInstanceState);
		// The panels, found user and mode come from the host activity's intent, not from this
		// fragment's arguments.
		setVisiblePanelsFromStartIntent(getActivity().getIntent());
		mFoundUser = (FoundUser) getActivity().getIntent().getParcelableExtra("EXTRA_FOUND_USER");
		mActivityMode = ContactMode.getModeFromIntent(getActivity().getIntent());
		if (getArguments() != null) {
			mIsVideoToChoosePossible = getArguments().getBoolean(P_IS_VIDEO_TO_CHOOSE_POSSIBLE, true);
			// Example: an intent mode of PICK_PHONE_NUMBER with an argument mode of
			// PICK_CONTACT_ID keeps PICK_PHONE_NUMBER; with no mode in the intent, the argument's
			// PICK_CONTACT_ID is used.
			if (mActivityMode.equals(ContactMode.NORMAL)) {
				mActivityMode = ContactMode.values()[getArguments().getInt(P_MODE, ContactMode.NORMAL.ordinal())];
			}
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_info, container, false);
		init(view);
		setPanelsVisibility(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// load() must run first because it assigns mContact and loadContact renders only a
		// non-null contact; repeating both on each resume shows edits made on other screens.
		load();
		loadContact();
	}

	@Override
	public void onPause() {
		// Pairs with registerListener in load(), which runs again on the next resume.
		if (mRateHandler != null)
			mRateHandler.unregisterListener(this);
		if (mNumbersAdapter != null)
			mNumbersAdapter.resetRatesCheck();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receiver is removed with the URI it was registered with; clearing the field lets
		// setSipPresence register anew for the next view.
		if (mOnPresenceChanged != null) {
			VippieApplication.getSipManager().getPresenceManager()
					.unRegisterPresenceChangedReceiver(getActivity(), mOnPresenceChanged.sipUri, mOnPresenceChanged);
			mOnPresenceChanged = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The handler exists only after an edit request; after it runs, any RESULT_OK, whatever
		// the request code, reloads the contact.
		if (mPhoneBookActionsHandler != null) {
			mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
		}
		if (resultCode == Activity.RESULT_OK) {
			load();
			loadContact();
		}
	}

	private void requestContactEdit() {
		// Editing needs a stored contact; -1 is the value this class uses for "no contact id".
		if (mContact != null && mContact.getId() != -1) {
			mPhoneBookActionsHandler = new PhoneBookActionsHandler.EditContactAction(mContact).perform(this);
		}
	}

	private void setContactFavorite(MenuItem item) {
		if (mContact != null) {
			// The in-memory contact flips at once. The icon and the repository copy follow only
			// when the Android DB write reports a positive count; otherwise the flip is undone.
			mFavorite = !mContact.isFavorite();
			mContact.setFavorite(mFavorite);
			int result = ContactsRepositoryImpl.getInstance().saveFavoriteToAndroidDB(mContact, mFavorite);
			if (result > 0) {
				setFavoriteIcon(item);
				VippieApplication.getContactsRepository().saveContact(mContact);
				Log.d(TAG, "setContactFavorite:" + mContact.getDisplayName() + ", favorite state: "
						+ mContact.isFavorite());
			} else {
				mFavorite = !mFavorite;
				mContact.setFavorite(mFavorite);
			}
		}
	}

	private int getFavoriteResId(boolean isFavorite) {
		return isFavorite ? R.drawable.heart_fill : R.drawable.heart_outline;
	}

	private void init(View v) {
		mAvatarImage = (ImageView) v.findViewById(R.id.avatar_image);
		mStatus = (TextView) v.findViewById(R.id.status);
		mNumbersView = (LinearListView) v.findViewById(R.id.contact_info_number);
	}

	/**
	 * Once a contact is loaded, its state wins; before that, the icon shows mFavorite as restored
	 * from saved state.
	 */
	private void setFavoriteIcon(MenuItem item) {
		if (mContact != null) {
			mFavorite = mContact.isFavorite();
		}
		item.setIcon(getFavoriteResId(mFavorite));
	}

	/**
	 * Reads the key written in onSaveInstanceState; with no saved state, mFavorite keeps false.
	 */
	private void retrieveFavoriteState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mFavorite = savedInstanceState.getBoolean("extra_favorite_state");
		}
	}

	/**
	 * Each flag bit chooses VISIBLE or GONE for its view, and views missing from the layout are
	 * skipped. Example: mVisiblePanels = 0x4 shows the incoming call log and hides the bottom bar,
	 * since 0x100 & 0x4 is 0.
	 */
	private void setPanelsVisibility(View v) {
		Log.v(TAG, "setting panels visibility: " + mVisiblePanels);
		// pairs of panel flag and panel view id
		int[][] panels = { { PANEL_CALL_LOG_INCOMING, R.id.contacts_call_log_section_incoming },
				{ PANEL_BOTTOM_BUTTONS_BAR, R.id.panel_bottom_bar }, };
		for (int i = 0; i < panels.length; ++i) {
			View panel = v.findViewById(panels[i][1]);
			if (panel != null)
				panel.setVisibility((mVisiblePanels & panels[i][0]) != 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Tries a lookup key first and a numeric id only when there is no key; a negative id leaves
	 * mContact as it was.
	 */
	private void load() {
		String lookupKey = getLookupKeyFromExtras();
		if (!TextUtils.isEmpty(lookupKey)) {
			mContact = ContactsDAOProvider.getProvider().fetchByLookupKey(lookupKey);
		} else {
			long id = getIdFromExtras();
			if (id >= 0) {
				mContact = ContactsDAOProvider.getProvider().fetchByContactId(id);
			}
		}
		// With no stored contact, the intent's bare number serves as both arguments of the
		// placeholder; with no such number, the method returns before any rate handler is
		// registered.
		if (mContact == null || mContact.getId() < 0) {
			String notAContactsNumber = getActivity().getIntent().getStringExtra("EXTRA_NOT_A_CONTACT_NUMBER");
			if (notAContactsNumber == null) {
				return;
			}
			mContact = Contact.newInstanceForNoContact(notAContactsNumber, notAContactsNumber);
		}

		// finish() only ends the activity later; the code below still runs, and
		// sendCheckRatesRequest sends nothing for an empty phone list.
		if (mContact.getPhonesCount() == 0) {
			getActivity().finish();
		}

		// The listener is registered again on every load and removed in onPause; results come back
		// through onCheckRate and onError.
		mRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
		if (mRateHandler != null) {
			mRateHandler.registerListener(this);
			sendCheckRatesRequest();
		} else {
			Log.e(TAG, "problem obtaining checkrateHandler");
		}

	}

	/**
	 * Sends one request per phone, using the account credentials from settings; a number that
	 * normalizes to N is sent as "intN".
	 */
	private void sendCheckRatesRequest() {
		AndroidSettings settings = VippieApplication.getSettings();
		for (Phone phone : mContact.getPhones()) {
			String number = phone.getNumber();
			number = PhoneNumberVippie.normalizeNumber(number);
			number = "int" + number;

			mRateHandler.check(getContext(), settings.getUserName(), settings.getPassword(), number);
		}
	}

	/**
	 * The intent's EXTRA_CONTACT_ID wins, then the P_CONTACT_ID argument; -1 when neither is
	 * present.
	 */
	private long getIdFromExtraContacts() {
		long contactId = getActivity().getIntent().getLongExtra("EXTRA_CONTACT_ID", -1);
		if (getArguments() != null && contactId == -1) {
			contactId = getArguments().getLong(P_CONTACT_ID, -1);
		}
		return contactId;
	}

	/**
	 * Treats the call-log display name as a phone number to look up; a missing name becomes the
	 * empty string, and no match gives -1.
	 */
	private long getIdFromExtraCalllog() {
		String displayname = getActivity().getIntent().getStringExtra("extra_call_log_displayname");
		if (displayname == null) {
			displayname = "";
		}
		Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(displayname, false);

		return contact != null ? contact.getId() : -1;
	}

	private long getIdFromExtras() {
		long id = getIdFromExtraContacts();
		if (id < 0) {
			id = getIdFromExtraCalllog();
		}
		return id;
	}

	/**
	 * The P_LOOKUP_KEY argument wins; the intent's EXTRA_LOOKUP_KEY is used only when the argument
	 * is null or empty.
	 */
	private String getLookupKeyFromExtras() {
		String lookupKey = null;
		if (getArguments() != null) {
			lookupKey = getArguments().getString(P_LOOKUP_KEY);
		}
		if (TextUtils.isEmpty(lookupKey)) {
			lookupKey = getActivity().getIntent().getStringExtra("EXTRA_LOOKUP_KEY");
		}
		return lookupKey;
	}

	private void setupOptionsMenu(Menu menu) {
		MenuItem favorite = menu.findItem(R.id.action_contact_favorite);
		setFavoriteIcon(favorite);
	}

	/**
	 * The first phone in the collection's iteration order, or an empty string when there are no
	 * phones or the view was never created.
	 */
	private String getCurrentNumber() {
		return mNumbersView != null && !mContact.getPhones().isEmpty() ? mContact.getPhones().iterator().next()
				.getUri().getUriString() : "";

	}

	/**
	 * Uses only the first buddy phone and skips external phones and phones without a formatted
	 * URI. It reads mPresenceText synchronously, before setNumberAndInitLoader passes it on.
	 */
	private void setSipPresence() {
		Phone number = mContact.getFirstBuddyPhone();
		if (number != null) {
			ISipPresenceManager mgr = VippieApplication.getSipManager().getPresenceManager();
			if (!number.isExternal()) {
				Log.v(TAG, "setSipPresence of " + number);
				SipUri sipUri = number.buildFormattedUri();
				long contactId = mContact != null ? mContact.getId() : -1;

				if (sipUri != null) {
					PresenceInfo info = mgr.getPresenceInfo(sipUri, (mContact != null ? mContact.getId() : -1));
					mPresenceText = info.getPresenceText();
					// Only the first call per view registers; later resumes keep the receiver and its
					// original URI.
					if (mOnPresenceChanged == null) {
						mOnPresenceChanged = new OnUserPresenceChangedReceiver(sipUri);
						mgr.registerPresenceChangedReceiver(getActivity(), sipUri, contactId, mOnPresenceChanged);
					}
				}
			}
		}
	}

	/**
	 * Order matters: the numbers section needs mNumbersView from init(), and setupVippieFeatures
	 * must set mPresenceText before setNumberAndInitLoader reads it.
	 */
	private void loadContact() {
		if (mContact != null) {
			loadNumbersSection();
			loadAvatar();
			setupVippieFeatures();
			setupContactName();
			setNumberAndInitLoader();
			setStatus();
		}

	}

	private void setStatus() {
	}

	/**
	 * Only contacts with a vippie id get the chat-policy fragment; it is replaced on each resume
	 * through the activity's fragment manager, not a child manager.
	 */
	private void setNumberAndInitLoader() {
		if (mContact.hasVippieId()) {
			PolicyOptionsChatFragment mPolicyOptionsChatFragment =
					PolicyOptionsChatFragment.newInstance(mContact, mContact.getFirstBuddyPhone().getLogin(), getCurrentNumber(), mPresenceText);
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.content_policy_fragment, mPolicyOptionsChatFragment);
			ft.commit();
		}
	}

	/**
	 * A new adapter is built on each load and shares mRatesMap and mFoundUser with this fragment.
	 */
	private void loadNumbersSection() {
		mNumbersAdapter = new NumbersListAdapter(getActivity(), mContact.getPhones().toArray(
				new Phone[mContact.getPhones().size()]), mContact, mRatesMap, mFoundUser, mIsVideoToChoosePossible);
		Log.e(TAG, "contact has " + mContact.getPhones().size());
		mNumbersView.setAdapter(mNumbersAdapter);
	}

	private void setupVippieFeatures() {
		setSipPresence();

	}

	private void loadAvatar() {
		AppImageLoader.getInstance().displayImage(mContact.getPhotoUri(), mAvatarImage,
				AppImageLoader.OPTIONS_PHOTO_DEFAULT);
	}

	@Override
	public void onSynchronizedContactsChanged(String login) {

	}

	/**
	 * Keeps the URI it was registered for so onDestroyView can unregister with the same URI;
	 * onReceive moves the update to the UI thread.
	 */
	private class OnUserPresenceChangedReceiver extends BroadcastReceiver {

		private SipUri sipUri;

		public OnUserPresenceChangedReceiver(SipUri sipUri) {
			this.sipUri = sipUri;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					propagateStatusFromIntent(intent);
				}
			});
		}
	}

	/**
	 * An empty rate string is ignored; any other rate goes to the adapter, and the refresh is
	 * posted through mHandler.
	 */
	@Override
	public void onCheckRate(ICheckRateHandler.RateInfo rateinfo) {
		Log.d(TAG, "rate onChechrate");
		if (!"".equals(rateinfo.mRate)) {
			mNumbersAdapter.setObtainedRate(rateinfo);
			notifyListDataChanged();
		}
	}

	/**
	 * A failed check stores no rate but still refreshes the list.
	 */
	@Override
	public void onError() {
		Log.d(TAG, "rate onError");
		notifyListDataChanged();
	}

	@Override
	public void onSipContactsSyncInited() {

	}

	/**
	 * mHandler is bound to the thread that constructed the fragment, so rate callbacks from any
	 * thread update the adapter on that thread.
	 */
	private void notifyListDataChanged() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mNumbersAdapter.notifyDataSetChanged();
			}
		});
	}

	private final Handler mHandler = new Handler();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Passed to each new NumbersListAdapter in loadNumbersSection.
	 */
	public HashMap<String, ICheckRateHandler.RateInfo> mRatesMap = new HashMap<String, ICheckRateHandler.RateInfo>();

	public interface IPhoneNumberChoose {
		void onPhoneChosen(SipUri sipUri, boolean isVideo, Contact contact);
	}

	private FoundUser mFoundUser;

	@Override
	public String getName(Context context) {
		return null;
	}

	/**
	 * Written under the key that retrieveFavoriteState reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("extra_favorite_state", mFavorite);
	}

	/**
	 * The favorite icon is set as soon as the menu is inflated, from the contact's state or the
	 * restored flag.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_info, menu);
		setupOptionsMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Both handled items still return the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_contact_favorite:
			setContactFavorite(item);
			break;
		case R.id.action_contact_edit:
			requestContactEdit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void propagateStatusFromIntent(Intent intent) {
		// Any other code, including a missing extra (0), keeps the previous text.
		int status = intent.getIntExtra("onPresenceChangedStatusExtra", 0);
		switch (status) {
		case ISipPresenceManager.PRESENCE_STATUS_ONLINE:
			mPresenseStatus = getString(R.string.presence_online);
			break;
		case ISipPresenceManager.PRESENCE_STATUS_OFFLINE:
			// A missing or non-positive timestamp means there is no last-seen time, so plain
			// "offline" text is shown. Example: a timestamp five minutes old gives a relative
			// string such as "5 minutes ago", at minute resolution.
			long timestamp = intent.getLongExtra("onPresenceChangedTimestampExtra", -1L);
			if (timestamp > 0) {
				CharSequence lastSeen = DateUtils.getRelativeTimeSpanString(timestamp, Calendar.getInstance()
						.getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS);
				mPresenseStatus = lastSeen.toString();
			} else {
				mPresenseStatus = getString(R.string.presence_offline);
			}
			break;
		case ISipPresenceManager.PRESENCE_STATUS_BUSY:
			mPresenseStatus = getString(R.string.presence_busy);
			break;
		case ISipPresenceManager.PRESENCE_STATUS_AWAY:
			mPresenseStatus = getString(R.string.presence_away);
			break;
		}
		// The title becomes the display name followed by the status in parentheses.
		setupContactName("(" + mPresenseStatus + ")");
	}

	/**
	 * Sets the plain name; a later presence broadcast appends the status.
	 */
	private void setupContactName() {
		setupContactName("");
	}

	/**
	 * The host activity must be an InnerActivity, or the cast throws ClassCastException.
	 */
	private void setupContactName(String status) {
		((InnerActivity) getActivity()).setActionBarTitle(mContact.getDisplayName() + status);
	}
}
