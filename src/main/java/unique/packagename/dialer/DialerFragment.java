/*
 * Hosts the dialpad screen. Digits typed into the Dialpad come back through DialpadListener, which
 * posts messages to mHandler so that country hooks and balance text run through one Handler.
 * Pressing the dial action runs callFromDialpad, which uses the Dialpad's number lookup to take
 * one of three paths: queue a waiting state on BuddyDialog, open the dialog offering free calls,
 * or place an ordinary call. Balance text comes from a listener that is registered in
 * onViewCreated, removed in onDestroy and refreshed on each resume. Later lookup results reach the
 * dialog with a delay measured from showSearchMessageTime.
 */
package unique.packagename.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.features.balance.Balance;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.registration.CountryAdapter;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.LogCollector;
import unique.packagename.util.StringUtils;

public class DialerFragment extends BaseDialerFragment {
    /**
     * Built by initDialog during onCreateView, so anything that uses it needs the view to have
     * been created first.
     */
    private BuddyDialog buddyDialog;
    private Activity mActivity;
    private IBalanceHandler mBalanceHandler;
    private PhoneBookActionsHandler mPhoneBookActionHandler;
    private Button mBalanceButton;
    private  Dialpad mDialpad;

    /**
     * Stamped when the waiting state is requested; handleMsg measures the minimum display time of
     * the search message from this value.
     */
    private long showSearchMessageTime;

    //region handler
    private static final int MSG_SET_BALANCE = 5;
    private static final int MSG_SHOW_NUMBER_ACTIONS = 7;
    private static final int MSG_HIDE_NUMBER_ACTIONS = 9;
    private static final int MSG_GET_BALANCE = 10;
    private static final int MSG_SET_NUMBER = 11;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment. For
     * MSG_SET_BALANCE and MSG_SET_NUMBER, msg.obj must be a String.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_BALANCE:
                    final String balance = (String) msg.obj;
                    // A balance message can still be queued after the fragment is detached, so the
                    // button is only touched while it is added.
                    if (isAdded()) {
                        mBalanceButton.setText(balance, TextView.BufferType.SPANNABLE);
                    }
                    break;
                case MSG_SHOW_NUMBER_ACTIONS:
                    changeNumber();
                    break;
                case MSG_HIDE_NUMBER_ACTIONS:
                    changeNumber();
                    break;

                case MSG_GET_BALANCE:
                    // This looks up the balance handler again instead of using mBalanceHandler, so
                    // a refresh is requested even when the field was null at onViewCreated.
                    IBalanceHandler bh = VippieApplication.getFeaturesManager().getBalanceHandler();
                    if (bh != null) {
                        bh.check(getActivity(), IBalanceHandler.OnAction.REFRESH);
                    }
                    break;
                case MSG_SET_NUMBER:
                    String number = (String) msg.obj;
                    mDialpad.setNumber(number);
                    break;
            }
        }

        // On low-density screens this returns only the balance. Otherwise it builds
        // "label:\nbalance". For example, with a label of 7 characters, index 8 is the newline,
        // and the colour span runs from there to the end. At default density the label and colon
        // (0..8) shrink to 0.7; denser screens enlarge the amount by 1.2 instead.
        private SpannableString prepareBalanceBtnText(String balance) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            String balanceString = getString(R.string.msg_account_state);
            SpannableString spannableBalance = new SpannableString(balance);
            if (metrics.densityDpi > DisplayMetrics.DENSITY_LOW) {
                spannableBalance = new SpannableString(balanceString + ":\n" + balance);
                spannableBalance.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.vippie_violet)), balanceString.length() + 1, spannableBalance.length(),
                        0);
                if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
                    spannableBalance.setSpan(new RelativeSizeSpan(0.7f), 0, (balanceString.length() + 1), 0);
                } else {
                    spannableBalance.setSpan(new RelativeSizeSpan(1.2f), (balanceString.length() + 1), spannableBalance.length(), 0);
                }

            }
            return spannableBalance;
        }
    };

    // endregion

    //region OnCreate
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Captured before initDialog, because BuddyDialog and its callbacks need the activity.
        mActivity = getActivity();

        initDialog();

        mDialpad = (Dialpad) view.findViewById(R.id.dialer_dialpad);
        mDialpad.setListener(mDialpadListener);

        mBalanceButton = (Button) view.findViewById(R.id.dialpad_btn_balance);
        mBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRechargeActivity();
            }
        });

        mDialpad.setNumber(""); // initial number display

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If registration is already under way when the view appears, the start callback is
        // replayed so the screen matches that state.
        if (getSipManager().isRegistering()) {
            onRegistrationStarted();
        }
        mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
        if (mBalanceHandler != null) {
            // Paired with unregisterListener in onDestroy; a cached balance, if any, is shown at
            // once, before the refresh below completes.
            mBalanceHandler.registerListener(mBalanceListener);

            final Balance balance = mBalanceHandler.getCurrentBalance();
            if (balance != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));
            }
        }
        mHandler.sendEmptyMessage(MSG_GET_BALANCE);
    }

    private String getNumber() {
        return mDialpad.getNumber();
    }

    @Override
    public void onResume() {
        super.onResume();
        Settings settings = VippieApplication.getSettings();
        // Preferences are reread on every resume, so changes made elsewhere take effect on return;
        // onPause switches both off again.
        mDialpad.setVibration(settings.isButtonsVibrationEnabled());
        mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
        mDialpad.cancelAllButtons(false);
        checkBalance();
    }

    @Override
    public void onPause() {
        super.onPause();
        mDialpad.setVibration(false);
        mDialpad.setSounds(false);
        mDialpad.cancelAllButtons(true);
    }

    @Override
    public void onDestroy() {
        if (mBalanceHandler != null) {
            mBalanceHandler.unregisterListener(mBalanceListener);
            // Nulling the field also makes checkBalance a no-op from this point on.
            mBalanceHandler = null;
        }

        super.onDestroy();
    }

    // endregion

    //region private methods
    private int mCurrentPosition = 0;

    /**
     * Created at field initialisation, so it already exists when onCreateView hands it to the
     * dialpad.
     */
    private DialpadListener mDialpadListener = new DialpadListener();

    private void callFromDialpad() {
        Log.d("DialerActivity: callFromDialpad: getSipForNumber: " + mDialpad.getSipForNumber(getNumber()));
        if (mDialpad != null) {
            final String number = getNumber();
            // Only a non-empty number goes on to the lookup and call decision.
            if (!StringUtils.isNullOrEmpty(number)) {
                handleVippieCheckAndCall(number);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                    }
                }).start();
            }
        }

    }

    /**
     * Chooses one of three outcomes. (1) Registered, lookup still running and no result yet
     * ("sip_not_found"): stamp the time and ask the dialog for its waiting state. (2) Lookup
     * returned an address, meaning neither sentinel value: send FOUND_VIPPIE and show the dialog.
     * (3) Anything else, such as not registered, marked "non_vippie_user", or not found with no
     * search running: place a regular call with both the formatted and the raw number.
     */
    private void handleVippieCheckAndCall(String number) {
        if (VippieApplication.getSipManager().isRegistered() && mDialpad.isSearchingInProgress()
                && mDialpad.getSipForNumber(number).equals("sip_not_found")) {
            showSearchMessageTime = System.currentTimeMillis();
            buddyDialog.getHandler().sendEmptyMessage(BuddyDialog.WAIT_FOR_SEARCH_RESULT);
        } else if (!mDialpad.getSipForNumber(number).equals("sip_not_found") && !mDialpad.getSipForNumber(number).equals("non_vippie_user")) {
            Log.d("DialerActivity: smake free call to : " + mDialpad.getSipForNumber(number));
            buddyDialog.getHandler().sendEmptyMessage(BuddyDialog.FOUND_VIPPIE);
            buddyDialog.show();
        } else {
            makeDialpadCall(number, mDialpad.getNonFormattedNumber());
        }
    }

    private void initDialog() {
        // Each callback reads the dialpad's number when the user picks an option, not when the
        // dialog opened. The two free-call paths build a SipUri from the looked-up address and the
        // raw number, differ only in the video flag, and then clear the dialpad's last looked-up
        // user.
        buddyDialog = new BuddyDialog(mActivity, new BuddyDialog.IBuddyDialog() {

            @Override
            public void makePaidCall() {
                makeDialpadCall(getNumber(), mDialpad.getNonFormattedNumber());
            }

            @Override
            public void makeFreeVideoCall() {
                SipUri sipuri = new SipUri(mDialpad.getSipForNumber(getNumber()), "", mDialpad.getNonFormattedNumber(), "");
                CallActivity.makeOutgoingCall(mActivity, sipuri.buildFormattedUri(), true);
                mDialpad.clearLastUser();
            }

            @Override
            public void makeFreeCall() {
                SipUri sipuri = new SipUri(mDialpad.getSipForNumber(getNumber()), "", mDialpad.getNonFormattedNumber(), "");
                CallActivity.makeOutgoingCall(mActivity, sipuri.buildFormattedUri(), false);
                mDialpad.clearLastUser();
            }

            @Override
            public void inviteBySMS() {
                TellFriendUtils mTFUtils = new TellFriendUtils(mActivity);
                mTFUtils.tellBySms(getNumber());

            }

        });
    }


    /**
     * Static helper; it needs only a Context and no fragment state.
     */
    public static void collectAndSendLogs(Context context) {
        LogCollector.handleSystemLog(context);
    }


    private void checkBalance() {
        if (mBalanceHandler != null) {
            // Uses the ON_REGISTRATION action with an empty third argument, unlike the REFRESH
            // request posted through MSG_GET_BALANCE.
            mBalanceHandler.check(getActivity(), IBalanceHandler.OnAction.ON_REGISTRATION, "");
        }
    }

    protected void checkRate(String prefix) {
        Intent intent = new Intent(getActivity(), CheckrateActivity.class);
        // The extra is added only for a non-empty prefix, so for null or "" the rate screen
        // receives no EXTRA_PREFIX at all.
        if (prefix != null && prefix.length() > 0) {
            intent.putExtra("EXTRA_PREFIX", prefix);
        }
        startActivity(intent);
    }

    protected void callVoiceMail() {

    }

    private void contactAdd(String number) {
        // Kept so that onActivityResult can pass the contacts app's result back to it; a later
        // contactAdd replaces the stored handler.
        mPhoneBookActionHandler = new PhoneBookActionsHandler.AddNewContactAction().setData(number, null).perform(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mPhoneBookActionHandler != null) {
            mPhoneBookActionHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    private void startRechargeActivity() {
        // The balance button opens the rates-and-offers web view.
        Intent intent = SimpleWebView.newRatesAndOffersIntent(getContext());
        startActivity(intent);
    }


    private void changeCountry(int position) {
        String number = mDialpad.getNumber();
        Log.d("DialerFragment changeCountry number " + number + " position " + position);
        String numberWithoutPrefix = PhoneNumberVippie.normalizePrefix(number, "", "");
        // A country code is looked up only when the number, after prefix normalisation, has five
        // or more characters; in both branches the number is written back to the dialpad.
        if (!number.isEmpty() && numberWithoutPrefix.length() >= 5) {
            String countryCodeDialpad = PhoneNumberVippie.getCountryCodeFromNumber(number);
            Log.d("DialerFragment countryCodeDialpad " + countryCodeDialpad);
            if (countryCodeDialpad != null) {
                PhoneNumberVippie.getPrefix(number);
                PhoneNumberVippie.getNationalNumber(number);
            }
            mDialpad.setNumber(number);
        } else {
            mDialpad.setNumber(number);
        }
    }

    private void changeNumber() {
        String number = mDialpad.getNumber();
        // A number that carries an international prefix picks the country from the number itself,
        // using the user's own calling code as context. An empty number, or one without a prefix,
        // falls back to the default country.
        if (!number.isEmpty() && !PhoneNumberVippie.getPrefix(number).isEmpty()) {
            String userCountryCode = VippieApplication.getSettings().getCoutryCode();
            String iso = PhoneNumberVippie.getIsoFromNumber(number, userCountryCode);
            Log.d("DialerFragment changeNumber " + number + " userCountryCode: " + userCountryCode + " iso: " + iso + " CountryCode " + PhoneNumberVippie.getCountryCodeFromNumber(number));
            if (iso != null) {
                setCountryFromIso(iso, true);
            }
        } else {
            setDefaultFlag();
        }
    }

    private void setDefaultFlag() {
        String countryIso = VippieApplication.getSettings().getCoutryIso();
        // The saved ISO code takes priority; the saved calling code is used only when the ISO code
        // is empty.
        if (countryIso.isEmpty()) {
            String userCountryCode = VippieApplication.getSettings().getCoutryCode();
            setCountryFromCc(userCountryCode, true);
        } else {
            setCountryFromIso(countryIso, true);
        }
    }
    /**
     * Empty here; these are the points where a subclass shows the chosen country, with the flag
     * saying whether to animate the change.
     */
    protected void setCountryFromIso(String iso, boolean animate) {}

    protected void setCountryFromCc(String cc, boolean animate) {}

    //endregion

    // region listeners
    private class DialpadListener implements Dialpad.DialpadListener {

        @Override
        public void onNumberChanged(String number, int action) {
            // Both messages end in changeNumber, so the country is re-evaluated on every edit,
            // including deletion down to an empty number.
            if (number.length() > 0) {
                mHandler.sendEmptyMessage(MSG_SHOW_NUMBER_ACTIONS);
            } else {
                mHandler.sendEmptyMessage(MSG_HIDE_NUMBER_ACTIONS);
            }
        }

        @Override
        public void onVoiceMail() {
            callVoiceMail();
        }


        @Override
        public void onKeyPressed(int buttonId) {
            // Only the dial-action button starts a call; other keys need no handling here.
            if (buttonId == R.id.dialpad_btn_dialer_action) {
                callFromDialpad();
            }
        }

        @Override
        public void onHideDialpad() {

        }

        @Override
        public void onRateResult(ICheckRateHandler.RateInfo rateInfo) {
            // The rate message is formatted with the app name and the rate, then delivered as
            // NORMAL_NB through handleMsg, which holds it back until the search message has been
            // visible long enough.
            if (buddyDialog != null && isAdded()) {
                String textMsg;
                textMsg = String.format(getString(R.string.dialer_msg_number_non_vippie),
                        getString(R.string.app_name), Money.getFormatedValueCurrency(rateInfo.mRate));
                Message msg = new Message();
                msg.what = BuddyDialog.NORMAL_NB;
                msg.obj = textMsg;

                handleMsg(msg);
            }
        }

        @Override
        public void isVippieNumber(boolean isVippie) {
            // Only a positive result is forwarded, and only while the dialog is on screen; a
            // negative result changes nothing here.
            if (isVippie) {
                if (buddyDialog != null && buddyDialog.isShowing()) {
                    Message msg = new Message();
                    msg.what = BuddyDialog.FOUND_VIPPIE;
                    handleMsg(msg);
                }
            }
        }

        // Keeps the search message visible for at least 2.5 seconds before the result replaces it
        private void handleMsg(Message msg) {
            if (buddyDialog != null && buddyDialog.isShowing()) {
                // Worked example using the 2.5 s minimum: if the search message appeared 1000 ms
                // ago, the delay is 1500 ms; after 4000 ms the delay is negative and is clamped to
                // 0. If no wait was ever stamped, the time is 0, so the delay is also 0. When the
                // dialog is not showing, the message is dropped.
                long delay = BuddyDialog.SEARCH_MESSAGE_MIN_SHOW_TIME - (System.currentTimeMillis() - showSearchMessageTime);
                buddyDialog.getHandler().sendMessageDelayed(msg, delay > 0 ? delay : 0);
            }
        }

    }

    private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {

        @Override
        public void onBalance(Balance balance) {
            // The text is posted instead of set directly, so the button update goes through
            // mHandler and its isAdded check.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));

        }

        @Override
        public void onError() {

        }

        @Override
        public void onBonus(CopyOnWriteArrayList<BonusItem> bonusList) {
        }
    };
    // endregion


    @Override
    public String getName(Context context) {
        // Label for this screen, resolved through the caller's Context.
        return context.getString(R.string.more_dialpad);
    }

    /**
     * Before filterCountries runs, getItem and getCount fall back to the base adapter. Afterwards
     * getCount reports the filtered size, which can be 0, and getIso works only against the
     * filtered list.
     */
    public class CountryAdapterDialpad extends CountryAdapter {

        public CountryAdapterDialpad(Context context) {
            super(context);
        }

        @Override
        protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A null convertView is inflated without a parent; otherwise the recycled row is
                // refilled with the flag for this position.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_dialpad, null);
            }

            String entry = (String) getItem(position);
            updateFlag(convertView, entry);
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            Object label;
            if (mFiltered != null && mFiltered.size() > 0) {
                CountryItem item = mFiltered.get(position);
                label = item.label;
            } else {
                label = super.getItem(position);
            }

            return label;
        }


        public String getIso(int position) {
            String iso;
            if (mFiltered != null && mFiltered.size() > 0) {
                CountryItem item = mFiltered.get(position);
                iso = item.iso;
            } else {
                // Without a non-empty filtered list there is no ISO to report, so "" is returned.
                iso = "";
            }
            return iso;
        }

        @Override
        public int getCount() {
            return mFiltered != null ? mFiltered.size() : super.getCount();
        }


        ArrayList<CountryItem> mFiltered;

        /**
         * Captures the bracketed upper-case code: "Poland (+48) [PL]" gives "PL". Because \w
         * matches no spaces and find() searches substrings, "United Kingdom (+44) [GB]" still
         * matches from "Kingdom" and gives "GB".
         */
        private static final String ISO_REGEXP = "\\w* \\(\\+\\w*\\) \\[([A-Z]*)\\]";
        private static final String PROFILE_COUNTRY_TRIM_SEQ = " (";

        /**
         * The entries of availableCc are compared against the bracketed ISO codes, not calling
         * codes. Entries without a match are skipped, and an entry is added once for every
         * matching span. The list is presized to the set's size and trimmed afterwards.
         */
        public void filterCountries(Set<String> availableCc) {
            Pattern pattern = Pattern.compile(ISO_REGEXP);
            String iso;
            mFiltered = new ArrayList<CountryItem>(availableCc.size());
            for (int i = 0; i < mEntries.length; i++) {
                String entry = mEntries[i];

                Matcher matcher = pattern.matcher(entry);
                while (matcher.find()) {
                    iso = matcher.group(1);
                    if (!StringUtils.isNullOrEmpty(iso)) {
                        if (availableCc.contains(iso)) {
                            mFiltered.add(new CountryItem(entry, iso));
                        }
                    }
                }
            }

            mFiltered.trimToSize();
        }

        public class CountryItem {
            /**
             * The label is the full entry string as shown in the spinner, and the iso is its
             * bracketed code.
             */
            public final String label;
            public final String iso;

            public CountryItem(String label, String iso) {
                this.label = label;
                this.iso = iso;
            }
        }
    }
}
