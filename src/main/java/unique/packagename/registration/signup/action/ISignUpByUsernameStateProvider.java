package unique.packagename.registration.signup.action;

import unique.packagename.registration.IBaseRegistrationProvider;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

/**
 * Receives the outcomes of SignUpByUsernameHandler. Each request reports onStart first and onEnd
 * last, with at most one outcome in between, all on the handler's worker thread.
 */
public interface ISignUpByUsernameStateProvider extends IBaseRegistrationProvider {

    void onStart();

    void onEnd();

    /**
     * The login succeeded: SIP credentials plus the id (phone) read from the user's profile.
     */
    void onAccount(String login, String password, String vippieId, RegistrationNumber registrationNumber);

    void onWrongUserPass();

    void onUsedVippieId(String vippieId);

    void onUsedEmail(String email);

    void onWrongEmail(String email);

    void onWaitingForActivation(RegistrationParameters registrationParameters, RegistrationNumber registrationNumber);

    void onNotActivated();

    void onTooManyDevices();
}
