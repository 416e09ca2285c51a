package unique.packagename.registration.signup.action;

import unique.packagename.registration.IBaseRegistrationProvider;
import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * Receives the outcomes of SignUpByNumberHandler: SMS and callback verification of a number,
 * account activation, the feedback request and the number-specific errors. Callbacks may arrive
 * on a worker thread.
 */
public interface ISignUpByNumberStateProvider extends IBaseRegistrationProvider {

    void onRegistrationStepOneResponse();

    void onRedistrationStepTwoResponse();

    /**
     * sent is true when the SMS with the code reached the number.
     */
    void onSmsState(Boolean sent, RegistrationNumber registrationNumber);

    void onSmsPending(RegistrationNumber registrationNumber);

    void onCallbackStarted();

    void onCallbackUsed(RegistrationNumber registrationNumber);

    void onWrongNumberSmsSentError();

    void onApiErrorSmsSentError();

    void onBlacklistedNumberSmsSentError(RegistrationNumber registrationNumber);

    void onTooManySmsRequests(RegistrationNumber registrationNumber);

    void onTooManyAuthorizationAttempts();

    void onWrongAuthorizationCode();

    void onFeedbackSent(boolean sent);

    void onAlreadyAssignedNumberError();

    void onAlreadyExistNumberError();

    void onAccountAlreadyExists(String login, String password, RegistrationNumber registrationNumber);

    void onAccountActivated(String login, String password, RegistrationNumber registrationNumber);

    void onAccountActivationError();

    void onNoAccountForNumber(RegistrationNumber registrationNumber);
}
