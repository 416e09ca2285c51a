/*
 * Base for registration screens: it builds the shared UI (terms and privacy links, and a country
 * spinner fed by ChooseLocationCountryAdapter), preselects a country from the SIM, and after a
 * successful registration stores the credentials, registers the app account and moves on to the
 * contacts synchronization screen. Every country lookup parses the adapter's entry text, which has
 * to carry the dialing code as "(+code)" and the ISO code as "[ISO]". Subclasses supply the layout
 * through getLayoutID and react to country changes in onCountryPicked. onCreateView has to run
 * before onViewCreated, because the spinner selection made there needs mActivity and the adapter
 * set up earlier.
 */
package unique.packagename.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.FragmentHandler;
import unique.packagename.util.StringUtils;

public abstract class BaseRegistrationFragment extends VippieFragment {
    /**
     * Set by subclasses; cancelProgressDialog dismisses it and clears it, and it is also called on
     * every pause.
     */
    protected ProgressDialog mProgress;
    protected Activity mActivity;
    protected TextView mTerms;
    protected TextView mPrivacy;
    protected LinearLayout mTermsSection;
    protected CountryAdapter mCountriesAdapter;
    protected Spinner mCountriesSpinner;
    protected LinearLayout mCountriesSpinnerFrame;
    /**
     * Index into mCountriesAdapter that the prefix and ISO getters read. 0 is both the first entry
     * and the "nothing found" fallback, and setupCountriesSpiner only autodetects while this is 0
     * or less, so a country already picked is kept.
     */
    protected int mCurrentPosition = 0;
    protected FragmentHandler mHandler = new FragmentHandler(this);
    /**
     * Computed once per onCreateView from the activity.
     */
    protected String mDeviceId;
    private static final boolean EXIT_WITH_DIALOG = false;
    public static final long VIPPIE_LOGO_HIDE_DELAY = 500;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated first because setupBasicRegUi looks up the widgets in it. mActivity
        // has to be set before the device id and the adapter are created, since both need a
        // Context.
        View view = setLayout(inflater, container);
        mActivity = getActivity();
        mDeviceId = DeviceId.generateVippieRegistrationLikeUdidNew(mActivity);
        setupBasicRegUi(view);
        setupTermsListener();
        setupPrivacyListener();
        // The adapter is attached here so that onViewCreated can select a country in it.
        initCountriesSpiner();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing the progress dialog on pause keeps it from outliving the visible fragment.
        cancelProgressDialog();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The country is selected, and onCountryPicked called, before the selection listener is
        // attached; setCountryFromIso therefore calls onCountryPicked itself.
        setupCountriesSpiner();
        setupCountryChooseListener();
    }

    protected View setLayout(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment framework attaches the returned view.
        View v = inflater.inflate(getLayoutID(), container, false);
        return v;
    }

    protected abstract int getLayoutID();

    private void setupBasicRegUi(View v) {
        mTerms = (TextView) v.findViewById(R.id.registration_terms);
        mPrivacy = (TextView) v.findViewById(R.id.registration_privacy);
        mTermsSection = (LinearLayout) v.findViewById(R.id.terms);
        mCountriesSpinner = (Spinner) v.findViewById(R.id.registration_country_spiner);
        mCountriesSpinnerFrame = (LinearLayout) v.findViewById(R.id.registration_country_spiner_frame);
    }

    /**
     * Opens the EULA address from string resources in the in-app web view. The screen is marked as
     * outside registered-user scope, and zooming is forced on.
     */
    protected void openLegalWebView() {
        String uri = getString(R.string.dialer_eula);
        Intent intent = new Intent(mActivity, SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(intent, false);
        SimpleWebView.setWebViewUri(intent, uri);
        SimpleWebView.setWebZoomingForce(intent, true);
        startActivity(intent);
    }

    /**
     * Same as openLegalWebView, but loads the privacy policy address.
     */
    protected void openPrivacyPolicyWebView() {
        String uri = getString(R.string.dialer_privacy);
        Intent intent = new Intent(mActivity, SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(intent, false);
        SimpleWebView.setWebViewUri(intent, uri);
        SimpleWebView.setWebZoomingForce(intent, true);
        startActivity(intent);
    }

    protected void setupTermsListener() {
        mTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLegalWebView();
            }
        });
    }

    protected void setupPrivacyListener() {
        mPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicyWebView();
            }
        });
    }

    protected void showExistingAccountDialog(final String login, final String password, final String displayname,
                                             final RegistrationNumber registrationNumber) {
        // Uses the same finish path as an activation; only the text differs.
        String dialogText = provideExistingAccountText();
        showRegFinish(login, password, displayname, dialogText, registrationNumber);
    }

    protected String provideExistingAccountText() {
        return getText(R.string.registration_existing_account).toString();
    }

    protected void showAccountActivated(final String login, final String password, final String displayname,
                                        final RegistrationNumber registrationNumber) {
        String dialogText = provideActivatedAccountText();
        showRegFinish(login, password, displayname, dialogText, registrationNumber);
    }

    private void showRegFinish(final String login, final String password, final String displayname, String dialogText,
                               final RegistrationNumber registrationNumber) {
        // Shows the text as a long toast and then continues straight on to saving the account, so
        // nothing waits for the user to confirm.
        showRegFinishToast(login, password, displayname, dialogText, registrationNumber);
    }

    private void showRegFinishDialog(final String login, final String password, final String displayname, String dialogText,
                                     final RegistrationNumber registrationNumber) {
        // Only the positive button goes on to onExistingAccount, and the negative button does
        // nothing here. After show the window is widened to full screen width.
        RegistrationDialogProvider.getAccountActivatedDialog(mActivity, dialogText, new RegistrationDialogProvider.DialogListener() {
            @Override
            public void onPositive(DialogInterface dialogInterface, Object... vals) {
                dialogInterface.dismiss();
                onExistingAccount(login, password, displayname, registrationNumber);
            }

            @Override
            public void onNegative(DialogInterface dialogInterface) {

            }
        }).show().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showRegFinishToast(String login, String password, String displayname, String dialogText,
                                    RegistrationNumber registrationNumber) {
        Toast.makeText(mActivity, dialogText, Toast.LENGTH_LONG).show();
        onExistingAccount(login, password, displayname, registrationNumber);
    }

    protected String provideActivatedAccountText() {
        return getText(R.string.registration_activated_account).toString();
    }

    private void onExistingAccount(String login, String password, String displayname, RegistrationNumber registrationNumber) {
        setUserDataAndGo(login, password, displayname, registrationNumber);
    }

    /**
     * Display name fallback: the given displayname, else registrationNumber.preparedNumber, else
     * login. For example, displayname "" with preparedNumber "48123456789" stores "48123456789".
     * registrationNumber is dereferenced without a check, so it must not be null. The settings are
     * committed before the profile login is set and the account is registered, and only then does
     * navigation happen.
     */
    protected void setUserDataAndGo(String login, String password, String displayname, final RegistrationNumber registrationNumber) {
        Log.d("BaseRegistrationFragment: saving userData to prefs");
        String finalDisplayname;
        if (StringUtils.isNullOrEmpty(displayname)) {
            finalDisplayname = registrationNumber.preparedNumber;
        } else {
            finalDisplayname = displayname;
        }
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_user_name").setValue(login);
        editor.get("settings_key_password").setValue(password);
        editor.get("settings_key_country_code").setValue(registrationNumber.countryCode);
        editor.get("settings_key_country_iso").setValue(registrationNumber.countryIso);
        editor.get("settings_key_registration_username").setValue(registrationNumber.preparedNumber);
        if (TextUtils.isEmpty(finalDisplayname)) {
            editor.get("settings_key_display_name").setValue(login);
        } else {
            editor.get("settings_key_display_name").setValue(finalDisplayname);
        }
        // All the keys above are written by this single commit.
        editor.commit();
        MyProfileProvider.getProfile().edit().setLogin(login).commit();
        Authenticator.registerAppAccount(mActivity, login, password, password);
        Intent i = new Intent(mActivity, SynchronizationOptionsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // Finishes this activity and the activities below it in the same task affinity, so Back
        // cannot return to the registration screens.
        ActivityCompat.finishAffinity(mActivity);
    }

    protected void initCountriesSpiner() {
        mCountriesAdapter = new ChooseLocationCountryAdapter(mActivity);
        mCountriesSpinner.setAdapter(mCountriesAdapter);
    }

    protected void setupCountriesSpiner() {
        // Autodetects only while no country has been picked; position 0 also counts as not picked.
        if (mCurrentPosition <= 0) {
            TelephonyManager telephony = (TelephonyManager)
                mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM ISO is usually lowercase, for example "pl", or empty when there is no SIM.
            // findCountryPosByIso uppercases it before matching.
            String iso = telephony.getSimCountryIso();
            Log.d("Recieved countryIso: " + iso);
            setCountryFromIso(iso, false);
        }
    }

    /**
     * An unknown or empty ISO falls back to position 0. onCountryPicked is called directly here
     * instead of relying on the spinner listener.
     */
    protected void setCountryFromIso(String iso, boolean animate) {
        mCurrentPosition = findCountryPosByIso(iso);
        mCountriesSpinner.setSelection(mCurrentPosition, animate);
        onCountryPicked(mCurrentPosition, getChosenCountryPrefix());
    }

    protected void setupCountryChooseListener() {
        mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps mCurrentPosition in step with the visible entry, so that
                // getChosenCountryPrefix and getChosenCountryIso read what the user sees.
                mCurrentPosition = position;
                onCountryPicked(position, getChosenCountryPrefix());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mCurrentPosition = 0;
            }
        });
    }

    protected abstract void onCountryPicked(int newCountry, String prefix);

    protected PhoneNumberUtil.Country checkNumberCountry(String number) {
        // The selected entry text serves as the default country when the number alone does not
        // identify one.
        String selectedCountry = (String) mCountriesSpinner.getSelectedItem();
        PhoneNumberUtil extracter = new PhoneNumberUtil(mActivity);
        PhoneNumberUtil.Country result = extracter.getCountryForNumberWithDefault(number, selectedCountry);
        Log.d(String.format("BaseRegistrationFragment: checkNumberCountry for number: %s result: %s", number, result));
        return result;
    }

    /**
     * Takes the text between "(+" and the next ")". For an entry containing "(+48)", begin points
     * just after "+", end at ")", and the result is "48". If no ")" follows, substring throws.
     */
    protected String getChosenCountryPrefix() {
        String temp = mCountriesAdapter.getItem(mCurrentPosition).toString();
        int begin = temp.indexOf("(+") + 2;
        int end = temp.indexOf(")", begin);
        return temp.substring(begin, end);
    }

    /**
     * Takes the text between the first "[" and the next "]". An entry containing "[PL]" gives
     * "PL".
     */
    protected String getChosenCountryIso() {
        String temp = mCountriesAdapter.getItem(mCurrentPosition).toString();
        int begin = temp.indexOf("[") + 1;
        int end = temp.indexOf("]", begin);
        return temp.substring(begin, end);
    }

    /**
     * Returns the first entry containing "[ISO]" with the ISO uppercased, so "pl" matches "[PL]".
     * An empty ISO, or no match, gives 0. A null ISO throws on equals.
     */
    protected int findCountryPosByIso(String iso) {
        if (!iso.equals("")) {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]"))
                    return i;
            }
        }
        return 0;
    }

    /**
     * The parentheses are included in the match, so code "1" does not match an entry with
     * "(+123)". An empty code, or no match, gives 0.
     */
    protected int findCountryPosByCc(String cc) {
        if (!cc.equals("")) {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                if (mCountriesAdapter.getItem(i).toString().contains("(+" + cc + ")"))
                    return i;
            }
        }
        return 0;
    }

    /**
     * Reads the SIM line number, strips "+" and removes a leading country code found through the
     * SIM ISO. For example, "+48123456789" with ISO "pl" and an entry containing "(+48)" becomes
     * "48123456789" and then "123456789". It returns "" when the number is null or the ISO is
     * empty. When the ISO matches no entry, cc is "", and the number comes back with only "+"
     * removed.
     */
    protected String getPhoneNumberWithoutCc() {
        TelephonyManager telephony = (TelephonyManager)
            mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String number = telephony.getLine1Number();
        String iso = telephony.getSimCountryIso();
        String cc = findCountryCcByIso(iso);
        Log.e("Obtained phone number is: " + number);
        if (number == null || "".equals(iso))
            number = "";
        else {
            number = number.replace("+", "");
            if (number.startsWith(cc))
                number = number.replaceFirst(cc, "");
            Log.d("RegistrationActivity setting number as: " + number);
        }
        return number;
    }

    /**
     * Uses the same "[ISO]" match as findCountryPosByIso, but returns that entry's dialing code;
     * "" when there is no match.
     */
    protected String findCountryCcByIso(String iso) {
        if (!iso.equals("")) {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]"))
                    return extractCountryCode(mCountriesAdapter.getItem(i).toString());
            }
        }
        return "";
    }

    /**
     * start is the index just after "(+", and end is the first ")" in the whole row. "(+48)"
     * yields "48". If end is not after start, the result is "". Any exception, such as a null row,
     * is logged and also gives "".
     */
    protected String extractCountryCode(String countryRow) {
        String s;
        try {
            int start = countryRow.indexOf("(+") + "(+".length();
            int end = countryRow.indexOf(")");
            s = (start > -1 && end > start) ? countryRow.substring(start, end) : "";
        } catch (Exception e) {
            Log.e("Error getting country code from iso", e);
            s = "";
        }
        return s;
    }

    protected void sendMailToSupport() {
        sendMailToSupport(mActivity);
    }

    /**
     * Builds a mailto: URI to the support address from resources and passes it to
     * TellFriendUtils.sendEmail.
     */
    public static void sendMailToSupport(Context context) {
        final String subject = Uri.encode("").toString();
        final String body = Uri.encode("");
        final String uriText = "mailto:" + context.getString(R.string.support_email) + "?subject=" + subject + "&body=" + body;
        TellFriendUtils.sendEmail(context, uriText);
    }

    @Override
    public void onDetach() {
        Log.d("BaseRegistrationFragment, detaching fragment " + getActivity().getClass().getName());
        super.onDetach();
    }

    /**
     * Clearing the field makes repeated calls, such as one on each pause, do nothing.
     */
    protected void cancelProgressDialog() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Hides the keyboard only when some view has focus. Any exception, for example from
     * getActivity() returning null after detach, is logged and swallowed.
     */
    protected void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e("Problem hiding keyboard, will not hide", e);
        }
    }
}
