/*
 * Callbacks for handling an address as unresolved, XMPP or SIP.
 */
package unique.packagename.messages;

public interface IAddressHandler {

	void handleUnresolvedAddress(String address);

	void handleAsXmppAddress(String address);

	void handleAsSipAddress(String address);

}
