/*
 * Declares the configuration contract the SIP and media code reads: account and server addresses,
 * NAT traversal (STUN, TURN, ICE), tunnel endpoints, audio and video parameters, notification and
 * download preferences, and a few setters for state the app writes back. Many getters return plain
 * int codes whose values come from the nested constant classes at the bottom, such as Transport,
 * StunMode, VideoCamera and SecurityTransport. AbstractSipMediaManager.onReady, for example, reads
 * the camera, size, frame rate and bit rate from here and hands them to the video handler.
 */
package com.jalvatra.settings;

import com.jalvatra.sip.SipUri;

import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.util.imageloader.AppImageLoader;

public interface Settings {

	/**
	 * @return TRUE if the SIP manger should be started on application start,
	 *         FALSE otherwise
	 */
	public boolean autoStartSipManager();
	
	/**
	 * @return User DID
	 */
	public String getUserDid();

	/**
	 * @return Username portion of SIP URI
	 */
	public String getUserName();

	/**
	 * @return configured SIP server or NULL if none
	 */
	public String getSipServer();
	
	/**
	 * @return configured provisioning url or NULL if none
	 */
	public String getProvisioningUrl();
	
	/**
	 * @return Display name to use in SIP messages
	 */
	public String getDisplayName();

	/**
	 * @return Authentication user name
	 */
	public String getAuthUserName();

	/**
	 * @return configured outbound proxy or NULL if none
	 */
	public String getOutboundProxy();

	/**
	 * @return configured SIP server port
	 */
	public int getSipPort();

	/**
	 * Returns a VideoCamera code; AbstractSipMediaManager.onReady only tests it against FRONT, so
	 * DEFAULT and MAIN both pass false to setDefaultCamera there.
	 */
	public int getVideoCamera();
	
	public int getVideoBPS();

	/**
	 * @return SIP account password
	 */
	public String getPassword();

	/**
	 * @return ICE is enabled flag
	 */
	public boolean isIceEnabled();

	/**
	 * Frame rate passed to the video handler's setVideoSettings together with getVideoSize and
	 * getVideoBPS.
	 */
	public int getVideoFPS();

	/**
	 * onReady reads width and height from the result without a null check, so implementations must
	 * return an instance here.
	 */
	public VideoSize getVideoSize();

	/**
	 * @return stun servers address
	 */
	public String getStunServer();

	public String getTurnServer();

	public String getTurnUsername();

	public String getTurnPassword();

	/**
	 * @return turn realm
	 */
	public String getTurnRealm();

	public boolean isTurnEnabled();

	// push notification
	public Boolean isPushNotificationEnabled();

	public void setRegistrationNumber(String number);

	public void setRegisterIconShow(boolean ifRegisterIconShow);

	public String getRegistrationNumber();

	public boolean getRegisterIconShow();

	/**
	 * Returns one of the SecurityTransport codes 0..2.
	 */
	public int getSecurityTransport();

	/**
	 * Returns a MessageType code.
	 */
	public int getMessageType();

	public AutoDownloadPreference.Type hasDownloadImageAutomatically();

	public AutoDownloadPreference.Type hasDownloadVideoAutomatically();

	public AutoDownloadPreference.Type hasDownloadAudioAutomatically();

	public AutoDownloadPreference.Type hasDownloadFileAutomatically();

	public boolean enableConversationTones();

	/**
	 * Returns a Transport code; Transport.getText turns it into a label, and Transport.getMode
	 * maps a label back to the code as a string.
	 */
	public int getTransport();

	public Boolean isPopUpNotificationEnabled();

	public void setTypePhoto(AppImageLoader.TypePhoto type);

	public AppImageLoader.TypePhoto getTypePhoto();

	/**
	 * Returns a StunMode code: 0 disabled, 1 discover, 2 server set by the user.
	 */
	public int getStunMode();

	public String getCoutryCode();

	public String getCoutryIso();

	public void setSipServer(String sipServer);

	public boolean isTurnForced();

	public String getWebApiUrl();

	public String getLogSenderEmail();
	
	public String getVoiceMailNumber();
	
	public void saveLogSenderEmail(String text);
	
	public String getTunnelLocalIp();
	
	public String getTunnelRemoteIp();
	
	public boolean isForceCallServerEnabled();
	
	public boolean isForcingRegServerEnabled();

	public int getTunnelRemotePort();

	public int getTunnelLocalPort();

	public boolean getAllowContactRewrite();
	
	public boolean isLowDataUsageEnabled();

	public boolean useNativeCallLog();

	public int getNativeCallMode();

	public String getRegionIso();
	
	public boolean isSaveIncomingMediaEnabled();
	
	public boolean wasVoceimilMailChecked();
	
	public int getDtmfMode();
	
	public Boolean getWasSmsSent();
	
	public boolean isDialpadButtonsToneEnabled();
	
	public boolean isButtonsVibrationEnabled();
	
	public int getAudioBPS();
	
	public void setWasSmsSent(Boolean wasSent);

	public boolean isSipPresencePublishEnabled();

	public boolean isCallThruEnabled();

	public void setCallThruEnabled(boolean isCallthruEnabled);

	public void setVoceimilmailChecked(boolean wasChecked);

	public int getEchoCancellationTail();

	public int getCallMode();

	public boolean isPreviewHorizontalFixEnabled();

	public boolean isVideoTabletFixEnabled();

	public void setVoicemailEnabled(boolean isVoiceMailEnabled);

	public boolean getVoicemailEnabled();

	public void setVoicemailSendEmail(String voicemailSendEmail);

	public String getVoicemailSendEmail();

	public boolean isVippieRingtoneOn();

	public boolean isVippieSmsRingtoneOn();

	public boolean isFirstAvatarCheck();

	public boolean isReadReceiptsEnabled();

    public boolean wasIntroShowed();

	public boolean isVideoEnabled();

	public void setReferred();

	public boolean hasReferred();

	public int getSettingsVersion();

	public SipUri getRegisterUri();

	/**
	 * Transport codes returned by getTransport.
	 */
	public static class Transport
	{
		public static final int UDP = 0;
		public static final int TCP = 1;
		public static final int TLS = 2;
		/**
		 * Codes outside 0..2 give "Unknown" rather than throwing.
		 */
		public static String getText(int transportMode){
			// Example: getText(1) gives "TCP".
			switch (transportMode) {
				case UDP: return "UDP";
				case TCP: return "TCP";
				case TLS: return "TLS";
			
				default: return "Unknown";
			}
		}
		public static String getMode(String transportMode){
			// Inverse of getText, but it returns the code as a decimal string: "TLS" gives "2",
			// "TCP" gives "1", and anything else, including "UDP", lower-case "tls" or null, falls
			// through to "0". Calling equals on the literal keeps a null argument from throwing.
			return "TLS".equals(transportMode)?"2":"TCP".equals(transportMode)?"1":"0";
		}
	}

	public static class StunMode {

		// stun server is disabled
		public final static int DISABLED = 0;
		// stun server will bee discovered
		public final static int DISCOVER_STUN = 1;
		// stun server is set by user
		public final static int STUN_SERVER = 2;

	}
	
	/**
	 * Media stream protection codes; the first three share their values with SecurityTransport,
	 * and ZRTP (3) exists only here.
	 */
	public static class TransportStream
	{
		public static final int NONE = 0;
		public static final int SRTP_OPT = 1;
		public static final int SRTP_REQUIRED = 2;
		public static final int ZRTP = 3;
		/**
		 * The same mapping for stream modes 0..3. Any other code gives "Unknown".
		 */
		public static String getText(int streamMode){
			switch (streamMode) {
				case NONE: return "NONE";
				case SRTP_OPT: return "SRTP_OPTIONAL";
				case SRTP_REQUIRED: return "SRTP_REQUIRED";
				case ZRTP: return "ZRTP";
			
				default: return "Unknown";
			}
		}
	}

	/**
	 * Declared without static, but member classes of an interface are implicitly public static, as
	 * are VideoCallMode, NativeCallMode and VideoSize below.
	 */
	class MessageType {
		public static final int TEXT_PLAYIN = 0;
		public static final int MESSAGE_CPIM = 1;
	}

	public class VideoCallMode {
		public static final int ASK=0;
		public static final int AUDIO=1;
		public static final int VIDEO=2;
	}

	public class NativeCallMode {
		public static final int ASK=0;
		public static final int IGNORE=1;
	}

	public static class VideoCamera
	{		
		public static final int DEFAULT=0;
		public static final int MAIN=1;
		public static final int FRONT=2;
	}

	/**
	 * Plain mutable pair with no validation; because it is implicitly static, callers build it as
	 * new Settings.VideoSize(w, h) without an enclosing instance.
	 */
	public class VideoSize {
		public int width;
		public int height;

		public VideoSize(int w, int h) {
			width = w;
			height = h;
		}
	}

	public static class SecurityTransport
	{		
		public static final int NONE=0;
		public static final int SRTP_OPTIONAL=1;
		public static final int SRTP_REQUIRED=2;
	}

}
