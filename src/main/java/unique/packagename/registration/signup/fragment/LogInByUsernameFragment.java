/*
 * Shows a log-in form whose username, password and country are prefilled from the arguments given
 * to newInstance. The country spinner starts at the stored country ISO code, or at the SIM's
 * country when none is stored. Pressing continue reads the fields and the spinner's current
 * selection and passes them to the hosting SignUpActivity's logIn. Two other links ask that
 * activity to switch to another fragment, and the forgot-password link opens a URL from a string
 * resource with ACTION_VIEW.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import unique.packagename.R;
import unique.packagename.registration.signup.LoginCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

public class LogInByUsernameFragment extends Fragment {

    private static final String TAG = "LogInByUsernameFragment";
    /**
     * Bundle keys shared by newInstance, which writes the parcelables, and onViewCreated, which
     * reads them back.
     */
    private static final String KEY_REGISTRATION_PARAMETERS = "KEY_REGISTRATION_PARAMETERS";
    private static final String KEY_REGISTRATION_NUMBER = "KEY_REGISTRATION_NUMBER";

    private EditText username;
    private EditText password;
    private Spinner countriesSpinner;

    private LoginCountryAdapter countriesAdapter;

    /**
     * Use this factory to create the fragment: onViewCreated reads both arguments and dereferences
     * them without null checks, so both values must be non-null.
     */
    public static LogInByUsernameFragment newInstance(
            RegistrationParameters registrationParameters,
            RegistrationNumber registrationNumber)
    {
        Bundle args = new Bundle();
        args.putParcelable(KEY_REGISTRATION_PARAMETERS, registrationParameters);
        args.putParcelable(KEY_REGISTRATION_NUMBER, registrationNumber);
        LogInByUsernameFragment fragment = new LogInByUsernameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.log_in_by_username_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments survive re-creation of the fragment, so the prefill is repeated whenever
        // the view is rebuilt.
        RegistrationParameters registrationParameters = getArguments().getParcelable(KEY_REGISTRATION_PARAMETERS);
        RegistrationNumber registrationNumber = getArguments().getParcelable(KEY_REGISTRATION_NUMBER);

        username = (EditText) view.findViewById(R.id.username);
        username.setText(registrationParameters.user);
        password = (EditText) view.findViewById(R.id.password);
        password.setText(registrationParameters.password);

        // Fields and spinner are read at click time, not when the view is built, so edits and a
        // changed country selection made after prefill are what gets sent.
        view.findViewById(R.id.button_continue).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistrationNumber registrationNumber = getRegistrationNumber();
                logIn(username.getText().toString(), password.getText().toString(), registrationNumber);
            }
        });

        // The spinner must be assigned before setupCountriesSpiner runs, because that method
        // attaches the adapter to it and selects a row.
        countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
        setupCountriesSpiner(registrationNumber);

        view.findViewById(R.id.sign_up_by_phone_number).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation works only when the host is SignUpActivity; under any other host the
                // click does nothing.
                if(getActivity() instanceof SignUpActivity){
                    ((SignUpActivity)getActivity()).openSignUpByNumberFragment();
                }
            }
        });

        view.findViewById(R.id.login_by_email).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof SignUpActivity){
                    ((SignUpActivity)getActivity()).openSignUpByLoginFragment();
                }
            }
        });

        view.findViewById(R.id.sign_up_by_forgot_password).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is opened by whichever app handles ACTION_VIEW for that URI, outside
                // this activity.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.login_forgot_pass_link)));
                startActivity(intent);
            }
        });

    }
    /**
     * Creates the adapter, then preselects a row: the stored countryIso wins, and the SIM country
     * from TelephonyManager is the fallback when it is null or empty.
     */
    protected void setupCountriesSpiner(RegistrationNumber registrationNumber) {
        countriesAdapter = new LoginCountryAdapter(getActivity());
        countriesSpinner.setAdapter(countriesAdapter);

        if(TextUtils.isEmpty(registrationNumber.countryIso)){
            TelephonyManager telephony =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String iso = telephony.getSimCountryIso();
            Log.d(TAG, "Recieved countryIso: " + iso);
            setCountryFromIso(iso, false);
        }
        else{
            setCountryFromIso(registrationNumber.countryIso, false);
        }

    }

    /**
     * Depends on countriesAdapter already being set, so it must only run after
     * setupCountriesSpiner has created it.
     */
    protected void setCountryFromIso(String iso, boolean animate) {
        int currentPosition = countriesAdapter.findCountryPosByIso(iso);
        countriesSpinner.setSelection(currentPosition, animate);
    }

    private void logIn(String login, String password, RegistrationNumber registrationNumber){

        // With a host that is not SignUpActivity the log-in request is dropped without any
        // feedback.
        if(getActivity() instanceof SignUpActivity){
            ((SignUpActivity)getActivity()).logIn(login, password, registrationNumber);
        }
    }

    /**
     * Builds a new RegistrationNumber from the spinner's current row; the one in the arguments is
     * only used for the initial selection.
     */
    private RegistrationNumber getRegistrationNumber(){
        String cc = getChosenCountryCode();
        String iso = getChosenCountryIso();
        return new RegistrationNumber(iso, cc);
    }

    /**
     * Both getters map the selected position through the adapter, so they stay consistent only
     * while the adapter's order matches the spinner's rows.
     */
    protected String getChosenCountryCode() {
        return countriesAdapter.getCountryCode(countriesSpinner.getSelectedItemPosition());
    }

    protected String getChosenCountryIso() {
        return countriesAdapter.getCountryIso(countriesSpinner.getSelectedItemPosition());
    }

}
