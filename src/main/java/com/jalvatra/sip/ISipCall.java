package com.jalvatra.sip;

import android.os.Parcelable;

import com.jalvatra.contacts.Contact;

/**
 * Being Parcelable, calls can travel in Intents and Bundles. Implementations need a CREATOR to be
 * unmarshalled.
 */
public interface ISipCall extends Parcelable
{
	/** Call states */
	public static final class State
	{
		/** Call state : before INVITE is sent or received. */
		public static final int IDLE = 0;

		/** Call state : after INVITE is sent. */
		public static final int CALLING = 1;

		/** Call state : after INVITE is received. */
		public static final int INCOMING = 2;

		/**
		 * Call state : 100/180 provisional response is received or 183 provisional response is sent.
		 */
		public static final int EARLY = 3;

		/**
		 * Call state : after 2xx is sent/received.
		 */
		public static final int CONNECTING = 4;

		/** Call state : after ACK is sent/received. */
		public static final int CONFIRMED = 5;

		/** Call state : call is terminated. */
		public static final int DISCONNECTED = 6;

		/** Call state : call is TRANSFERING */
		public static final int TRANSFERING = 7;
	}
	
	/**
	 * Exception for the SIP call
	 */
	public static class SipCallException extends Exception
	{
		/**
		 * Exceptions are Serializable. Changing this value stops previously serialized instances
		 * from deserializing.
		 */
		private static final long serialVersionUID = -4147432921836421743L;

		/**
		 * @param cause
		 *            the cause of the exception
		 */
		public SipCallException(Throwable cause)
		{
			// Wraps a lower-level failure; getCause returns it.
			super(cause);
		}

		/**
		 * @param detailMessage
		 *            the message describing the exception
		 */
		public SipCallException(String detailMessage)
		{
			super(detailMessage);
		}
	}

	/*
	 * Call type
	 */
	public static class Type
	{
		/**
		 * Type numbering is separate from State. INCOMING is 0 here but 2 in State, so the two
		 * must not be compared or mixed.
		 */
		public static final int INCOMING = 0;
		public static final int OUTGOING = 1;
		public static final int PUSH = 2;
	}

	/**
	 * @return This call's unique id
	 */
	int getId();

	/**
	 * @return 0 for an incoming call, otherwise the kind of outgoing call
	 */
	int getType();
	
	/**
	 * Get call state
	 * 
	 * @return The Call State
	 */
	int getState();
	
	/**
	 * Checks if the call is incoming
	 * See {@link #getState()}
	 **/
	boolean isIncoming();
	
	/**
	 * Checks if the call is in dialing (preparing) state
	 * See {@link #getState()}
	 **/
	boolean isDialing();
	
	/**
	 * Checks if the call is ringing
	 * See {@link #getState()}
	 **/
	boolean isRinging();

	/**
	 * Checks if the call is ended
	 * See {@link #getState()}
	 **/
	boolean isEnded();

	/**
	 * Checks if the call is confirmed
	 * See {@link #getState()}
	 **/
	boolean isConfirmed();
	
	boolean hasBeenConfimed();
	
	int getCallDuration();
	
	Contact getContact();
	
	SipFormattedUri getUri();

	/**
	 * Set sent bytes for this call
	 */
	public void setSentBytes(long sentByes);

	/**
	 * Set received bytes for this call
	 */
	public void setReceivedBytes(long receivedByes);

	/**
	 * Set state
	 * 
	 * @param state
	 *            The Call State
	 */
	void setState(int state);

	/**
	 * @return true if local hold enabled
	 */
	boolean isLocalHeld();

	/**
	 * Get the time when the call was confirmed.
	 */
	public long getConfirmTime();

	/**
	 * Get sent bytes for this call
	 */
	public long getSentBytes();

	/**
	 * Get received bytes for this call
	 */
	public long getReceivedBytes();

	public int getLastError();

	void setLastStatus(int lastStatus);

	/**
	 * Check if call type is Incoming Call
	 **/
	boolean isIncomingCall();

	/**
	 * Check if call type is Outgoing Call
     */
	boolean isOutgoingCall();

	/**
	 * Check if Video Remote Enable
	 */
	boolean isVideoRemoteEnable();

	/**
	 * Set Video Remote Enable
	 */
	void setVideoRemoteEnable(boolean videoRemoteEnable);

	/**
	 * Check if Video Local Enable
	 */
	boolean isVideoLocalEnable();

	/**
	 * Set Video Local Enable
	 */
	void setVideoLocalEnable(boolean videoLocalEnable);

	/**
	 * Check if Video Requested
	 */
	boolean isVideoRequested();
}
