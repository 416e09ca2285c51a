/*
 * Lets the user enter a phone number and country for sign-up, then passes the result to the host
 * SignUpActivity to send an SMS. Once the view exists, four SMS and phone-state permissions are
 * requested, and only after all are granted are the listeners, the country spinner and the number
 * field set up, so the view fields stay null until then. The spinner is preselected from the SIM
 * country and the field prefilled with the SIM line number minus its country code. Pressing
 * continue opens a confirmation dialog whose confirm button normalizes the number, checks its
 * length and either sends the SMS or marks the field with an error.
 */
package unique.packagename.registration.signup.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

import unique.packagename.R;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.registration.signup.NumberCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class SignUpByNumberFragment extends Fragment {

    /**
     * Inclusive bounds checked by isNumberProperLength against the normalized number, so lengths 5
     * through 15 are accepted.
     */
    public static final int NUMBER_MAX_LENGTH = 15;
    public static final int NUMBER_MIN_LENGTH = 5;

    private static final String TAG = "SignUpByNumberFragment";

    private NumberCountryAdapter countriesAdapter;

    private EditText number;
    private Spinner countriesSpinner;
    private FirebaseAnalytics mFirebaseAnalytics;

    public static SignUpByNumberFragment newInstance() {
        SignUpByNumberFragment fragment = new SignUpByNumberFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up_by_number_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // View setup waits for the permission callback, because prefilling the number reads the
        // SIM through TelephonyManager.
        requestPhoneStatePermission(view);
    }

    /**
     * The spinner must be set up before the number field is filled, since getPhoneNumberWithoutCc
     * looks up the country code through countriesAdapter, which setupCountriesSpinner creates.
     */
    private void initViews(View root) {

        setupListeners(root);

        countriesSpinner = (Spinner) root.findViewById(R.id.country_spinner);
        setupCountriesSpinner();

        number = (EditText) root.findViewById(R.id.contacts_info_numbers_number);
        number.setText(getPhoneNumberWithoutCc());
    }

    /**
     * Takes care of obtaining phone number without the country calling code
     *
     * @return phone number normalized without country calling code and + sign. Can be empty if SIM
     * card is not accessible
     */
    protected String getPhoneNumberWithoutCc() {

        // The country code comes from the adapter's entry for the SIM ISO, not from the spinner
        // selection. For example, if the adapter maps the SIM ISO to "48", a line number
        // "+48123456789" becomes "48123456789" and then "123456789".
        TelephonyManager telManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String number = telManager.getLine1Number();
        String countryIso = telManager.getSimCountryIso();
        String countryCode = countriesAdapter.findCountryCodeByIso(countryIso);

        Log.d(TAG, "Obtained phone number is: " + number);

        String phoneNumber = "";
        // A null line number or an empty SIM ISO leaves the result empty, so the field starts
        // blank.
        if(number != null && !"".equals(countryIso)) {
            phoneNumber =  number.replace("+", "");

            // strip cc and + sign
            if(phoneNumber.startsWith(countryCode)) {
                // Only a leading country code is removed; a number that does not start with it
                // keeps all its digits once the plus sign is dropped.
                phoneNumber = phoneNumber.replaceFirst(countryCode, "");
            }
            Log.d(TAG, "RegistrationActivity setting number as: " + phoneNumber);
        }

        return phoneNumber;
    }

    /**
     * Pressing OK on the denial dialog starts the same request again, and the views are set up
     * only on the branch where all four permissions are granted.
     */
    private void requestPhoneStatePermission(final View rootView) {
        Dexter.withActivity(getActivity())
                .withPermissions(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_SMS,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.SEND_SMS)
                .withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (!report.areAllPermissionsGranted()) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                    .setTitle("Can't signup without this permission")
                                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            requestPhoneStatePermission(rootView);
                                        }
                                    }).create();
                            alertDialog.show();
                        } else {
                            initViews(rootView);
                        }
                    }

                    // Continues straight to the system prompt without showing a rationale first.
                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
    }

    /**
     * Creates an instance of countries adapter and initializes country spinner with it. Takes care
     * of setting up default position of the spinner grabbing the default position from the active
     * SIM card.
     */
    protected void setupCountriesSpinner() {

        // Each run creates a new adapter and replaces the spinner's previous one.
        countriesAdapter = new NumberCountryAdapter(getActivity());
        countriesSpinner.setAdapter(countriesAdapter);

        TelephonyManager telManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telManager.getSimCountryIso();

        Log.d(TAG, "Recieved countryIso: " + countryIso);

        // Passing false selects the SIM country without a scroll animation.
        setCountryFromIso(countryIso, false);
    }

    /**
     * Sets the currently chosen country for registration number.
     *
     * @param iso the country ISO code to set
     */
    protected void setCountryFromIso(String iso, boolean smoothScroll) {
        // Whatever position the adapter returns for the ISO is applied directly to the spinner.
        int currentPosition = countriesAdapter.findCountryPosByIso(iso);
        countriesSpinner.setSelection(currentPosition, smoothScroll);
    }

    private void setupListeners(View view) {

        // The continue button only logs an analytics event with no parameters and opens the
        // confirmation dialog; the length check happens later in signUp, after the user confirms.
        view.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Bundle bundle = null;
                mFirebaseAnalytics.logEvent(getString(R.string.firebase_sign_in_continue), bundle);
                showConfirmationDialog();
            }
        });
    }

    /**
     * Builds the number from the spinner's current ISO and code plus the normalized field text. It
     * sends the SMS only when that normalized text passes the length check; otherwise the error
     * appears on the input field and the user stays on this screen.
     */
    private void signUp() {
        RegistrationNumber registrationNumber = new RegistrationNumber(getChosenCountryIso(),
                getChosenCountryCode(), getRawNumberNormalized());
        if (isNumberProperLength(registrationNumber.rawNumber)) {
            fireSendSms(registrationNumber);
        } else {
            showWrongLengthError();
        }
    }

    private void showConfirmationDialog() {
        // Not cancelable, so the user must pick edit or confirm. The message shows the chosen
        // country code and the text as typed, not its normalized form.
        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setTitle(R.string.dialog_aprove_number_title)
                .setMessage(getString(R.string.dialog_aprove_number_message, getChosenCountryCode(), number.getText().toString()))
                .setNegativeButton(R.string.dialog_edit, null)
                .setPositiveButton(R.string.dialog_confirm, null)
                .create();
        alertDialog.show();

        // override positive button behavior (auto-dismiss default one)
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The buttons are fetched after show(), since they exist only once the dialog has been
        // shown; the listeners set here replace the null ones passed to the builder.
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        positiveButton.setTextColor(getResources().getColor(R.color.dialog_button_color));
        negativeButton.setTextColor(getResources().getColor(R.color.dialog_button_color));


        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Dismissing first means a failed length check leaves the dialog closed, with the
                // error shown on the field.
                alertDialog.dismiss();
                signUp();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * @return chosen country code from currently selected value from countries drop-down list.
     */
    protected String getChosenCountryCode() {
        // Code and ISO are both read by spinner position, so they describe the same selected
        // entry.
        final int selectedItemPosition = countriesSpinner.getSelectedItemPosition();
        return countriesAdapter.getCountryCode(selectedItemPosition);
    }

    /**
     * @return country ISO from currently selected value from countries drop-down list.
     */
    protected String getChosenCountryIso() {
        final int selectedItemPosition = countriesSpinner.getSelectedItemPosition();
        return countriesAdapter.getCountryIso(selectedItemPosition);
    }

    /**
     * For example, a normalized "1234" (4 digits) fails, "12345" passes, and a 16-digit number
     * fails.
     */
    public static boolean isNumberProperLength(String number) {
        return number.length() >= NUMBER_MIN_LENGTH && number.length() <= NUMBER_MAX_LENGTH;
    }

    /**
     * Should be used only at registration. Takes care of normalizing raw number that is entered by
     * a user in the field. For specific details please look in {@link PhoneNumberUtil#normalizeRawNumberForRegistration(String, String)}
     *
     * @return normalized raw number
     */
    @NonNull protected final String getRawNumberNormalized() {
        String rawNumber = number.getText().toString();
        String chosenCountryCode = getChosenCountryCode();
        return PhoneNumberUtil.normalizeRawNumberForRegistration(rawNumber, chosenCountryCode);
    }

    private void showWrongLengthError() {
        // The error message is resolved through the field's own context.
        Context context = number.getContext();
        number.setError(context.getString(R.string.registration_wrong_number_length));
    }

    private void fireSendSms(RegistrationNumber registrationNumber) {
        // If the host is not a SignUpActivity, confirming sends nothing.
        if(getActivity() instanceof SignUpActivity) {
            ((SignUpActivity) getActivity()).fireSendSms(registrationNumber);
        }
    }
}
