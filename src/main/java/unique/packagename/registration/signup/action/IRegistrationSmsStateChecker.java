package unique.packagename.registration.signup.action;

/**
 * Told by RegistrationSmsStateChecker what the server knows of the SMS sent to the device's
 * number. Called on the thread that ran the check.
 */
public interface IRegistrationSmsStateChecker {

    void onSmsState(String udid, RegistrationSmsStateChecker.RegistrationSmsState state);
}
