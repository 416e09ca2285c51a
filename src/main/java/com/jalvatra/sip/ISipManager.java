package com.jalvatra.sip;

import unique.packagename.features.avatar.AvatarManager;

public interface
ISipManager
{
	/**
	 * In AbstractSipManager this is the status of the most recent result, and 0 after register()
	 * until the next result arrives.
	 */
	int getLastRegistrationStatus();

	// listener
	public interface SipManagerListener {

		/**
		 * Called when the stack is opened.
		 */
		void onOpen(ISipManager sipManager);

		/**
		 * Called when the stack is ready.
		 */
		void onReady(ISipManager sipManager);

		void onAccounts(ISipManager sipManger);

		/**
		 * Called when the stack is closed.
		 */
		void onClose(ISipManager sipManager);
	
		/**
		 * Fired when registration starts.
		 */		
		void onRegistrationStarted(ISipManager sipManager);
		
		/**
		 * Called when registration status changes.
		 * 
		 * @param status Status code
		 */	
		void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String regstateInfo);
	}

	/**
	 * AbstractSipManager ignores null and keeps at most one entry per listener.
	 */
	void registerListener(SipManagerListener listener);

	void unregisterListener(SipManagerListener listener);

	/*
	 *  - parameter: boolean that indicates if open is called during a push
	 *    notification.
	 */
	void open(boolean isTriggeredFromPushNotification) throws SipManagerException;

	void close();

	boolean isRegistered();

	boolean isRegistering();

	void register() throws SipManagerException;

	void unregister() throws SipManagerException;

	/**
	 * In AbstractSipManager this also runs automatically after a 408 registration result.
	 */
	void networkChanged() throws SipManagerException;

	ISipMessagesManager getMassagesManager();

	ISipMediaManager getMediaManager();

	ISipPresenceManager getPresenceManager();

	AvatarManager getAvatarsManager();
	
	boolean isMissedCallPushDisplayed();
	
	void setMissedCallPushDisplayed(boolean missedCallPushDisplayed);

	public boolean isStartedFromPushNotification();

    void createOrModifyAccount();

	void reloadNatTraversal();

	/**
	 * Exception for the SIP manager
	 */
	static class SipManagerException extends Exception
	{

		/**
		 * Fixed so serialized instances stay compatible while the class shape allows.
		 */
		private static final long	serialVersionUID	= -5610572944414684207L;

		public SipManagerException(String msg)
		{
			super(msg);
		}

		public SipManagerException(Throwable t)
		{
			super(t);
		}

		public SipManagerException(String msg, Throwable t)
		{
			super(msg, t);
		}

	}
}
