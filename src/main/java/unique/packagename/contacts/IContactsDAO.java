package unique.packagename.contacts;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.events.data.EventData;

/**
 * Contact lookups. Most come in pairs: a blocking form that returns the Contact, and an
 * asynchronous form that hands it to an IContactLoaderCallback.
 */
public interface IContactsDAO {

	/**
	 * Fetches a contact by its id.
	 */
	Contact fetchByContactId(Long contactId);

	/**
	 * Fetches a contact by its id asynchronously.
	 */
	void fetchByContactId(Long contactId,
			IContactLoaderCallback callback);

	/**
	 * Fetches the contact related to the given event.
	 */
	@Nullable
	Contact fetchByEvent(EventData event, boolean fullRequest);

	/**
	 * Fetches the contact related to the given event asynchronously.
	 */
	@Nullable
	void fetchByEvent(EventData event, boolean fullRequest,
			IContactLoaderCallback callback);

	/**
	 * Finds a contact by its login or phone number.
	 */
	Contact fetchByLoginOrPhoneNumber(String loginOrPhoneNumber,
			String defaultLookupAddition, boolean fullRequest);

	/**
	 * Finds a contact by its login or phone number asynchronously.
	 */
	void fetchByLoginOrPhoneNumber(String loginOrPhoneNumber,
			boolean fullRequest, IContactLoaderCallback callback);

	/**
	 * Finds a contact by its lookup key.
	 */
	Contact fetchByLookupKey(String lookupKey);

	/**
	 * Finds a contact by its lookup key asynchronously.
	 */
	void fetchByLookupKey(String lookupKey, IContactLoaderCallback callback);

	/**
	 * Finds a contact by phone number; fullRequest loads the full contact instead of a partial one.
	 */
	Contact fetchByPhoneNumber(String phoneNumber,
			boolean fullRequest);

	/**
	 * Finds a contact by phone number asynchronously; fullRequest loads the full contact instead of a partial one.
	 */
	void fetchByPhoneNumber(String phoneNumber, boolean fullRequest,
			IContactLoaderCallback callback);

	/**
	 * Finds the contact matching the given SipUri.
	 */
	Contact fetchBySipUri(SipFormattedUri uri);

	/**
	 * Extracts a contact ID from the URI, if it contains one.
	 */
	Pair<Long, String> fetchContactIdFromUri(Uri uri);

	/**
	 * Two separate callbacks, one receiving a number and one a contact id. Neither returns a
	 * value.
	 */
	interface IExternalIntentInfoCallback {
		void getNumber(String number);
		void getContactId(long contactId);
	}

	/**
	 * isFavorite true marks the contact with this id as a favorite; false unmarks it.
	 */
	void setContactFavorite(Context context, long contactId, boolean isFavorite);
}
