/*
 * Holds string constants for broadcast actions and for the extra keys carried with them.
 * SipService itself sends INTENT_SERVICE_INITED after a fresh init and
 * INTENT_SERVICE_ALREADY_INITED when the stack was already up. Both are limited to the app's own
 * package through setPackage. A sender and its receiver must use the same constant, since the
 * strings are matched exactly.
 */
package unique.packagename.service;

//Intent actions and extras used to communicate with SipService
public class SipServiceCallbacks {

	public static final String INTENT_REGSTATE_CHANGED = "com.norvilia.yungo.REGSTATE_CHANGED";
	public static final String INTENT_CALLSTATE_CHANGED = "com.norvilia.yungo.CALLSTATE_CHANGED";
	public static final String INTENT_REMOTE_VIDEO_OFFER = "com.norvilia.yungo.INTENT_REMOTE_VIDEO_OFFER";
	public static final String INTENT_AUDIO_MEDIA_STATE_CHANGED = "com.norvilia.yungo.MEDIASTATE_CHANGED";
	public static final String INTENT_VIDEO_MEDIA_STATE_CHANGED = "com.norvilia.yungo.VIDEOMODE_CHANGED";
	public static final String INTENT_SIP_INFO_MSG = "com.norvilia.yungo.SIP_INFO_MSG";
	public static final String INTENT_SIP_ACCOUNTS_MSG = "com.norvilia.yungo.SIP_ACOUNTS_MSG";
	public static final String INTENT_SIP_PRESENCE = "com.norvilia.yungo.SIP_PRESENCE";
	public static final String INTENT_SIP_PRESENCE_NOTIFY = "com.norvilia.yungo.SIP_PRESENCE_NOTIFY";
	public static final String INTENT_MWI = "com.norvilia.yungo.MWI";
	/**
	 * A listener can use these two to tell the cases apart. After INITED the account has just been
	 * created; after ALREADY_INITED it was created only if it was missing.
	 */
	public static final String INTENT_SERVICE_INITED = "com.norvilia.yungo.SERVICE_INITED";
	public static final String INTENT_SERVICE_ALREADY_INITED = "com.norvilia.yungo.SERVICE_ALREADY_INITED";
	public static final String INTENT_SIP_PRESENCE_SUBSCRIPTION_REQUEST = "com.norvilia.yungo.SIP_PRESENCE_SUBSCRIPTION_REQUEST";

	/**
	 * Extra keys are plain names equal to their constant names, unlike the prefixed action
	 * strings, so they only need to be unique within one intent.
	 */
	public static final String EXTRA_URI = "EXTRA_URI";
	public static final String EXTRA_CONTENT_TYPE = "EXTRA_CONTENT_TYPE";
	public static final String EXTRA_MESSAGE_BODY = "EXTRA_MESSAGE_BODY";
	public static final String EXTRA_URI_STRING = "EXTRA_URI_STRING";

	public static final String EXTRA_REGSTATE_INFO = "EXTRA_REGSTATE_INFO";
	public static final String EXTRA_REGSTATE = "EXTRA_REGSTATE";

	public static final String EXTRA_CALLSTATE = "EXTRA_CALLSTATE";
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String EXTRA_IS_VIDEO_CALL_REQUESTED = "EXTRA_IS_VIDEO_CALL_REQUESTED";

	public static final String EXTRA_STATUS = "EXTRA_STATUS";

	public static final String EXTRA_STATUS_INFO = "EXTRA_STATUS_INFO";
	public static final String EXTRA_AUDIO_MEDIA_STATE = "EXTRA_AUDIO_MEDIA_STATE";

	public static final String EXTRA_SIP_INFO_BODY = "EXTRA_SIP_INFO_BODY";
	public static final String EXTRA_CONTENT = "EXTRA_CONTENT";

}
