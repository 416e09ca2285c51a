/*
 * Builds one list row per phone of a contact: either free in-app actions (call, video, chat) or an
 * invite button, plus native/paid call and SMS rows and the call/SMS rates taken from a map.
 * getView inflates or reuses a row and its ViewHolder, then handleContactView picks the
 * free-or-invite branch, wires the native listeners and number text, sets the native row's
 * visibility and fills in rates when the map has a matching key. The constructor keeps the
 * caller's rates map reference, and setObtainedRate adds to that same map, so caller and adapter
 * share it. Click listeners start calls through CallActivity or open MessagesFragmentActivity.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.features.balance.Money;
import unique.packagename.features.checkrate.ICheckRateHandler.RateInfo;
import unique.packagename.features.search.FoundUser;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.sip.PhoneNumberVippie;

public class NumbersListAdapter extends BaseAdapter {

	private static final String TAG = NumbersListAdapter.class.getSimpleName();

	private Activity mActivity;

	private LayoutInflater mLayoutInflater;

	private Phone[] mPhones;

	private final Contact mContact;

	/**
	 * Replaced by the constructor argument, so the empty map created here is only a default. Rows
	 * look it up under "int" plus the normalized number.
	 */
	public HashMap<String, RateInfo> mRatesMap = new HashMap<String, RateInfo>();

	/**
	 * Set true by setupSmsCheckrate when a number has no rate yet, and cleared only by
	 * resetRatesCheck.
	 */
	private boolean mIsCheckingRates = false;

	/**
	 * When non-null, every row takes the free-action branch even for external phones, free calls
	 * target this user's login and number, and native rows are hidden if its phone number is
	 * empty.
	 */
	private FoundUser mFoundUser;

	/**
	 * Fixed for the adapter's lifetime, so a row whose video icon was hidden never needs it shown
	 * again.
	 */
	private boolean mIsVideoToChoosePossible;

	public NumbersListAdapter(Activity activity, Phone[] phones, Contact contact, HashMap<String, RateInfo> ratesMap,
			FoundUser foundUser, boolean isVideoToChoosePossible) {
		super();
		mRatesMap = ratesMap;
		mIsVideoToChoosePossible = isVideoToChoosePossible;
		mLayoutInflater = LayoutInflater.from(activity);
		mActivity = activity;
		mPhones = phones;
		mContact = contact;
		mFoundUser = foundUser;
	}

	public void resetRatesCheck() {
		mIsCheckingRates = false;
	}

	@Override
	public int getCount() {
		return mPhones.length;
	}

	@Override
	public Object getItem(int position) {
		return mPhones[position];
	}

	@Override
	public long getItemId(int position) {
		// The position itself is the id, so ids change if the phone array is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Phone phone = (Phone) getItem(position);
		if (convertView == null) {
			// Inflating with a null parent ignores the root's layout params from the XML, and the
			// row stays detached until the list attaches it.
			convertView = mLayoutInflater.inflate(R.layout.contact_info_number, null);
			convertView.setFocusable(true);

			ViewHolder holder = new ViewHolder();
			setupHolderViewsIds(convertView, holder);
			// The holder is filled before binding so handleContactView can reach every child view
			// without repeated findViewById calls.
			handleContactView(holder, phone, convertView);
			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// A recycled row still carries the listeners and visibility of its previous phone, so
			// every bind rewrites them all.
			handleContactView(holder, phone, convertView);
		}

		return convertView;
	}

	private void setupHolderViewsIds(View convertView, ViewHolder holder) {
		holder.number = (TextView) convertView.findViewById(R.id.contacts_info_numbers_number);
		holder.mInviteLayout = (RelativeLayout) convertView.findViewById(R.id.contact_info_invite_layout);
		holder.mInvite = (Button) convertView.findViewById(R.id.contact_info_invite_btn);
		holder.mFreeRow = (LinearLayout) convertView.findViewById(R.id.buttons_layout);
		holder.mFreeCall = (ImageView) convertView.findViewById(R.id.call_normal);
		holder.mFreeVideo = (ImageView) convertView.findViewById(R.id.call_video);
		holder.mFreeSms = (ImageView) convertView.findViewById(R.id.chat);
		holder.mPaidCall = (ImageView) convertView.findViewById(R.id.call_out);
		holder.mNativeRow = (RelativeLayout) convertView.findViewById(R.id.row_paid);
		holder.mNativeCall = (RelativeLayout) convertView.findViewById(R.id.row_call);
		holder.mNativeSms = (RelativeLayout) convertView.findViewById(R.id.row_chat);
		holder.mCheckrateCallProgress = (ProgressBar) convertView.findViewById(R.id.contact_checkrate_call_progress);
		holder.mCheckrateSmsProgress = (ProgressBar) convertView.findViewById(R.id.contact_checkrate_sms_progress);
		holder.mCallRate = (TextView) convertView.findViewById(R.id.call_rate);
		holder.mSmsRate = (TextView) convertView.findViewById(R.id.sms_rate);
	}

	/**
	 * Order matters: the branch sets the free/invite rows, then common fields and native rows, and
	 * the rate texts are written last so they are not reset by the earlier steps.
	 */
	private void handleContactView(ViewHolder holder, Phone phone, View convertView) {
		setupInviteButtonText(holder);

		// For example, an external phone with no found user shows the invite layout, while the
		// same phone with a found user shows the free call row.
		if (phone.isExternal() && mFoundUser == null) {
			handleNonVippieNumberContactView(holder, phone, convertView);
		} else {
			handleVippieNumberContactView(holder, phone, convertView);
		}

		handleCommonContactViewFields(holder, phone);

		handleNativeNumberRows(holder, phone);

		// rates are keyed by the normalized number prefixed with "int"
		String key = PhoneNumberVippie.normalizeNumber(phone.getNumber());
		key = "int" + key;
		// With no entry, the rate texts and progress bars are left as they already are.
		if (mRatesMap.containsKey(key)) {
			// "#.##" with CEILING rounds up to at most two decimals and drops trailing zeros:
			// 0.123 becomes "0.13", and 2.0 becomes "2".
			DecimalFormat df = new DecimalFormat("#.##");
			df.setRoundingMode(RoundingMode.CEILING);

			String call = Money.getFormatedValueCurrency(df.format(Double.valueOf(mRatesMap.get(key).mRate)));
			// Only the call price is wrapped in the low-cost rates string template; the SMS price
			// is shown as formatted currency alone.
			call = convertView.getContext().getString(R.string.contact_info_low_cost_rates, call);

			String sms = Money.getFormatedValueCurrency(df.format(Double.valueOf(mRatesMap.get(key).mSmsRate)));

			holder.mSmsRate.setText(sms);
			holder.mCallRate.setText(call);

			holder.mCheckrateCallProgress.setVisibility(View.GONE);
			holder.mCheckrateSmsProgress.setVisibility(View.GONE);
		}
	}

	private void setupInviteButtonText(ViewHolder holder) {
		String appName = mActivity.getString(R.string.app_name);

		// The app name is inserted into the invite text resource, so the label follows the app
		// name string.
		holder.mInvite.setText(mActivity.getString(R.string.call_invite_friends, appName));
	}

	public void handleCommonContactViewFields(ViewHolder holder, Phone phone) {
		setNativeCallOnClickListener(holder, phone);
		setNativeSmsOnClickListener(holder, phone);

		holder.number.setText(phone.getUri().getUriString());

	}

	/**
	 * A contact with an in-app id hides the invite layout; otherwise the invite button sends an
	 * invite SMS to this row's URI string.
	 */
	private void setupInvate(ViewHolder holder, Phone phone) {

		if (!mContact.hasVippieId()) {
			holder.mInvite.setOnClickListener(provideInviteOnClickListener(phone.getUri().getUriString()));
		} else {
			holder.mInviteLayout.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener provideInviteOnClickListener(final String number) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				invite(mActivity, number);
			}
		};
	}

	/**
	 * Creates a new TellFriendUtils on each click and sends the invite by SMS to the given number.
	 */
	private static void invite(Activity activity, String number) {
		TellFriendUtils tellFriendUtils = new TellFriendUtils(activity);
		tellFriendUtils.tellBySms(number);
	}

	private void handleNonVippieNumberContactView(ViewHolder holder, Phone phone, View convertView) {
		setVippieFildsVisibility(holder, false);
		setupInvate(holder, phone);
		convertView.setVisibility(View.VISIBLE);
	}

	private void handleVippieNumberContactView(ViewHolder holder, Phone phone, View convertView) {
		// Listeners are set before visibility, so they are ready once the row is shown.
		setFreeActionsOnCLickListeners(holder, phone);
		setVippieFildsVisibility(holder, true);
		if (!mIsVideoToChoosePossible) {
			holder.mFreeVideo.setVisibility(View.GONE);
		}
		convertView.setVisibility(View.VISIBLE);

	}

	/**
	 * The native row shows for external or GSM-callable phones. A found user with an empty number
	 * hides it: for example, an external phone plus a found user with "" gives false.
	 */
	private void handleNativeNumberRows(ViewHolder holder, Phone phone) {
		boolean visibility = phone.isExternal() || phone.isGsmCallable();
		if (mFoundUser != null) {
			if (TextUtils.isEmpty(mFoundUser.getPhoneNumber())) {
				visibility = false;
			}
		}
		setNativeFildsVisibility(holder, visibility);
	}

	private void setupCheckrate(ViewHolder holder, Phone phone) {
		String number = phone.getNormalizedNumber();

		setupCallCheckrate(holder, number);
		setupSmsCheckrate(holder, number);

	}

	private void setupCallCheckrate(ViewHolder holder, String number) {
		if (mIsCheckingRates && mRatesMap.containsKey(number)) {
			holder.mCallRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(number).mRate));
			holder.mCallRate.setVisibility(View.VISIBLE);
			holder.mCallRate.invalidate();
		} else {
			holder.mCallRate.setVisibility(View.GONE);
		}
	}

	private void setupSmsCheckrate(ViewHolder holder, String number) {
		if (mIsCheckingRates && mRatesMap.containsKey(number)) {
			holder.mSmsRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(number).mSmsRate));
			holder.mSmsRate.setVisibility(View.VISIBLE);

			holder.mCheckrateCallProgress.setVisibility(View.GONE);
			holder.mCheckrateSmsProgress.setVisibility(View.GONE);
		} else {
			holder.mCheckrateCallProgress.setVisibility(View.VISIBLE);
			holder.mCheckrateSmsProgress.setVisibility(View.VISIBLE);

			holder.mCallRate.setVisibility(View.GONE);
			holder.mSmsRate.setVisibility(View.GONE);

			mIsCheckingRates = true;
		}
	}

	private void setNativeFildsVisibility(ViewHolder holder, boolean state) {

		setFieldVisibility(state, holder.mNativeRow);
	}

	private void setVippieFildsVisibility(ViewHolder holder, boolean state) {
		// The free row and the invite layout are always set to opposite visibility.
		setFieldVisibility(state, holder.mFreeRow);
		setFieldVisibility(!state, holder.mInviteLayout);
	}

	protected void setNumberChooseFieldsVisibility(ViewHolder holder) {
		// INVISIBLE rather than GONE keeps the SMS buttons' space, so the row layout does not
		// shift.
		holder.mFreeSms.setVisibility(View.INVISIBLE);
		holder.mNativeSms.setVisibility(View.INVISIBLE);
	}

	public void setShareFieldVisibility(ViewHolder holder) {
		// Hides the free, invite and native rows together, leaving only the number text.
		setVippieFildsVisibility(holder, false);
		setNativeFildsVisibility(holder, false);
	}

	/**
	 * A missing view is skipped; false uses GONE, so the hidden view takes no space.
	 */
	private void setFieldVisibility(boolean state, View view) {
		if (view == null)
			return;

		if (state)
			view.setVisibility(View.VISIBLE);
		else
			view.setVisibility(View.GONE);
	}

	/**
	 * Each click reads mFoundUser at click time. A found user takes precedence and becomes a
	 * SipUri built from its login and phone number with empty other parts; otherwise the Phone
	 * itself is used as the SipUri.
	 */
	private void setFreeActionsOnCLickListeners(ViewHolder holder, final Phone phone) {
		holder.mFreeCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SipUri callToUri;
				if (mFoundUser != null) {
					callToUri = new SipUri(mFoundUser.getLogin(), "", mFoundUser.getPhoneNumber(), "");
				} else {
					callToUri = phone;
				}
				CallActivity.makeOutgoingSipToSipCall(mActivity, callToUri.buildFormattedUri(), mContact, false);
			}
		});

		holder.mFreeVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SipUri callToUri;
				if (mFoundUser != null) {
					callToUri = new SipUri(mFoundUser.getLogin(), "", mFoundUser.getPhoneNumber(), "");
				} else {
					callToUri = phone;
				}
				Log.d(TAG, "Call video on:" + callToUri);
				// The final true requests a video call; the free-call listener passes false.
				CallActivity.makeOutgoingSipToSipCall(mActivity, callToUri.buildFormattedUri(), mContact, true);
			}
		});

		holder.mFreeSms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the conversation with the original phone, unlike the native SMS listener,
				// which sends a marked copy.
				mActivity.startActivity(MessagesFragmentActivity.newInstance(mActivity, phone, mContact));
			}
		});
	}

	private static final int MSG_UPDATE_VIEW_SHARE_MODE = 1;

	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds the adapter. A message with what 1 and a ViewHolder as obj switches that row to
	 * share mode; other values are ignored.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_VIEW_SHARE_MODE:
				setShareFieldVisibility((ViewHolder) msg.obj);
				break;
			}
		}

	};

	/**
	 * One listener serves both the native call row and the paid-call icon, and both place a
	 * SIP-to-GSM call to the number formatted with buildFormattedUri(true).
	 */
	private void setNativeCallOnClickListener(ViewHolder holder, final Phone phone) {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallActivity.makeOutgoingSipToGsmCall(mActivity, phone.buildFormattedUri(true), mContact);
			}
		};
		holder.mNativeCall.setOnClickListener(listener);
		holder.mPaidCall.setOnClickListener(listener);
	}

	private void setNativeSmsOnClickListener(ViewHolder holder, final Phone phone) {
		View.OnClickListener nativeSmsListener = getNativeSmsOnClickListener(phone);
		holder.mNativeSms.setOnClickListener(nativeSmsListener);

	}

	private View.OnClickListener getNativeSmsOnClickListener(final Phone phone) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A clone is marked external so the Phone held in mPhones keeps its flag. The
					// messages screen opens on the pay-messages filter; if cloning fails, only an
					// error is logged.
					Phone clonedPhone = (Phone) phone.clone();
					clonedPhone.setExternal(true);
					mActivity.startActivity(MessagesFragmentActivity.newInstance(mActivity, clonedPhone, mContact,
							MsgThreadsFilter.MESSAGES_PAY.ordinal()));
				} catch (CloneNotSupportedException e) {
					Log.e(TAG, "Cannot clone object");
				}
			}
		};
	}

	private CharSequence getPhoneTypeResorce(int type, String typeName) {
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(mActivity.getResources(), type, typeName);

	}

	/**
	 * Null is ignored. The rate is stored under its prefix, and rows only match it when the prefix
	 * equals "int" plus the normalized number. No data-set change is signalled, so visible rows
	 * update on their next bind.
	 */
	public void setObtainedRate(RateInfo info) {
		if (info != null) {
			String number = info.mPrefix;
			mRatesMap.put(number, info);
		}
	}

	/**
	 * Holds the row's child views, stored as the row's tag, so recycled rows skip the view
	 * lookups.
	 */
	private class ViewHolder {
		TextView number;

		RelativeLayout mInviteLayout;
		Button mInvite;

		LinearLayout mFreeRow;
		ImageView mFreeCall;
		ImageView mFreeVideo;
		ImageView mFreeSms;

		ImageView mPaidCall;

		RelativeLayout mNativeRow;

		RelativeLayout mNativeCall;
		RelativeLayout mNativeSms;
		ProgressBar mCheckrateCallProgress;
		ProgressBar mCheckrateSmsProgress;
		TextView mCallRate;
		TextView mSmsRate;
	}

}
