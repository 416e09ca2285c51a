/*
 * Callbacks for the result of registering or unregistering the push token.
 */
package unique.packagename.service.cloud;

public interface CloudMessagingRegistrationListener {

    void onRegistered();

    void onUnRegistered();

    void onFailed();

}
