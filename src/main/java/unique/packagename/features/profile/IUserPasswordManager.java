/*
 * Callbacks for password requests: whether a password exists, set and change results, three error
 * kinds, and request start and end.
 */
package unique.packagename.features.profile;

public interface IUserPasswordManager {

    void onPasswordExistResult(boolean exist);
    void onPasswordSetResult();
    void onPasswordChangedResult();
    void onPasswordErrorWrongOldPassword();
    void onPasswordErrorNewPassEqualsOld();
    void onPasswordErrorUnknown();
    void onCommunicationError();
    void onRequestStart();
    void onRequestEnd();

}
