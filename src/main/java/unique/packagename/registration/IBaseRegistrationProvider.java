/*
 * Callbacks for the server, account, connection and unknown failures shared by registration flows.
 */
package unique.packagename.registration;

public interface IBaseRegistrationProvider {
    void seServerInternalError();

    void onBadlyDeactivatedAccount();

    void onConnectionError();

    void onUnknownError();
}
