package com.jalvatra.sip;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.jalvatra.contacts.ContactsRepository;

import unique.packagename.features.presence.Privacy;
import unique.packagename.features.presence.WebPresenceManager;
import unique.packagename.sip.PresenceInfo;

/**
 * Implementations receive both contact-list changes and stack lifecycle events, so they must be
 * registered with both sources.
 */
public
interface
ISipPresenceManager
extends
ContactsRepository.ContactsChangeListener,
ISipManager.SipManagerListener
{
	// Open/close methods
	void open();
	void close();

	void refreshAllPresences();

	/**
	 * Get current presence information for contact
	 * @param contactUri 
	 * @param maxAge max time lag between last presence update event and current system time
	 * @return the presence information object for contact
	 */
	PresenceInfo getPresenceInfo(SipUri contactUri, long maxAge);

	/**
	 * Register for notification about presence change for contact by "Intent" 
	 * @param context
	 * @param uri
	 * @param age
	 * @param receiver
	 */
	void registerPresenceChangedReceiver(Context context, SipUri uri, long age, BroadcastReceiver receiver);

	/**
	 * Unregister for contact presence notifications
	 * @param context
	 * @param uri
	 * @param receiver
	 */
	void unRegisterPresenceChangedReceiver(Context context, SipUri uri, BroadcastReceiver receiver);

	/**
	 *  Adds listener to contact presence change events, DEPRECATED
	 * @param listener
	 */
	void addPresenceListener(ISipPresenceListener listener);
	
	/**
	 * Remove listener contact presence change events, DEPRECATED
	 * @param listener
	 */
	void removePresenceListener(ISipPresenceListener listener);

	/**
	 * Forces manager to publish user presence
	 */
	void publishMyPresence();
	
	/**
	 * Forces manager to publish user presence and set presence status to online or busy
	 * @param isOnline
	 * @param isBusy
	 */
	void publishMyPresence(boolean isOnline, boolean isBusy);
	
	// "Intent" key constants where information about presence changes is stored, internal use
	static final String ON_PRESENCE_CHANGED = "onPresenceChanged";
	/**
	 * Intent extra keys shared by senders and receivers. Renaming one breaks every party still
	 * using the old string.
	 */
	static final String ON_PRESENCE_CHANGED_STATUS_EXTRA = "onPresenceChangedStatusExtra";
	static final String ON_PRESENCE_CHANGED_TIMESTAMP_EXTRA = "onPresenceChangedTimestampExtra";

	/**
	 * Status codes start at 2 and are not ordered by meaning. Compare against these constants,
	 * never by range.
	 */
	static final int PRESENCE_STATUS_ONLINE = 2;
	static final int PRESENCE_STATUS_BUSY = 5;
	static final int PRESENCE_STATUS_OFFLINE = 3;
	static final int PRESENCE_STATUS_AWAY = 4;
	
	/**
	 * UNDEFINED is 0, so an unset int field reads as undefined.
	 */
	static final int PRESENCE_SUBSCRIBE_PERMISSION_UNDEFINED = 0;
	static final int PRESENCE_SUBSCRIBE_PERMISSION_PENDING = 1;
	static final int PRESENCE_SUBSCRIBE_PERMISSION_ALLOWED = 2;
	static final int PRESENCE_SUBSCRIBE_PERMISSION_DENIED = 3;
	
	
	/**
	 * Set listener which will be notified for operations with account privacy
	 * @param settingPrivacyListener
	 */
	void setSettingsPrivacyListener(WebPresenceManager.SettingsPrivacyListener settingPrivacyListener);
	
	/**
	 * Request account privacy from server
	 */
	void getSettingsPrivacy();
	
	/**
	 * Request to set account privacy on server
	 * @param privacy
	 */
	void sendSettingsPrivacy(Privacy privacy);
	
	/**
	 * Superseded by registerPresenceChangedReceiver, which delivers changes through Intents.
	 */
	@Deprecated
	public interface ISipPresenceListener
	{
		void onPresenceChanged(SipUri uri, int status, String statusExtra);
		void onAllPresencesChanged();
		void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int newPermission);
		void onPresenceHasAlc(SipUri uri, String andbodyString);
	}
	
	
}
