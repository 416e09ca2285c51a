/*
 * Receives the contact delivered by the asynchronous contact lookups.
 */
package unique.packagename.contacts;

import com.jalvatra.contacts.Contact;

public interface IContactLoaderCallback {
	void onContactLoaded(Contact contact);
}
