/*
 * Callbacks through which a registration flow reports its outcomes: SMS and callback verification
 * states, the steps of registration, account activation, feedback results, and the specific
 * number, SMS, authorization and server errors.
 */
package unique.packagename.registration;

public interface IRegistrationStateProvider {

    void onSmsState(Boolean state);

    void onCallbackUsed();

    void onAccountActivationError();

    void onCallbackStarted();

    /**
     * Receives the phone number, country code, login and password of the activated account.
     */
    void onAccountActivated(String phoneNumber, String cc, String login, String pass);

    void onAlreadyExistNumberError();

    void onWrongNumberSmsSentError();

    void onApiErrorSmsSentError();

    void onBlacklistedNumberSmsSentError();

    void onTooManySmsRequests();

    void onRegistrationStepOneResponse();

    void onRedistrationStepTwoResponse();

    void onWrongUserPass();

    void seServerInternalError();

    void onTooManyAuthorizationAttempts();

    void onWrongAuthorizationCode();

    void onAccountAlreadyExists(String userPass, String displayName, String cc, String phoneNumber);

    void onBadlyDeactivatedAccount();

    void onConnectionError();

    void onUnknownError();

    void onFeedbackSent(boolean success);

    void onSmsPending();

    void onAlreadyAssignedNumberError();

}
