/*
 * Drives a sign-up form with email, username, password and password-confirmation fields, plus a
 * country spinner preselected from the SIM's country. Each field is checked when it loses focus,
 * and a failure is shown as an inline error on that field. Continue runs the full check chain,
 * which shows a toast for the first failure. Only when every check passes are the form values and
 * the selected country passed to SignUpActivity.register. Other links open the terms and privacy
 * pages in SimpleWebView, or switch fragments. The switch to the log-in fragment carries over the
 * unvalidated username, password and current country.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.registration.signup.LoginCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.VippieUserUtil;

public class SignUpByLoginFragment extends Fragment {

    private static final String TAG = SignUpByLoginFragment.class.getSimpleName();

    private EditText email;
    private EditText username;
    private EditText password;
    private EditText confirmPassword;
    private Spinner countriesSpinner;
    private LoginCountryAdapter countriesAdapter;


    /**
     * Takes no arguments: the form starts empty and the country comes from the SIM in
     * setupCountriesSpiner.
     */
    public static SignUpByLoginFragment newInstance() {
        SignUpByLoginFragment fragment = new SignUpByLoginFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up_by_username_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        email = (EditText) view.findViewById(R.id.email);
        username = (EditText) view.findViewById(R.id.username);
        password = (EditText) view.findViewById(R.id.password);
        confirmPassword = (EditText) view.findViewById(R.id.confirm_password);
        // Listeners are attached only after all four fields are assigned, because every listener
        // reads every field through getRegistrationParams.
        setupInputFieldsListeners();

        view.findViewById(R.id.button_continue).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true validates and toasts. The country is read even when validation
                // fails, but register is only reached when params.isValid is set.
                RegistrationParameters params = getRegistrationParams(true);
                RegistrationNumber registrationNumber = getRegistrationNumber();
                if(params.isValid){
                    register(params, registrationNumber);
                }
            }
        });

        view.findViewById(R.id.sign_up_terms).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openLegalWebView();
            }
        });

        view.findViewById(R.id.sign_up_privacy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               openPrivacyPolicyWebView();
            }
        });

        view.findViewById(R.id.sign_up_by_phone_number).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof SignUpActivity){
                    ((SignUpActivity)getActivity()).openSignUpByNumberFragment();
                }
            }
        });

        view.findViewById(R.id.login_by_email).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses getRegistrationParams(false) so switching screens never shows toasts; the
                // log-in fragment prefills its username and password from these values.
                if(getActivity() instanceof SignUpActivity){
                    ((SignUpActivity)getActivity()).openLogInByUsernameFragment(getRegistrationParams(false),
                            getRegistrationNumber());
                }
            }
        });

        // Assigned after the click listeners are set up but before any click can happen, so
        // getRegistrationNumber always finds the spinner and adapter.
        countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
        setupCountriesSpiner();

    }

    /**
     * Unlike the log-in fragment there is no stored country to prefer, so the SIM's country ISO is
     * always the starting selection.
     */
    protected void setupCountriesSpiner() {
        countriesAdapter = new LoginCountryAdapter(getActivity());
        countriesSpinner.setAdapter(countriesAdapter);
        TelephonyManager telephony =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephony.getSimCountryIso();
        Log.d(TAG, "Recieved countryIso: " + iso);
        setCountryFromIso(iso, false);
    }

    protected void setCountryFromIso(String iso, boolean animate) {
        int currentPosition = countriesAdapter.findCountryPosByIso(iso);
        countriesSpinner.setSelection(currentPosition, animate);
    }

    /**
     * Focus-loss checks give inline feedback only, without toasts. Each listener rebuilds the
     * whole parameter set but inspects just its own field.
     */
    private void setupInputFieldsListeners(){
        username.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    RegistrationParameters params = getRegistrationParams(false);
                    boolean isValidUser = false;
                    // The validator returns a string resource id:
                    // set_username_msg_username_correct means valid, and any other id is the
                    // message explaining the failure.
                    int validityResultRes = isVippieIdValid(params.user);

                    if( validityResultRes == R.string.set_username_msg_username_correct){
                        isValidUser = true;
                    }

                    if (!isValidUser) {
                        String validityResultString = getValidityStringFormated(validityResultRes);
                        username.setError(validityResultString);
                    } else {
                        // Clearing the error with null removes a message left over from an earlier
                        // failed check.
                        username.setError(null);
                    }
                }
            }
        });

        password.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    RegistrationParameters params = getRegistrationParams(false);
                    boolean isValidPassword = isValidPassword(params.password, false);
                    if (!isValidPassword) {
                        password.setError(getString(R.string.registration_password_bad));
                    } else {
                        password.setError(null);
                    }
                }
            }
        });

        confirmPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    RegistrationParameters params = getRegistrationParams(false);
                    // This compares against the password field as it is now. A password edit made
                    // after this field lost focus is not re-checked here, but the continue button
                    // checks it again.
                    boolean arePasswordMatching = arePasswordsMatching(params.password, params.passwordConf);
                    if(!arePasswordMatching){
                        confirmPassword.setError(getString(R.string.registration_password_not_match));
                    }
                    else{
                        confirmPassword.setError(null);
                    }
                }
            }
        });

        email.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    RegistrationParameters params = getRegistrationParams(false);
                    boolean isValidEmail = isValidEmail(params.email);
                    if(!isValidEmail){
                        email.setError(getString(R.string.registration_invalid_email));
                    }
                    else{
                        email.setError(null);
                    }
                }
            }
        });
    }

    /**
     * Reads all four fields. getText().toString() yields a string even for an empty field, so the
     * validators downstream receive no nulls from here. Validity is set only when validate is
     * true, so callers passing false must not rely on params.isValid.
     */
    private RegistrationParameters getRegistrationParams(boolean validate){
        String user = username.getText().toString();
        String pass = password.getText().toString();
        String passConf = confirmPassword.getText().toString();
        String emailString = email.getText().toString();
        RegistrationParameters params = new RegistrationParameters(user, pass, passConf, emailString);

        if(validate){
            boolean isValid = areRegistrationParamsValid(params, true);
            params.setValidity(isValid);
        }

        return params;
    }

    private RegistrationNumber getRegistrationNumber(){
      String cc = getChosenCountryCode();
      String iso = getChosenCountryIso();
      return new RegistrationNumber(iso, cc);
    }

    protected String getChosenCountryCode() {
        return countriesAdapter.getCountryCode(countriesSpinner.getSelectedItemPosition());
    }

    protected String getChosenCountryIso() {
        return countriesAdapter.getCountryIso(countriesSpinner.getSelectedItemPosition());
    }

    /**
     * The && chain short-circuits in the order user, password, match, email. For example, a bad
     * username plus mismatched passwords yields one toast, for the username only, and the later
     * checks are skipped.
     */
    protected boolean areRegistrationParamsValid(RegistrationParameters params, boolean showToastError) {

        return isValidUser(params.user, showToastError) &&
               isValidPassword(params.password, showToastError) &&
               arePasswordsMatching(params.password, params.passwordConf, showToastError) &&
               isValidEmail(params.email, showToastError);
    }

    /**
     * Returns true only for the "correct" resource id; any other id is turned into a formatted
     * message and toasted when showToastError is set.
     */
    private boolean isValidUser(String username, boolean showToastError){
        int vippieIdValidityResource = isVippieIdValid(username);
        boolean isValid = false;

        if( vippieIdValidityResource == R.string.set_username_msg_username_correct){
            isValid = true;
        }
        else{
            if(showToastError){
                String invalidHintText = getValidityStringFormated(vippieIdValidityResource);
                showInvalidToast(invalidHintText);
            }
        }
        return isValid;
    }

    /**
     * Static, so the resource-id contract can be used without a fragment instance; it only
     * delegates to VippieUserUtil.
     */
    public static int isVippieIdValid(String userName) {

        return VippieUserUtil.isVippieIdValidWithExplain(userName);
    }

    /**
     * The app name is passed twice so messages with up to two placeholders are filled. Format
     * arguments beyond the placeholders a message uses are ignored by the underlying
     * String.format.
     */
    protected String getValidityStringFormated(int validityResultRes) {
        final String name = getString(R.string.app_name);
        final String validityResultString = getString(validityResultRes, name, name);
        return validityResultString;
    }

    /**
     * The initial false is always overwritten; the outcome comes solely from
     * VippieUserUtil.isValidPassword.
     */
    private boolean isValidPassword(String pass, boolean showToastError){
        boolean isValid = false;
        isValid = VippieUserUtil.isValidPassword(pass);

        if(!isValid){
            if(showToastError){
                showInvalidToast(getString(R.string.registration_password_bad));
            }
        }
        return isValid;
    }

    private void showInvalidToast(String message){
        Toast tost = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        tost.show();
    }

    /**
     * This overload adds the optional toast and delegates the comparison to the two-argument
     * version.
     */
    private boolean arePasswordsMatching(
            String pass,
            String passConf,
            boolean showToastError)
    {
        boolean arePasswordMatching = false;

        if(arePasswordsMatching(pass, passConf)){
            arePasswordMatching = true;
        }
        else{
            if(showToastError){
                showInvalidToast(getString(R.string.registration_password_not_match));
            }
        }

        return arePasswordMatching;
    }

    private boolean arePasswordsMatching(String pass, String passConf){

        // The comparison is exact and case-sensitive: "Secret1" and "secret1" do not match, and
        // neither do values differing only by trailing spaces.
        return pass.equals(passConf);
    }

    private boolean isValidEmail(String email){

        return EmailValidator.isValidEmail(email);
    }

    /**
     * The toast variant wraps the plain check used by the focus listener, so both paths apply the
     * same EmailValidator rule.
     */
    private boolean isValidEmail(String email, boolean showToastError){
        boolean isValid = isValidEmail(email);

        if(!isValid){
            if(showToastError){
                showInvalidToast(getString(R.string.registration_invalid_email));
            }
        }
        return isValid;
    }

    private void register(RegistrationParameters registrationParameters, RegistrationNumber registrationNumber){

        // If the host is not SignUpActivity, valid input is dropped and nothing is registered.
        if(getActivity() instanceof SignUpActivity){
            ((SignUpActivity)getActivity()).register(registrationParameters, registrationNumber);
        }
    }

    /**
     * The page URI and options are set on the intent through SimpleWebView's static setters, so
     * they must all run before startActivity. The user-scope flag is false because no account
     * exists yet at sign-up.
     */
    protected void openLegalWebView() {
        String uri = getString(R.string.dialer_eula);
        Intent intent = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(intent, false);
        SimpleWebView.setWebViewUri(intent, uri);
        SimpleWebView.setWebZoomingForce(intent, true);
        startActivity(intent);
    }

    protected void openPrivacyPolicyWebView() {
        String uri = getString(R.string.dialer_privacy);
        Intent intent = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(intent, false);
        SimpleWebView.setWebViewUri(intent, uri);
        SimpleWebView.setWebZoomingForce(intent, true);
        startActivity(intent);
    }

}
