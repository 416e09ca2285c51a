package com.jalvatra.contacts;

import android.content.Intent;
import android.graphics.Bitmap;

import unique.packagename.util.IImageRepository;

/**
 * Interface for repository with Vippie contacts data.
 * 
 *
 */
@Deprecated
public interface ContactsRepository {

	/**
	 * Fields in an interface are implicitly public, static and final.
	 */
	public static final String INTENT_INSERT_NAME = "intent_insert_name";
	public static final String INTENT_INSERT_EMAIL = "intent_insert_email";
	public static final String INTENT_INSERT_PHONE = "intent_insert_phone";
	public static final String IM_PROTOCOL_JABBER = "im_protocol_jabber";
	public static final String INTENT_INSERT_IM_PROTOCOL = "intent_insert_im_protocol";
	public static final String INTENT_INSERT_IM_HANDLE = "intent_insert_im_handle";

	/**
	 * Open repository.
	 */
	void open();

	/**
	 * Cache contacts.
	 */
	void cache();

	/**
	 * Clear cached contacts.
	 */
	void clearCache();

	/**
	 * Check if contacts data are cached.
	 * 
	 * @return true if contacts data are cached
	 */
	boolean isCached();

	/**
	 * Get contacts photo.
	 * 
	 * @param contact
	 *            Contact
	 * @param callback
	 *            callback
	 * @return photo
	 */
	@Deprecated
	Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback);

	/**
	 * Get contacts photo.
	 * 
	 * @param contact
	 *            Phone
	 * @param callback
	 *            callback
	 * @return photo
	 */
	@Deprecated
	Bitmap getContactPhoto(Phone contact, IImageRepository.IImageRepositoryCallback<Phone> callback);

	/**
	 * Fetch all contacts data from repository.
	 * 
	 * @return contacts
	 */
	Contact[] fetch();

	/**
	 * Fetch single contact data.
	 * 
	 * @param contactId
	 *            contact id
	 * @param fetchPhones
	 *            if TRUE will fetch all data for contact wrapper.
	 * @return contact
	 */
	Contact fetch(long contactId, boolean fetchPhones);

	/**
	 * Delete contact from repository.
	 * 
	 * @param contact
	 *            contact to delete
	 * @return true if contact will be deleted, otherwise false
	 */
	boolean delete(Contact contact);

	/**
	 * Save contact.
	 * 
	 * @param contact
	 *            contact to save
	 */
	void saveContact(Contact contact);

	/**
	 * Request to open default application for viewing/picking people/contacts.
	 * 
	 * @return intent
	 */
	Intent requestPick();

	/**
	 * Request to open default application for viewing the requested contact.
	 * 
	 * @param contact
	 *            contact to view
	 * @return intent
	 */
	Intent requestView(Contact contact);

	/**
	 * Request to open default application for editing the requested contact.
	 * 
	 * @param contact
	 *            contact to edit
	 * @return intent
	 */
	Intent requestEdit(Contact contact);

	/**
	 * Request to open an activity suitable for inserting a new contact.
	 * 
	 * @return intent
	 */
	Intent requestAddNew();

	/**
	 * Get last added contact.
	 * 
	 * @return contact
	 */
	Contact getLastAddedContact();

	/**
	 * Close the repository. A closed repository should not be used anymore.
	 */
	void close();

	/**
	 * Get identifier from application for insert to intent.
	 * 
	 * @param key
	 *            key to elements to build identifier
	 * @return identifier
	 */
	String getIntentInsertIdentifier(String key);

	/**
	 * Register listener to notifications data set changes.
	 * 
	 * @param listener
	 *            the listener
	 */
	void registerListener(ContactsChangeListener listener);

	/**
	 * Unregister listener from notifications data set changes.
	 * 
	 * @param listener
	 *            the registered listener
	 */
	void unregisterListener(ContactsChangeListener listener);

	/**
	 * Maps a column name to an int value.
	 */
	int getCommonDataKindsValues(String columnName);

	/**
	 * Callback set handled through registerListener and unregisterListener.
	 */
	public interface ContactsChangeListener {

		/**
		 * Called when the repository's contacts data set changes.
		 */
		void onContacsChanged();
	}
}
