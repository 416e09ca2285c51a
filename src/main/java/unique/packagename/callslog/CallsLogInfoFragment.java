/*
 * Shows the details of one call-log event passed in as a parcelable argument: a name header, an
 * avatar, the list of call rows matching that event's number and date, action buttons, and current
 * call and SMS rates. onCreate reads the event back from the arguments, and onCreateView binds the
 * views and picks the button set based on whether the remote SIP URI is external. onViewCreated
 * then starts a CursorLoader whose results feed an EventsAdapter limited to call entries. Between
 * onResume and onPause the fragment is registered with the check-rate handler, which reports back
 * through onCheckRate or onError.
 */
package unique.packagename.callslog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.features.balance.Money;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.LinearListView;
import unique.packagename.widget.MainTextView;

public class CallsLogInfoFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor>, ICheckRateHandler.ICheckRateListener {
	private static final String TAG = CallsLogInfoFragment.class.getSimpleName();
	/**
	 * The two placeholders are filled in onCreateLoader with the event's number and timestamp
	 * date, so only calls with exactly that number and date are listed.
	 */
	private static final String CALLS_SELECTIONS = "number=? AND date= ?";
	protected static final String KEY_EVENT_DATA = "event_data";
	private EventsAdapter mCallsLogAdapter;
	/**
	 * Loader id checked by all three loader callbacks; any other id is ignored.
	 */
	private static final int CALLS_LOADER = 1;
	private static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 4;
	public static final int REQUEST_EDIT = 3;

	public static final int REQUEST_INSERT = 0;

	public static final int REQUEST_VIEW = 1;
	protected EventData eventData;
	protected TextView mName;
	protected MainTextView mAddContact;
	protected ImageView mAvatar;
	private LinearListView mCallsLogView;
	private RelativeLayout mCallSection;
	private PhoneBookActionsHandler mPhoneBookActionsHandler;
	private ICheckRateHandler mRateHandler;

	/**
	 * Holds the action controls: the free_* buttons are wired for non-external contacts, while
	 * int_sms, int_call and paid_call are wired for external ones.
	 */
	protected class Buttons {
		ImageButton free_sms;
		ImageButton free_call;
		ImageButton free_vid;
		ImageButton paid_call;
		RelativeLayout int_sms;
		RelativeLayout int_call;
	}

	protected Buttons mButtons = new Buttons();
	private TextView mCallRate;
	private View mCallRateProgress;
	private TextView mSmsRate;
	private View mSmsRateProgress;

	/**
	 * The event is stored as a fragment argument so it survives recreation; onCreate reads it back
	 * under the same key.
	 */
	public static CallsLogInfoFragment newInstance(@NonNull final EventData eventData) {
		CallsLogInfoFragment callsLogInfoFragment = new CallsLogInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_EVENT_DATA, eventData);
		callsLogInfoFragment.setArguments(bundle);
		return callsLogInfoFragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires creation through newInstance, since a fragment without arguments gets null from
		// getArguments() and this call would throw.
		eventData = getArguments().getParcelable(KEY_EVENT_DATA);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.callslog_info, container, false);

		mAvatar = (ImageView) v.findViewById(R.id.avatar_image);
		mCallSection = (RelativeLayout) v.findViewById(R.id.row_paid);
		mCallsLogView = (LinearListView) v.findViewById(R.id.contact_callog_incoming);
		mAddContact = (MainTextView) v.findViewById(R.id.create_contact);

		mButtons.free_sms = (ImageButton) v.findViewById(R.id.chat);
		mButtons.free_call = (ImageButton) v.findViewById(R.id.call_normal);
		mButtons.free_vid = (ImageButton) v.findViewById(R.id.call_video);
		mButtons.paid_call = (ImageButton) v.findViewById(R.id.call_out);
		mButtons.int_sms = (RelativeLayout) v.findViewById(R.id.row_chat);
		mButtons.int_call = (RelativeLayout) v.findViewById(R.id.row_call);

		mName = (TextView) v.findViewById(R.id.contacts_info_numbers_number);
		mCallRate = (TextView) v.findViewById(R.id.call_rate);
		mCallRateProgress = v.findViewById(R.id.call_rate_progress);
		mSmsRate = (TextView) v.findViewById(R.id.sms_rate);
		mSmsRateProgress = v.findViewById(R.id.sms_rate_progress);

		// The same thread name is used for both the action bar title and the name label.
		setActionBarTitle(getActionBarTitle());
		mName.setText(getActionBarTitle());

		mAddContact.setVisibility(View.VISIBLE);
		setupSaveFoundUserListener();
		setupExternalDepededMembers(v);
		return v;
	}

	/**
	 * External URIs hide the free buttons layout and wire the paid and international rows; all
	 * others hide the paid call layout and row and wire the free chat, call and video buttons.
	 */
	private void setupExternalDepededMembers(View v) {
		if (eventData.getRemoteSipUri().isExternal()) {
			v.findViewById(R.id.buttons_layout).setVisibility(View.GONE);
			setupIntCallsLogButtons();
		} else {
			v.findViewById(R.id.call_out_layout).setVisibility(View.GONE);
			mCallSection.setVisibility(View.GONE);
			setupFreeCallsButtons();
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must run after onCreateView, because loadCalls sets the adapter on the list view bound
		// there.
		loadAvatar();
		loadCalls();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The handler is only set once a contact action has been launched from this fragment.
		if (mPhoneBookActionsHandler != null) {
			mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
		}
		// Any successful result from a started activity closes the hosting activity.
		if (resultCode == Activity.RESULT_OK)
			getActivity().finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler is fetched again on every resume, and the listener is registered before the
		// request is sent so the reply reaches onCheckRate; onPause unregisters it.
		mRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
		if (mRateHandler != null) {
			mRateHandler.registerListener(this);
			sendGetRatesRequest();
		} else {
			Log.e(TAG, "problem obtaining checkrateHandler");
		}
	}

	private void sendGetRatesRequest() {
		AndroidSettings settings = VippieApplication.getSettings();
		String prefix = PhoneNumberVippie.normalizeNumber(eventData.getNumber());
		// The rate lookup key is the literal "int" followed by the normalized event number.
		prefix = "int" + prefix;
		mRateHandler.check(getContext(), settings.getUserName(), settings.getPassword(), prefix);
	}

	@Override
	public void onPause() {
		if (mRateHandler != null)
			mRateHandler.unregisterListener(this);
		super.onPause();
	}

	protected void loadAvatar() {
		// No image URI is passed, so what appears depends only on OPTIONS_PHOTO_DEFAULT.
		AppImageLoader.getInstance().displayImage(null, mAvatar, AppImageLoader.OPTIONS_PHOTO_DEFAULT);
	}

	protected String getActionBarTitle() {
		return eventData.getThread().getName();
	}

	protected String getSubTitle() {
		return "";
	}

	private void setupSaveFoundUserListener() {
		// A click starts the add-contact action and then finishes the hosting activity right away.
		mAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				createNewContact();

				getActivity().finish();

			}
		});
	}

	private void updateExistingContact() {
		mPhoneBookActionsHandler = new PhoneBookActionsHandler.UpdateContactAction().setData(eventData).perform(this);
	}

	private void createNewContact() {
		mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddNewContactAction().setData(eventData).perform(this);
	}

	private static void invite(Activity activity, String number) {
		TellFriendUtils tellFriendUtils = new TellFriendUtils(activity);
		tellFriendUtils.tellBySms(number);
	}

	private View.OnClickListener provideInviteOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inviteCurrentNumber();
			}
		};
	}

	private void inviteCurrentNumber() {
		String number = eventData.getNumber();
		invite(getActivity(), number);
	}

	private void loadCalls() {
		// The adapter gets a provider that knows only the call entry type. initLoader reuses an
		// existing loader with the same id, for example after a configuration change.
		mCallsLogAdapter = new EventsAdapter(getActivity(), new CallsEntryTypeProvider());
		mCallsLogView.setAdapter(mCallsLogAdapter);
		String number = eventData.getNumber();
		Log.d(TAG, "fetch outgoing mCallLog for: " + number);
		getLoaderManager().initLoader(CALLS_LOADER, null, this);
	}

	/**
	 * Provides the call entry type only.
	 */
	private static class CallsEntryTypeProvider implements IEntryTypeProvider {
		/**
		 * Keyed by content item type, with a single call entry. LinkedHashMap keeps insertion
		 * order, so positions in sEventsList match the order of values().
		 */
		static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<>();

		static {
			sEventsMap.put(EventsContract.Call.CONTENT_ITEM_TYPE, new CallEventEntry());
		}

		/**
		 * Declared after the static block on purpose, because static initializers run in textual
		 * order and the map is already filled when this copy of its keys is taken.
		 */
		static final List<Integer> sEventsList = new ArrayList<>(sEventsMap.keySet());

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}

		@Override
		public int getViewTypeCount() {
			return sEventsMap.size();
		}

		@Override
		public IEntryTypeProvider.ViewMode getViewMode() {
			return IEntryTypeProvider.ViewMode.COMMON;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subtype) {
			// The subtype is ignored, and any type other than the call type yields null.
			return sEventsMap.get(type);
		}

		@Override
		public int getIndexOfType(Integer type, Integer subtype, Cursor cursor) {
			// Returns 0 for the call type and -1 for any other type.
			return sEventsList.indexOf(type);
		}
	}

	/**
	 * Chat opens the message screen for the remote URI, while call and video both use
	 * makeOutgoingCall and differ only in the video flag, false or true.
	 */
	protected void setupFreeCallsButtons() {
		mButtons.free_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), null));
			}
		});
		mButtons.free_sms.setVisibility(View.VISIBLE);

		mButtons.free_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), false);
			}
		});
		mButtons.free_call.setVisibility(View.VISIBLE);

		mButtons.free_vid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), true);
			}
		});
		mButtons.free_vid.setVisibility(View.VISIBLE);
	}

	protected void setupIntCallsLogButtons() {
		mButtons.int_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ordinal of MESSAGES_PAY opens the message screen on its paid-messages
				// filter.
				startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), null, MsgThreadsFilter.MESSAGES_PAY.ordinal()));
			}
		});
		mButtons.int_sms.setVisibility(View.VISIBLE);
		// One listener is shared by the int_call row and the paid_call button, and both place a
		// SIP-to-GSM call to the remote URI.
		View.OnClickListener outCallListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallActivity.makeOutgoingSipToGsmCall(getActivity(), eventData.getRemoteSipUri(), null);
			}
		};
		mButtons.int_call.setOnClickListener(outCallListener);
		mButtons.paid_call.setOnClickListener(outCallListener);

	}

	@Override
	public String getName(final Context context) {
		return null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		CursorLoader loader = null;

		switch (id) {

		case CALLS_LOADER:
			// The selection arguments are the number and the timestamp date as a decimal string,
			// and rows are ordered newest first.
			loader = new CursorLoader(getActivity(), EventsContract.Call.CONTENT_URI, EventsContract.DataColumns.PROJECTION, CALLS_SELECTIONS, new String[] { eventData.getNumber(), Long.toString(eventData.getTimestampDate()) }, "timestamp DESC");
			break;

		default:
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		switch (loader.getId()) {

		case CALLS_LOADER:
			// Hands the finished cursor to the adapter; onLoaderReset passes null so the adapter
			// lets go of the cursor when the loader resets.
			mCallsLogAdapter.changeCursor(data);
			break;

		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		switch (loader.getId()) {

		case CALLS_LOADER:
			mCallsLogAdapter.changeCursor(null);
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckRate(ICheckRateHandler.RateInfo rateinfo) {
		Log.d(TAG, "rate onChechrate");
		// With the "#.##" pattern and CEILING rounding, a rate of 0.123 becomes "0.13" and 2.0
		// becomes "2". Double.valueOf throws if a rate string isn't numeric.
		DecimalFormat df = new DecimalFormat("#.##");
		df.setRoundingMode(RoundingMode.CEILING);

		String call = rateinfo.mRate;
		String sms = rateinfo.mSmsRate;

		call = Money.getFormatedValueCurrency(df.format(Double.valueOf(call)));
		call = String.format("%s %s", call, getString(R.string.dialpad_rate_suffix));

		sms = Money.getFormatedValueCurrency(df.format(Double.valueOf(sms)));

		// Progress indicators are hidden only after both values have been formatted.
		mCallRateProgress.setVisibility(View.GONE);
		mSmsRateProgress.setVisibility(View.GONE);
		mCallRate.setText(call);
		mSmsRate.setText(sms);
	}

	@Override
	public void onError() {
		// Errors are only logged, so both progress indicators stay visible.
		Log.d(TAG, "rate onError");
	}
}
