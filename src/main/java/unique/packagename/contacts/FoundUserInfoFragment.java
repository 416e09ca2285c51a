/*
 * Shows the details of a user found by search, which arrives as a Parcelable argument, and offers
 * actions to reach that user. Each onResume runs load(), which builds mCallPhone from the found
 * user and refreshes the title and avatar. It then asks the shared check-rate handler for rates
 * and registers this fragment as its listener; onCheckRate later fills in the call and SMS prices,
 * and onPause unregisters the listener. Views are bound in onCreateView before the first load, and
 * the buttons lead to free SIP calls, video and chat, or to paid outbound calls and SMS. Adding
 * the user as a contact goes through PhoneBookActionsHandler, whose results come back through
 * onActivityResult.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.search.FoundUser;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class FoundUserInfoFragment extends VippieFragment implements View.OnTouchListener, ICheckRateHandler.ICheckRateListener {

    private static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 4;

    private static final String TAG = FoundUserInfoFragment.class.getSimpleName();

    /**
     * Key under which newInstance stores the found user and onCreate reads it back, so both must
     * use the same value.
     */
    private static final String P_FOUNDUSER = "p_founduser";

    private boolean isHideToolbarView = false;

    public HashMap<String, ICheckRateHandler.RateInfo> mRatesMap = new HashMap<>();

    /**
     * Built from the found user's number and login by loadNumbersSection on every load. Until the
     * first load it is null, and it is shared by the rate request, chat, paid call and paid SMS
     * actions.
     */
    private Phone mCallPhone;

    private ImageButton mFreeVideo;
    private ImageButton mFreeChat;
    private ImageButton mFreeCall;
    private ImageButton mPaidCall;
    private TextView mCallRate;
    private View mCallRateProgress;
    private TextView mSmsRate;
    private View mSmsRateProgress;
    private RelativeLayout mRowPaidCall;
    private RelativeLayout mRowPaidChat;
    private TextView mPhoneNumber;
    private FoundUser mFoundUser;
    private ImageView mAvatarImage;
    private LinearLayout mFoundUserCreateNew;
    private PhoneBookActionsHandler mPhoneBookActionsHandler;
    private boolean mStartActivityWithUserFound = false;
    /**
     * Set when the add-contact action starts and cleared by onHandleContactsChanged on the next
     * onResume.
     */
    private boolean mContactChanged = false;
    private ICheckRateHandler checkRateHandler;

    /**
     * Use this instead of the constructor. Without the argument bundle, getArguments() in onCreate
     * returns null and the fragment fails there.
     */
    public static Fragment newInstance(FoundUser foundUser) {
        FoundUserInfoFragment f = new FoundUserInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(P_FOUNDUSER, foundUser);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFoundUser = getArguments().getParcelable(P_FOUNDUSER);
        // The handler comes from the application's features manager, so the listener this fragment
        // registers on it must be removed in onPause.
        checkRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume refreshes the screen after the user returns from the contact
        // editor, messages or a call, and re-registers the rate listener removed in onPause.
        load();

        if (mContactChanged) {
            onHandleContactsChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        checkRateHandler.unregisterListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The handler exists only after createNewContact ran, so results are forwarded to it only
        // in that case. The reload afterwards happens for any successful result.
        if (mPhoneBookActionsHandler != null) {
            mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
        if (resultCode == Activity.RESULT_OK) {
            load();
        }
    }

    /**
     * Reload details about the found user and request the call and SMS rates.
     */
    private void load() {
        // This must stay first, because sendGetRatesRequest reads the mCallPhone it sets.
        loadNumbersSection();
        loadAvatar();
        setContactName();
        setSipStatus();
        setupSaveFoundUserListener();

        sendGetRatesRequest();

        // From here until onPause, rate answers reach onCheckRate.
        checkRateHandler.registerListener(this);
    }

    private void sendGetRatesRequest() {
        AndroidSettings settings = VippieApplication.getSettings();
        // The lookup key is the normalized number without its plus sign, prefixed with "int". For
        // example, if normalize returns "+48123456789", the key becomes "int48123456789".
        String prefix = PhoneNumberVippie.normalize(mCallPhone.getNumber()).replace("+", "");
        prefix = "int" + prefix;
        checkRateHandler.check(getContext(), settings.getUserName(), settings.getPassword(), prefix);
    }

    private void onHandleContactsChanged() {
        mContactChanged = false;

        // Called from onResume, so getActivity() is attached here.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mStartActivityWithUserFound) {
                    mStartActivityWithUserFound = false;
                }
            }
        });
    }

    private void setSipStatus() {
        ISipPresenceManager mgr = VippieApplication.getSipManager().getPresenceManager();
        SipUri sipUri = new Phone(mFoundUser.getPhoneNumber(), mFoundUser.getLogin(), 0, null, false).buildFormattedUri();

        // Presence is queried for a Phone built from the same number and login as mCallPhone,
        // passing -1L as the second argument.
        PresenceInfo info = mgr.getPresenceInfo(sipUri, -1L);
        info.getPresenceText();
    }

    private void setupSaveFoundUserListener() {
        mFoundUserCreateNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewContact();
            }
        });

    }

    private void createNewContact() {
        mContactChanged = true;
        // The returned handler is kept so onActivityResult can pass it the result of the contact
        // screen it opened.
        mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddOrUpdateContactAction().setData(mFoundUser).perform(this);

    }

    private void setContactName() {
        String name;

        // Names are rejected only when they hold the literal text "NULL", in any case. An empty
        // first and last name give " ", which trims to nothing, so the title falls back to the
        // user name and then to the number with a plus sign.
        if (!mFoundUser.getFirstName().equalsIgnoreCase("NULL") && !mFoundUser.getLastName().equalsIgnoreCase("NULL")) {
            name = mFoundUser.getFirstName() + " " + mFoundUser.getLastName();

            if (name.trim().length() < 1) {
                name = mFoundUser.getUserName();
                if (name == null || name.trim().length() <= 0) {
                    name = mFoundUser.getPhoneNumberWithPlus();
                }

            }
        } else {
            // Reached when either name part is "NULL". For example, first name "NULL" with user
            // name "ann" gives the title "ann".
            if (!TextUtils.isEmpty(mFoundUser.getUserName())) {
                name = mFoundUser.getUserName();
            } else {
                name = mFoundUser.getPhoneNumberWithPlus();
            }
        }

        ((InnerActivity) getActivity()).setActionBarTitle(name);
    }

    private void loadNumbersSection() {
        mCallPhone = new Phone(mFoundUser.getPhoneNumber(), mFoundUser.getLogin(), 0, null, false);
    }

    private String providePhotoUri() {

        // A path is returned only when the found user reports an existing file and has a non-empty
        // login; for login "ann" it is the temp folder followed by "ann_thumbnail.jpg". Otherwise
        // the result is an empty string.
        if (mFoundUser.isFileExist()) {
            String login = mFoundUser.getLogin();
            if (!TextUtils.isEmpty(login)) {
                return StorageUtils.getFolder("temp/") + login + "_thumbnail.jpg";
            }
        }
        return "";
    }

    /**
     * Displays the found user's cached thumbnail, or the default photo if there is none.
     */
    private void loadAvatar() {
        final String iconPath = providePhotoUri();

        AppImageLoader.getInstance().displayImage(iconPath, mAvatarImage, AppImageLoader.OPTIONS_PHOTO_DEFAULT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.founduser_info, container, false);
        init(view);
        return view;
    }

    private void init(View v) {

        mAvatarImage = (ImageView) v.findViewById(R.id.avatar_image);

        mFreeCall = (ImageButton) v.findViewById(R.id.call_normal);
        mFreeChat = (ImageButton) v.findViewById(R.id.chat);
        mFreeVideo = (ImageButton) v.findViewById(R.id.call_video);
        mPaidCall = (ImageButton) v.findViewById(R.id.call_out);

        mCallRate = (TextView) v.findViewById(R.id.call_rate);
        mSmsRate = (TextView) v.findViewById(R.id.sms_rate);

        mCallRateProgress = (View) v.findViewById(R.id.call_rate_progress);
        mSmsRateProgress = (View) v.findViewById(R.id.sms_rate_progress);

        mRowPaidCall = (RelativeLayout) v.findViewById(R.id.row_call);
        mRowPaidChat = (RelativeLayout) v.findViewById(R.id.row_chat);
        mFoundUserCreateNew = (LinearLayout) v.findViewById(R.id.row_add_new);

        mPhoneNumber = (TextView) v.findViewById(R.id.contacts_info_numbers_number);
        // Set once when the view is created; load() does not refresh it.
        mPhoneNumber.setText(mFoundUser.getPhoneNumberWithPlus());

        setupListeners();
    }

    private void makeFreeCall() {
        SipUri callToUri = null;
        if (mFoundUser != null) {
            // When a found user exists, the call goes to a SipUri built from its login and phone
            // number; mCallPhone is used only when mFoundUser is null.
            callToUri = new SipUri(mFoundUser.getLogin(), "", mFoundUser.getPhoneNumber(), "", mFoundUser.getPhoneNumber());

        } else {
            callToUri = mCallPhone;
        }
        CallActivity.makeOutgoingSipToSipCall(getContext(), callToUri.buildFormattedUri(), null, false);
    }

    private void makeVideoCall() {
        SipUri callToUri = null;
        if (mFoundUser != null) {
            callToUri = new SipUri(mFoundUser.getLogin(), "", mFoundUser.getPhoneNumber(), "", mFoundUser.getPhoneNumber());

        } else {
            callToUri = mCallPhone;
        }
        Log.d(TAG, "Call video on:" + callToUri);
        CallActivity.makeOutgoingSipToSipCall(getContext(), callToUri.buildFormattedUri(), null, true);
    }

    private void makeFreeSms() {
        // Free chat opens the message screen for mCallPhone without a thread filter.
        startActivity(MessagesFragmentActivity.newInstance(getContext(), mCallPhone, null));
    }

    private void makeNativeCall() {
        CallActivity.makeOutgoingSipToGsmCall(getContext(), mCallPhone.buildFormattedUri(true), null);

    }

    private void makeNativeSms() {
        try {
            // A clone is used so that setting the external flag does not change mCallPhone, which
            // the free chat and call actions still use.
            Phone clonedPhone = (Phone) mCallPhone.clone();
            clonedPhone.setExternal(true);
            // The paid-messages filter is passed by ordinal, so the message screen opens on paid
            // threads.
            startActivity(MessagesFragmentActivity.newInstance(getContext(), clonedPhone, null, MsgThreadsFilter.MESSAGES_PAY.ordinal()));
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "Cannot clone object");
        }

    }

    private void setupListeners() {

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One listener serves every action button, so the view id decides the action.
                switch (v.getId()) {
                    case R.id.call_normal:
                        makeFreeCall();
                        break;
                    case R.id.call_video:
                        makeVideoCall();
                        break;
                    case R.id.chat:
                        makeFreeSms();
                        break;
                    case R.id.call_out:
                    // The paid-call button and its whole row both start the same outbound call.
                    case R.id.row_call:
                        makeNativeCall();
                        break;

                    case R.id.row_chat:
                        makeNativeSms();
                        break;

                    default:
                        break;
                }

            }

        };

        mFreeVideo.setOnClickListener(listener);
        mFreeChat.setOnClickListener(listener);
        mFreeCall.setOnClickListener(listener);

        mPaidCall.setOnClickListener(listener);
        // The paid-SMS action is reached only through its row, because it has no separate button.
        mRowPaidChat.setOnClickListener(listener);
        mRowPaidCall.setOnClickListener(listener);

    }

    @Override
    public String getName(Context context) {
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch unconsumed, so views handle it as usual.
        return false;
    }

    @Override
    public void onCheckRate(ICheckRateHandler.RateInfo rateinfo) {
        Log.d(TAG, "rate onChechrate");
        Log.d(TAG, "rate onChechrate");

        // CEILING rounds up to at most two decimals and drops trailing zeros. For example, 0.123
        // becomes "0.13", 1.50 becomes "1.5" and 2.0 becomes "2".
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.CEILING);
        String call = rateinfo.mRate;
        String sms = rateinfo.mSmsRate;

        // Double.valueOf throws on a null or non-numeric rate, and the method then ends before the
        // progress indicators are hidden.
        call = Money.getFormatedValueCurrency(df.format(Double.valueOf(call)));
        // Only the call price gets the rate suffix string; the SMS price is shown without it.
        call = String.format("%s %s", call, getString(R.string.dialpad_rate_suffix));

        sms = Money.getFormatedValueCurrency(df.format(Double.valueOf(sms)));
        // The progress indicators are hidden only after both prices have been formatted.
        mCallRateProgress.setVisibility(View.GONE);
        mSmsRateProgress.setVisibility(View.GONE);

        mCallRate.setText(call);
        mSmsRate.setText(sms);
    }

    @Override
    public void onError() {
        // On error the price fields and their progress indicators are left as they were.
        Log.d(TAG, "rate onError");
    }
}
