/*
 * Stand-in for com.jalvatra.pjsipwrapper.PJSIPWrapper, the JNI binding of the PJSIP stack used by
 * the older classes (native library, not served). It keeps the stack, account and call state in
 * memory and answers through PJSIPListener the way a SIP exchange would, on its own callback thread
 * as the native stack does. No network traffic: registration succeeds when the account has a user,
 * a server and a password, and the far end is played by the farEnd* methods. The same library
 * served the native methods of com.jalvatra.calling.SipRTCClient (isCallAllowed,
 * onLocalAnswerReady, onIncomingUiConnected), which call the members of the same names here.
 */
package com.jalvatra.pjsipwrapper;

import android.content.Context;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PJSIPWrapper {

    /** Callbacks of the native stack. */
    public interface PJSIPListener {
        void onRregState(int accountId, int regstate, String statusText);

        void onIncomingCall(int callId, String fullUri, boolean isVideoRequested);

        void onCallState(int callId, int callstate, int status, String statusText);

        void onPager(String fullUri, String mimeType, String body, String callIdString);

        void onPagerStatus(String to, String confirmationId, int statusCode);

        void onCallAudioMediaState(int callId, int mediaState);

        void onCallVideoMediaState(int callId, int videoMode);

        void onCallRemoteVideoOfferCallback(int callId);

        void onMWI(int accId, String bodyText);

        void onPresence(String fullUri, int status, String statusText);

        void onPresenceSubscriptionRequest(String uri);

        void onRlmiNotifyCallback(String contentTypeText, String content);

        void onInfoCallback(String uri, String body);

        void onAccountSet();
    }

    // call states as ISipCall.State numbers them
    private static final int CALLING = 1;
    private static final int INCOMING = 2;
    private static final int EARLY = 3;
    private static final int CONNECTING = 4;
    private static final int CONFIRMED = 5;
    private static final int DISCONNECTED = 6;
    private static final int TRANSFERING = 7;
    // media states: active, on hold
    private static final int MEDIA_ACTIVE = 1;
    private static final int MEDIA_LOCAL_HOLD = 2;

    private static final int ERROR = -1;

    private static final class Account {
        String from;
        String regUri;
        String authUser;
        String password;
        boolean registered;
    }

    private static final class Call {
        int accountId;
        String uri;
        boolean video;
        boolean incoming;
        boolean hold;
        int state;
    }

    private interface Callback {
        void deliver(PJSIPListener listener);
    }

    private static final ExecutorService sCallbacks = Executors.newSingleThreadExecutor();
    private static volatile PJSIPListener sListener;

    private static boolean sCreated;
    private static boolean sStarted;
    private static Context sContext;
    private static final Set<String> sRlmiLists = new HashSet<String>();
    private static final Map<Integer, Account> sAccounts = new LinkedHashMap<Integer, Account>();
    private static final Map<Integer, Call> sCalls = new LinkedHashMap<Integer, Call>();
    private static int sNextAccountId;
    private static int sNextCallId;

    public static void setListener(PJSIPListener listener) {
        sListener = listener;
    }

    public static synchronized int create() {
        sCreated = true;
        return 0;
    }

    public static synchronized int init(Context context, int transport, String srvRecordsDomain,
            boolean presencePublish, boolean isPush, boolean enableVideo) {
        if (!sCreated) {
            return ERROR;
        }
        sContext = context;
        return 0;
    }

    public static synchronized int main() {
        if (!sCreated || sContext == null) {
            return ERROR;
        }
        sStarted = true;
        return 0;
    }

    public static synchronized int release() {
        for (Integer callId : sCalls.keySet()) {
            callState(callId, DISCONNECTED, 503, "Stack released");
        }
        sCalls.clear();
        sAccounts.clear();
        sRlmiLists.clear();
        sStarted = false;
        sCreated = false;
        return 0;
    }

    /**
     * The proxy is ignored in this stub. In PJSIP an outbound proxy sets the route that REGISTER
     * and INVITE requests take, so here it changes nothing.
     */
    public static synchronized void setOutboundProxy(String proxy) {
    }

    /**
     * STUN is ignored here, and so are the ICE and TURN settings below. PJSIP uses STUN to learn
     * the public address it puts in SDP and Contact, but this stub never builds either one.
     */
    public static synchronized void setStunServer(String stunServer) {
    }

    public static synchronized void setIceEnabled(boolean enabled) {
    }

    public static synchronized void setTurnServer(boolean enabled, String server, String realm, String user,
            String password) {
    }

    /**
     * Ignored: no TLS or SRTP is set up, and the ZRTP file is never read.
     */
    public static synchronized void setTransportSecurity(int transportStream, int secureSignal, String zrtpFile) {
    }

    public static synchronized void setUserAgent(String userAgent) {
    }

    /**
     * Codec priorities are ignored. This stub carries no SDP, so there is no codec negotiation for
     * them to steer.
     */
    public static synchronized void setCodecPriority(String codec, int priority, int rate) {
    }

    /**
     * Returns the id of the account, the given one when it exists (modified), a new one otherwise.
     * The account registers right away (onRregState follows).
     */
    public static synchronized int createOrModifyAccount(String from, String regUri, String realm, String authUser,
            String password, String proxy, boolean publishEnabled, boolean allowContactRewrite, boolean isPush,
            String sipInstance, int currentAccountId) {
        if (!sStarted) {
            return ERROR;
        }
        Account account = sAccounts.get(currentAccountId);
        int id = currentAccountId;
        if (account == null) {
            account = new Account();
            id = sNextAccountId++;
            sAccounts.put(id, account);
        }
        account.from = from;
        account.regUri = regUri;
        account.authUser = authUser;
        account.password = password;
        account.registered = false;
        post(l -> l.onAccountSet());
        // as PJSIP does on account add or modify, the account sends its REGISTER at once
        registerAccount(id);
        return id;
    }

    public static synchronized int removeAccount(int accountId) {
        return sAccounts.remove(accountId) != null ? 0 : ERROR;
    }

    public static synchronized int[] getAccounts() {
        int[] ids = new int[sAccounts.size()];
        int i = 0;
        for (Integer id : sAccounts.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    /** REGISTER: 200 with a user, a server and a password; 401 without credentials, 404 without a server. */
    public static synchronized int registerAccount(int accountId) {
        Account account = sAccounts.get(accountId);
        if (account == null) {
            return ERROR;
        }
        int status;
        String text;
        if (hostOf(account.regUri).isEmpty()) {
            status = 404;
            text = "Not Found";
        } else if (isEmpty(userOf(account.regUri)) || isEmpty(account.password)) {
            status = 401;
            text = "Unauthorized";
        } else {
            status = 200;
            text = "OK";
        }
        account.registered = status == 200;
        regState(accountId, status, text);
        return 0;
    }

    public static synchronized int unregisterAccount(int accountId) {
        Account account = sAccounts.get(accountId);
        if (account == null) {
            return ERROR;
        }
        account.registered = false;
        regState(accountId, 0, "Unregistered");
        return 0;
    }

    /** Transport restart: a registered account registers again. */
    public static synchronized int networkChanged(int accountId) {
        Account account = sAccounts.get(accountId);
        if (account == null) {
            return ERROR;
        }
        return account.registered ? registerAccount(accountId) : 0;
    }

    /**
     * disableIce is ignored. The call goes through CALLING and then EARLY 180 at once, with no
     * network exchange.
     */
    public static synchronized int makeCall(int accountId, String uri, boolean video, boolean disableIce) {
        return newOutgoingCall(accountId, uri, video);
    }

    /**
     * The replaces argument is ignored, so no Replaces header takes over a parked call. This
     * places an ordinary outgoing call, the same as makeCall.
     */
    public static synchronized int makeCallToParking(int accountId, String uri, boolean video, String replaces) {
        return newOutgoingCall(accountId, uri, video);
    }

    private static int newOutgoingCall(int accountId, String uri, boolean video) {
        Account account = sAccounts.get(accountId);
        if (account == null || !account.registered || hostOf(uri).isEmpty()) {
            return ERROR;
        }
        Call call = new Call();
        call.accountId = accountId;
        call.uri = uri;
        call.video = video;
        int callId = sNextCallId++;
        sCalls.put(callId, call);
        setState(callId, call, CALLING, 0, "");
        setState(callId, call, EARLY, 180, "Ringing");
        return callId;
    }

    public static synchronized int hangupCall(int callId) {
        Call call = sCalls.remove(callId);
        if (call == null) {
            return ERROR;
        }
        // an incoming call not yet answered is declined, any other is ended
        if (call.incoming && call.state == INCOMING) {
            callState(callId, DISCONNECTED, 603, "Decline");
        } else {
            callState(callId, DISCONNECTED, 200, "Normal call clearing");
        }
        return 0;
    }

    /** 200 takes an incoming call; a final error code (>= 300) rejects it; 180/183 ring. */
    public static synchronized int answerCall(int callId, int code, boolean video) {
        Call call = sCalls.get(callId);
        if (call == null || !call.incoming || call.state >= CONNECTING) {
            return ERROR;
        }
        if (code >= 300) {
            sCalls.remove(callId);
            callState(callId, DISCONNECTED, code, "Rejected");
        } else if (code >= 200) {
            call.video = video;
            setState(callId, call, CONNECTING, code, "OK");
            setState(callId, call, CONFIRMED, code, "OK");
            mediaState(callId, MEDIA_ACTIVE);
        } else {
            setState(callId, call, EARLY, code, "Ringing");
        }
        return 0;
    }

    public static synchronized String getCallInfo(int callId) {
        Call call = sCalls.get(callId);
        if (call == null) {
            return "";
        }
        return String.format("Call %d: %s %s, state %d%s%s", callId, call.incoming ? "from" : "to", call.uri,
                call.state, call.video ? ", video" : "", call.hold ? ", on hold" : "");
    }

    /**
     * Checks the call state and the digit characters, then returns 0 without sending any tone;
     * duration is unused. PJSIP would send the digits on the call's media.
     */
    public static synchronized int dialDTMF(int callId, String digits, int duration) {
        Call call = sCalls.get(callId);
        if (call == null || call.state != CONFIRMED || digits == null || !digits.matches("[0-9*#A-Da-d]+")) {
            return ERROR;
        }
        return 0;
    }

    public static synchronized int setCallHold(int callId, boolean hold) {
        Call call = sCalls.get(callId);
        if (call == null || call.state != CONFIRMED) {
            return ERROR;
        }
        call.hold = hold;
        mediaState(callId, hold ? MEDIA_LOCAL_HOLD : MEDIA_ACTIVE);
        return 0;
    }

    public static synchronized int setCallReInvite(int callId) {
        Call call = sCalls.get(callId);
        if (call == null || call.state != CONFIRMED) {
            return ERROR;
        }
        call.hold = false;
        mediaState(callId, MEDIA_ACTIVE);
        return 0;
    }

    /**
     * No conference bridge exists here, so adding or removing a call affects no audio. PJSIP would
     * connect or disconnect the call's conference port.
     */
    public static synchronized void addToConference(int callId) {
    }

    public static synchronized void removeFromConference(int callId) {
    }

    /** Blind transfer (REFER): the far end takes the call to the new target and leaves this one. */
    public static synchronized int transferCall(int callId, String uri) {
        Call call = sCalls.get(callId);
        if (call == null || call.state != CONFIRMED || hostOf(uri).isEmpty()) {
            return ERROR;
        }
        setState(callId, call, TRANSFERING, 202, "Accepted");
        sCalls.remove(callId);
        callState(callId, DISCONNECTED, 200, "Call transferred");
        return 0;
    }

    /** Attended transfer: both calls are joined at the far ends and leave this stack. */
    public static synchronized int transferCalls(int callIdFrom, int callIdTo) {
        Call from = sCalls.get(callIdFrom);
        Call to = sCalls.get(callIdTo);
        if (from == null || to == null || from.state != CONFIRMED || to.state != CONFIRMED) {
            return ERROR;
        }
        sCalls.remove(callIdFrom);
        sCalls.remove(callIdTo);
        callState(callIdFrom, DISCONNECTED, 200, "Call transferred");
        callState(callIdTo, DISCONNECTED, 200, "Call transferred");
        return 0;
    }

    /**
     * Only the checks run: no INFO request goes out, and no callback follows.
     */
    public static synchronized int sendInfo(int accountId, String body, String uri, String from, String mimeType,
            String confirmationId) {
        Account account = sAccounts.get(accountId);
        return (account != null && account.registered && !hostOf(uri).isEmpty()) ? 0 : ERROR;
    }

    /** MESSAGE: accepted when registered; the far end's 200 arrives later through onPagerStatus. */
    public static synchronized int sendSMS(int accountId, String body, String uri, String from, String mimeType,
            String contentId, String confirmationId) {
        Account account = sAccounts.get(accountId);
        if (account == null || !account.registered || hostOf(uri).isEmpty()) {
            return ERROR;
        }
        post(l -> l.onPagerStatus(uri, confirmationId, 200));
        return 0;
    }

    /**
     * No PUBLISH is sent; status and statusText are ignored beyond the registration check.
     */
    public static synchronized int publishMyPresence(int accountId, int status, String statusText) {
        Account account = sAccounts.get(accountId);
        return (account != null && account.registered) ? 0 : ERROR;
    }

    /**
     * No SUBSCRIBE goes out, so onPresence and onPresenceSubscriptionRequest never follow, whether
     * subscribe is true or false.
     */
    public static synchronized int subscribeForPresence(String uri, boolean subscribe) {
        return (sStarted && !hostOf(uri).isEmpty()) ? 0 : ERROR;
    }

    public static synchronized int sendPresenceSubscribeRequestResponse(int accountId, String uri, boolean allow) {
        Account account = sAccounts.get(accountId);
        return (account != null && account.registered) ? 0 : ERROR;
    }

    /**
     * The list URI is only remembered in sRlmiLists. No NOTIFY is played, so onRlmiNotifyCallback
     * never fires.
     */
    public static synchronized int rlmiSubscribeToList(int accountId, String listUri) {
        Account account = sAccounts.get(accountId);
        if (account == null || !account.registered) {
            return ERROR;
        }
        sRlmiLists.add(listUri);
        return 0;
    }

    public static synchronized int rlmiUnsubscribeFromList(int accountId, String listUri) {
        return sRlmiLists.remove(listUri) ? 0 : ERROR;
    }

    // ---- the native side of com.jalvatra.calling.SipRTCClient ----

    /** A call screen may take the call while the stack still has it. */
    public static synchronized boolean isCallAllowed(int callId) {
        Call call = sCalls.get(callId);
        return call != null && call.state != DISCONNECTED;
    }

    /** The local SDP answer is ready; this stack carries no SDP, answerCall sends the answer. */
    public static synchronized void onLocalAnswerReady(int callId) {
    }

    /** The far end's SDP offer of an incoming call; the far end played here offers none. */
    public static synchronized String onIncomingUiConnected(int callId) {
        return null;
    }

    // ---- the far end, for the start run and tests ----

    /** An INVITE arrives; returns the new call id, or -1 when no account is registered. */
    public static synchronized int farEndCalls(String fromUri, boolean video) {
        Account account = null;
        int accountId = -1;
        for (Map.Entry<Integer, Account> e : sAccounts.entrySet()) {
            if (e.getValue().registered) {
                account = e.getValue();
                accountId = e.getKey();
                break;
            }
        }
        if (account == null) {
            return ERROR;
        }
        Call call = new Call();
        call.accountId = accountId;
        call.uri = fromUri;
        call.video = video;
        call.incoming = true;
        call.state = INCOMING;
        int callId = sNextCallId++;
        sCalls.put(callId, call);
        post(l -> l.onIncomingCall(callId, fromUri, video));
        callState(callId, INCOMING, 0, "");
        return callId;
    }

    /** A MESSAGE arrives from the far end. */
    public static synchronized void farEndSends(String fromUri, String mimeType, String body, String callIdString) {
        post(l -> l.onPager(fromUri, mimeType, body, callIdString));
    }

    // ---- helpers ----

    private static void setState(int callId, Call call, int state, int status, String text) {
        call.state = state;
        callState(callId, state, status, text);
    }

    private static void callState(int callId, int state, int status, String text) {
        post(l -> l.onCallState(callId, state, status, text));
    }

    private static void mediaState(int callId, int state) {
        post(l -> l.onCallAudioMediaState(callId, state));
    }

    private static void regState(int accountId, int status, String text) {
        post(l -> l.onRregState(accountId, status, text));
    }

    /** Calls the listener set at delivery time, if any, on the callback thread. */
    private static void post(Callback callback) {
        sCallbacks.execute(() -> {
            PJSIPListener l = sListener;
            if (l != null) {
                callback.deliver(l);
            }
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** "Name" <sip:user@host:port;params> -> host (empty when there is none). */
    private static String hostOf(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            s = s.substring(lt + 1, s.indexOf('>', lt) > lt ? s.indexOf('>', lt) : s.length());
        }
        int colon = s.indexOf(':');
        if (s.startsWith("sip") && colon >= 0) {
            s = s.substring(colon + 1);
        }
        int at = s.indexOf('@');
        s = at >= 0 ? s.substring(at + 1) : s;
        int end = s.length();
        for (char c : new char[] {':', ';', '>', '?'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return s.substring(0, end).trim();
    }

    private static String userOf(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            s = s.substring(lt + 1);
        }
        int colon = s.indexOf(':');
        if (s.startsWith("sip") && colon >= 0) {
            s = s.substring(colon + 1);
        }
        int at = s.indexOf('@');
        return at >= 0 ? s.substring(0, at) : "";
    }
}
