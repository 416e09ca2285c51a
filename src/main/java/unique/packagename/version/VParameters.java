/*
 * Holds fixed build settings for the app: server and web page addresses, credential placeholders,
 * feature on/off switches, feedback prompt counters, default connection preferences and the WebRTC
 * ICE server list. Every member is public, static and final, so callers read the values directly
 * and cannot reassign them. ICE_SERVER_LIST is the one value built at run time: the static block
 * fills it once, when the class is first loaded.
 */
package unique.packagename.version;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

public class VParameters {

   /**
    * Product properties
    */
   public static final String VIPPIE_WEB_SERVER = "https://newapi.provider.example/";
   /**
    * Kept as a single string holding the user and the password joined by a colon.
    */
   public static final String VIPPIE_AUTHORISATION = "YOUR_API_USER:YOUR_API_PASSWORD";
   public static final String PREFIX_ONNET = "";
   public static final String PREFIX_OFFNET = "int";
   public static final boolean LOGIN_ONLY = false;
   public static final String PROVISIONING_PROVIDER = "";
   public static final String PROVISIONING_SERVER = "";
   public static final String QR_LOGIN_SERVER = "";

   public static final boolean IS_CUSTOM_TOPUP_LOGIN = false;
   public static final boolean INTRO_ENABLED = false;
   public static final boolean WEB_INTRO = false;
   public static final boolean TELL_FRIENDS_ENABLED = true;
   public static final boolean CHECK_NUMBER_FOR_VIPPIE = true;
   public static final boolean ADMOB_ENABLED = false;
   public static final boolean BONUS_ENABLED = false;
   public static final boolean GROUP_CHAT_ENABLED = false;
   public static final boolean TRANSFER_ENABLED = false;

   public static final boolean DIDS_ENABLED = true;
   public static final boolean CALL_THROUGH_ENABLE = false;
   public static final boolean FAVORITES_ENABLED = true;
   public static final boolean GOOGLE_IAP_ENABLED = true;
   public static final boolean PLANS_ENABLED = true;
   public static final boolean WEB_PAYMENTS_ENABLED = true;

   public static final int REGISTRATION_TYPE = 1;
   /**
    * The text has no regex metacharacters, so if used as a pattern it matches itself literally.
    */
   public static final String SMS_ACTIVATION_CODE_REGEX = "Your Brand code is:";
   public static final String SMS_ACTIVATION_CODE_SENDER = "Brand";
   /**
    * RATES_ANS_OFFERS properties
    */
   public static final String RATES_AND_OFFERS_URL = "https://mobile.provider.example/Home/Index";
   public static final String RATES_ANS_OFFERS_CREDIT_URL = "https://mobile.provider.example/Credit";
   public static final String RATES_ANS_OFFERS_EXIT_URL = "https://mobile.provider.example/Cart/#exit";
   /**
    * RECHARGE properties
    */
   public static final String RECHARGE_URL = "https://mobile.provider.example/SimpleTopUp?lng=en";
   public static final String ONLINE_SHOP_URL = "https://shop.provider.example/osand/";

   public static final String PUSH_C2DM_GOOGLE_ACCOUNT = "YOUR_GCM_SENDER_ID";

   public static final boolean SHOW_FEEDBACK_MSG = true;
   public static final int SHOW_FEEDBACK_MSG_ON_LAUNCH_NR = 5;
   public static final int SHOW_FEEDBACK_MSG_ON_DAY = 2;

   public static final int DEFAULT_PREFERENCE_OFFLINE = 1;
   public static final int DEFAULT_PREFERENCE_WIFI = 0;
   public static final int DEFAULT_PREFERENCE_GSM = 1;

   public static final String FACEBOOK_LINK_TO_APP = "https://provider.example/";
   public static final String FACEBOOK_LINK_TO_ICON = "";
   public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

   public static final boolean GOOGLE_ANALYTICS_ENABLED = true;

   /**
    * Only the reference is final; the list stays mutable, and its entries come from the static
    * block below.
    */
   public static final List<PeerConnection.IceServer> ICE_SERVER_LIST = new ArrayList<PeerConnection.IceServer>();
   
   public static final String CALL_THROUGH_ACCESS_NUMS_URL = "http://account.carrier.example/access_ani.xml";
   /**
    * Held as a String, so any code that needs a numeric port must parse it.
    */
   public static final String TURN_PORT = "3478";
   
   static {
      // Entries are added in this order, a UDP STUN server first and then a TCP TURN server, with
      // one shared username.
      ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:203.0.113.10?transport=udp", "YOUR_ICE_USERNAME", "YOUR_STUN_PASSWORD"));
      ICE_SERVER_LIST.add(new PeerConnection.IceServer("turn:203.0.113.10?transport=tcp", "YOUR_ICE_USERNAME", "YOUR_TURN_PASSWORD"));
   }
   
   public static final int[] INVITE_FRIENDS_OPTIONS = {0,1};
}
