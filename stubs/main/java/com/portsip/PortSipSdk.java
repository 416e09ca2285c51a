/*
 * Stand-in for com.portsip.PortSipSdk of the PortSIP VoIP SDK (vendor SDK with native libraries,
 * not served). It keeps the engine set-up, the registration and the call sessions in memory and
 * answers the way a SIP exchange would: REGISTER succeeds or fails from the account settings given,
 * call() gets Trying and Ringing (407 while not registered), and FarEnd plays the other party
 * (answer or hang up an outgoing call, deliver an incoming INVITE). No media flows.
 * Results: 0 (or a session id) on success, a negative error code otherwise.
 * Callbacks reach the OnPortSIPEvent listener on the main thread through a Handler, after the call
 * that caused them has returned: the app sets the line's session id after call() and updates views
 * and starts activities from the callbacks. A local hangUp/rejectCall gives no callback; the far
 * end's BYE or CANCEL gives onInviteClosed.
 */
package com.portsip;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PortSipSdk {

    static final int ERR_NOT_INITIALIZED = -60001;
    static final int ERR_INVALID_ARGUMENT = -60002;
    static final int ERR_NO_USER = -60003;
    static final int ERR_NO_SESSION = -60004;
    static final int ERR_WRONG_STATE = -60005;
    static final int ERR_NO_AUDIO_CODEC = -60006;
    static final int ERR_NO_FREE_LINE = -60007;
    static final int ERR_WRONG_LICENSE_KEY = -60086;

    /** RTP payload types the engine can offer, with their SDP names. */
    private static final Map<Integer, String> AUDIO_CODECS = new LinkedHashMap<>();
    private static final Map<Integer, String> VIDEO_CODECS = new LinkedHashMap<>();

    static {
        AUDIO_CODECS.put(0, "PCMU");
        AUDIO_CODECS.put(3, "GSM");
        AUDIO_CODECS.put(8, "PCMA");
        AUDIO_CODECS.put(9, "G722");
        AUDIO_CODECS.put(18, "G729");
        AUDIO_CODECS.put(97, "iLBC");
        AUDIO_CODECS.put(98, "AMR");
        AUDIO_CODECS.put(99, "AMR-WB");
        AUDIO_CODECS.put(100, "speex");
        AUDIO_CODECS.put(101, "telephone-event");
        AUDIO_CODECS.put(102, "speex-wb");
        AUDIO_CODECS.put(103, "ISAC");
        AUDIO_CODECS.put(104, "ISAC-SWB");
        AUDIO_CODECS.put(105, "opus");
        VIDEO_CODECS.put(120, "VP8");
        VIDEO_CODECS.put(122, "VP9");
        VIDEO_CODECS.put(125, "H264");
    }

    /** DTMF event codes 0-15 (RFC 4733). */
    private static final String DTMF = "0123456789*#ABCD";

    /** The device's engine (the last one made); FarEnd reaches the app through it. */
    private static PortSipSdk sDevice;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile OnPortSIPEvent mListener;

    private boolean mInitialized;
    private int mMaxLines;

    // account and registration
    private boolean mUserSet;
    private String mUser;
    private String mDisplayName;
    private String mPassword;
    private String mDomain;
    private String mServer;
    private int mServerPort;
    private String mInstanceId;
    private boolean mRegistered;
    private int mExpires;

    // media set-up
    private final Set<Integer> mAudioCodecs = new LinkedHashSet<>();
    private final Set<Integer> mVideoCodecs = new LinkedHashSet<>();
    private PortSipEnumDefine.AudioDevice mAudioDevice = PortSipEnumDefine.AudioDevice.NONE;
    private String mForwardTo;
    private boolean mForwardBusyOnly;

    /** Extra SIP headers: sessionId -1 = every session. */
    private final List<Header> mHeaders = new ArrayList<>();
    private long mNextHeaderId = 1;

    /** Live sessions in the order they began. */
    private final Map<Long, Call> mCalls = new LinkedHashMap<>();
    private long mNextSessionId = 1;

    /** The last SIP message this engine sent to the far end. */
    private String mLastMessage = "";

    private static final class Header {
        long sessionId;
        String method;
        int msgType;
        String name;
        String value;
    }

    private static final class Call {
        long id;
        boolean outgoing;
        boolean connected;
        boolean held;
        boolean video;
        boolean outgoingAudioMuted;
        String remote;
        String remoteDisplayName;
        final StringBuilder digits = new StringBuilder();
    }

    private interface Event {
        void deliver(OnPortSIPEvent listener);
    }

    public PortSipSdk() {
        synchronized (PortSipSdk.class) {
            sDevice = this;
        }
    }

    static synchronized PortSipSdk device() {
        return sDevice;
    }

    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
        mListener = listener;
    }

    // ---- set-up ----

    /**
     * transport 0 UDP, 1 TLS, 2 TCP (3, 4 vendor variants); maxLines bounds the sessions held at
     * once. Initializing again keeps the account, the sessions and the media set-up.
     */
    public synchronized int initialize(int transport, String localIP, int localSIPPort, int logLevel,
                                       String logFilePath, int maxLines, String agent, int audioDeviceLayer,
                                       int videoDeviceLayer, String tlsCertificatesRootPath,
                                       String tlsCipherList, boolean verifyTLSCertificate, String dnsServers) {
        if (transport < 0 || transport > 4 || localSIPPort <= 0 || localSIPPort > 65535 || maxLines <= 0) {
            return ERR_INVALID_ARGUMENT;
        }
        mMaxLines = maxLines;
        mInitialized = true;
        return 0;
    }

    public synchronized int setLicenseKey(String key) {
        return empty(key) ? ERR_WRONG_LICENSE_KEY : 0;
    }

    /** Stores the account; a new account is not registered until registerServer succeeds. */
    public synchronized int setUser(String userName, String displayName, String authName, String password,
                                    String userDomain, String sipServer, int sipServerPort, String stunServer,
                                    int stunServerPort, String outboundServer, int outboundServerPort) {
        if (!mInitialized) {
            return ERR_NOT_INITIALIZED;
        }
        mUser = userName;
        mDisplayName = displayName;
        mPassword = password;
        mDomain = userDomain;
        mServer = sipServer;
        mServerPort = sipServerPort;
        mUserSet = true;
        mRegistered = false;
        return 0;
    }

    public synchronized int setInstanceId(String instanceId) {
        mInstanceId = instanceId;
        return 0;
    }

    // ---- registration ----

    /** Sends REGISTER; the outcome arrives as onRegisterSuccess or onRegisterFailure. */
    public synchronized int registerServer(int expires, int retryTimes) {
        if (!mInitialized) {
            return ERR_NOT_INITIALIZED;
        }
        if (!mUserSet) {
            return ERR_NO_USER;
        }
        if (expires <= 0) {
            return ERR_INVALID_ARGUMENT;
        }
        mExpires = expires;
        register();
        return 0;
    }

    public synchronized int unRegisterServer(int waitMilliseconds) {
        mRegistered = false;
        return 0;
    }

    public synchronized int refreshRegistration(int expires) {
        if (!mUserSet) {
            return ERR_NO_USER;
        }
        if (expires == 0) {
            mRegistered = false;
            return 0;
        }
        mExpires = expires;
        register();
        return 0;
    }

    public synchronized int setKeepAliveTime(int keepAliveTime) {
        return keepAliveTime < 0 ? ERR_INVALID_ARGUMENT : 0;
    }

    /**
     * The registrar's answer, worked out from the account: no server (or no valid port) to send to
     * times out, an unknown empty user is not found, no password cannot answer the challenge.
     */
    private void register() {
        final int code;
        final String text;
        if (empty(host()) || mServerPort <= 0 || mServerPort > 65535) {
            code = 408;
            text = "Request Timeout";
        } else if (empty(mUser)) {
            code = 404;
            text = "Not Found";
        } else if (empty(mPassword)) {
            code = 401;
            text = "Unauthorized";
        } else {
            code = 200;
            text = "OK";
        }
        final String message = "SIP/2.0 " + code + " " + text + "\r\n"
                + "To: <" + aor() + ">\r\n"
                + (code == 200 ? "Contact: <" + aor() + ">;+sip.instance=\"<urn:uuid:" + mInstanceId + ">\";expires="
                + mExpires + "\r\n" : "");
        mHandler.post(() -> {
            synchronized (PortSipSdk.this) {
                mRegistered = code == 200;
            }
            OnPortSIPEvent listener = mListener;
            if (listener == null) {
                return;
            }
            if (code == 200) {
                listener.onRegisterSuccess(text, code, message);
            } else {
                listener.onRegisterFailure(text, code, message);
            }
        });
    }

    // ---- media set-up (no media flows in this stand-in; options are accepted) ----

    /** The phone's built-in outputs; headsets and Bluetooth are not modelled. */
    public Set<PortSipEnumDefine.AudioDevice> getAudioDevices() {
        return new HashSet<>(EnumSet.of(PortSipEnumDefine.AudioDevice.EARPIECE,
                PortSipEnumDefine.AudioDevice.SPEAKER_PHONE));
    }

    public synchronized int setAudioDevice(PortSipEnumDefine.AudioDevice device) {
        final Set<PortSipEnumDefine.AudioDevice> devices = getAudioDevices();
        if (!devices.contains(device)) {
            return ERR_INVALID_ARGUMENT;
        }
        if (mAudioDevice != device) {
            mAudioDevice = device;
            post(l -> l.onAudioDeviceChanged(device, devices));
        }
        return 0;
    }

    public int setVideoDeviceId(int deviceId) {
        return 0;
    }

    public int setSrtpPolicy(int srtpPolicy) {
        return srtpPolicy < 0 || srtpPolicy > 2 ? ERR_INVALID_ARGUMENT : 0;
    }

    public void enable3GppTags(boolean enable) {
    }

    public void enableAEC(boolean enable) {
    }

    public void enableAGC(boolean enable) {
    }

    public void enableCNG(boolean enable) {
    }

    public void enableVAD(boolean enable) {
    }

    public void enableANS(boolean enable) {
    }

    public int setVideoResolution(int width, int height) {
        return width <= 0 || height <= 0 ? ERR_INVALID_ARGUMENT : 0;
    }

    public synchronized void clearAudioCodec() {
        mAudioCodecs.clear();
    }

    public synchronized int addAudioCodec(int payloadType) {
        if (!AUDIO_CODECS.containsKey(payloadType)) {
            return ERR_INVALID_ARGUMENT;
        }
        mAudioCodecs.add(payloadType);
        return 0;
    }

    public synchronized boolean isAudioCodecEmpty() {
        return mAudioCodecs.isEmpty();
    }

    public synchronized void clearVideoCodec() {
        mVideoCodecs.clear();
    }

    public synchronized int addVideoCodec(int payloadType) {
        if (!VIDEO_CODECS.containsKey(payloadType)) {
            return ERR_INVALID_ARGUMENT;
        }
        mVideoCodecs.add(payloadType);
        return 0;
    }

    /** Incoming calls go to forwardTo: always, or only while a call is up when forBusyOnly. */
    public synchronized int enableCallForward(boolean forBusyOnly, String forwardTo) {
        if (empty(forwardTo)) {
            return ERR_INVALID_ARGUMENT;
        }
        mForwardBusyOnly = forBusyOnly;
        mForwardTo = forwardTo;
        return 0;
    }

    // ---- calls ----

    /**
     * Adds a header to the SIP messages of a session (-1: of every session) whose method is
     * methodName or "ALL"; msgType 1 requests, 2 responses, 3 both. Returns the header's id.
     */
    public synchronized long addSipMessageHeader(long sessionId, String methodName, int msgType,
                                                 String headerName, String headerValue) {
        if (empty(headerName) || empty(methodName) || msgType < 1 || msgType > 3) {
            return ERR_INVALID_ARGUMENT;
        }
        Header header = new Header();
        header.sessionId = sessionId;
        header.method = methodName;
        header.msgType = msgType;
        header.name = headerName;
        header.value = headerValue;
        mHeaders.add(header);
        return mNextHeaderId++;
    }

    /** Sends INVITE; returns the session id, or a negative error. */
    public synchronized long call(String callee, boolean sendSdp, boolean videoCall) {
        if (!mInitialized) {
            return ERR_NOT_INITIALIZED;
        }
        if (empty(callee)) {
            return ERR_INVALID_ARGUMENT;
        }
        if (!mUserSet) {
            return ERR_NO_USER;
        }
        if (mAudioCodecs.isEmpty()) {
            return ERR_NO_AUDIO_CODEC;
        }
        if (mCalls.size() >= mMaxLines) {
            return ERR_NO_FREE_LINE;
        }
        final Call call = new Call();
        call.id = mNextSessionId++;
        call.outgoing = true;
        call.video = videoCall;
        call.remote = uri(callee);
        call.remoteDisplayName = callee;
        final long id = call.id;
        final String self = aor();
        final String selfName = mDisplayName;
        final String invite = message("INVITE " + call.remote + " SIP/2.0", local(), call.remote, id,
                headers(id, "INVITE"), sendSdp ? sdp(videoCall) : "");
        toFarEnd(invite);
        post(l -> l.onInviteTrying(id));
        if (!mRegistered) {
            // The proxy asks for credentials this engine holds no registration for.
            String reason = reason(407);
            String answer = "SIP/2.0 407 " + reason + "\r\nCall-ID: " + id + "@" + host() + "\r\n";
            post(l -> l.onInviteFailure(id, selfName, self, call.remoteDisplayName, call.remote, reason, 407,
                    answer));
            return id;
        }
        mCalls.put(id, call);
        String ringing = "SIP/2.0 180 Ringing\r\nCall-ID: " + id + "@" + host() + "\r\n";
        post(l -> l.onInviteRinging(id, "Ringing", 180, ringing));
        return id;
    }

    public synchronized int sendVideo(long sessionId, boolean send) {
        Call call = mCalls.get(sessionId);
        if (call == null) {
            return ERR_NO_SESSION;
        }
        call.video = send;
        return 0;
    }

    /** Answers an incoming call; onInviteConnected follows. */
    public synchronized int answerCall(long sessionId, boolean videoCall) {
        Call call = mCalls.get(sessionId);
        if (call == null) {
            return ERR_NO_SESSION;
        }
        if (call.outgoing || call.connected) {
            return ERR_WRONG_STATE;
        }
        call.connected = true;
        call.video = videoCall;
        toFarEnd(message("SIP/2.0 200 OK", call.remote, local(), sessionId, "", sdp(videoCall)));
        post(l -> l.onInviteConnected(sessionId));
        return 0;
    }

    /** Declines an incoming call that is not answered yet with a SIP status code. */
    public synchronized int rejectCall(long sessionId, int code) {
        Call call = mCalls.get(sessionId);
        if (call == null) {
            return ERR_NO_SESSION;
        }
        if (call.outgoing || call.connected) {
            return ERR_WRONG_STATE;
        }
        if (code < 300 || code > 699) {
            return ERR_INVALID_ARGUMENT;
        }
        mCalls.remove(sessionId);
        toFarEnd(message("SIP/2.0 " + code + " " + reason(code), call.remote, local(), sessionId, "", ""));
        return 0;
    }

    /** Ends an outgoing call (CANCEL before the answer) or a connected one (BYE). */
    public synchronized int hangUp(long sessionId) {
        Call call = mCalls.get(sessionId);
        if (call == null) {
            return ERR_NO_SESSION;
        }
        if (!call.outgoing && !call.connected) {
            return ERR_WRONG_STATE;
        }
        mCalls.remove(sessionId);
        String method = call.connected ? "BYE" : "CANCEL";
        toFarEnd(message(method + " " + call.remote + " SIP/2.0", local(), call.remote, sessionId, "", ""));
        return 0;
    }

    public synchronized int hold(long sessionId) {
        return reInvite(sessionId, true);
    }

    public synchronized int unHold(long sessionId) {
        return reInvite(sessionId, false);
    }

    public synchronized int updateCall(long sessionId, boolean enableAudio, boolean enableVideo) {
        Call call = mCalls.get(sessionId);
        if (call == null) {
            return ERR_NO_SESSION;
        }
        if (call.connected) {
            call.video = enableVideo;
        }
        return reInvite(sessionId, call.held);
    }

    private int reInvite(long sessionId, boolean hold) {
        Call call = mCalls.get(sessionId);
        if (call == null) {
            return ERR_NO_SESSION;
        }
        if (!call.connected) {
            return ERR_WRONG_STATE;
        }
        call.held = hold;
        toFarEnd(message("INVITE " + call.remote + " SIP/2.0", local(), call.remote, sessionId, "",
                sdp(call.video) + (hold ? "a=sendonly\r\n" : "a=sendrecv\r\n")));
        return 0;
    }

    public synchronized int muteSession(long sessionId, boolean muteIncomingAudio, boolean muteOutgoingAudio,
                                        boolean muteIncomingVideo, boolean muteOutgoingVideo) {
        Call call = mCalls.get(sessionId);
        if (call == null) {
            return ERR_NO_SESSION;
        }
        call.outgoingAudioMuted = muteOutgoingAudio;
        return 0;
    }

    /** Sends a DTMF event (code 0-9, 10 = *, 11 = #, 12-15 = A-D) on a connected call. */
    public synchronized int sendDtmf(long sessionId, int dtmfMethod, int code, int dtmfDuration, boolean playDtmfTone) {
        Call call = mCalls.get(sessionId);
        if (call == null) {
            return ERR_NO_SESSION;
        }
        if (!call.connected) {
            return ERR_WRONG_STATE;
        }
        if (code < 0 || code >= DTMF.length() || dtmfDuration <= 0) {
            return ERR_INVALID_ARGUMENT;
        }
        call.digits.append(DTMF.charAt(code));
        return 0;
    }

    /** 0 while the session is connected (no media, so nothing is measured). */
    public synchronized int getStatistics(long sessionId) {
        Call call = mCalls.get(sessionId);
        if (call == null) {
            return ERR_NO_SESSION;
        }
        return call.connected ? 0 : ERR_WRONG_STATE;
    }

    /** No watcher subscribes in this stand-in, so no subscription is ever pending. */
    public int presenceAcceptSubscribe(long subscribeId) {
        return ERR_NO_SESSION;
    }

    public int presenceRejectSubscribe(long subscribeId) {
        return ERR_NO_SESSION;
    }

    /** No conference is ever created here. */
    public void destroyConference() {
    }

    // ---- the far end (FarEnd) ----

    /** An INVITE from caller routed to this engine; -1 when not delivered. */
    synchronized long farInvite(String caller) {
        if (!mRegistered || empty(caller)) {
            return -1;
        }
        String remote = uri(caller);
        boolean busy = false;
        for (Call call : mCalls.values()) {
            busy |= call.connected;
        }
        if (mForwardTo != null && (!mForwardBusyOnly || busy)) {
            final String forwardTo = mForwardTo;
            toFarEnd(message("SIP/2.0 302 Moved Temporarily", remote, local(), 0, "Contact: <" + uri(forwardTo)
                    + ">\r\n", ""));
            post(l -> l.onInviteBeginingForward(forwardTo));
            return -1;
        }
        if (mCalls.size() >= mMaxLines) {
            toFarEnd(message("SIP/2.0 486 " + reason(486), remote, local(), 0, "", ""));
            return -1;
        }
        final Call call = new Call();
        call.id = mNextSessionId++;
        call.remote = remote;
        call.remoteDisplayName = caller;
        mCalls.put(call.id, call);
        final String invite = message("INVITE " + aor() + " SIP/2.0", remote, local(), call.id, "", sdp(false));
        final String codec = codecName();
        final String self = aor();
        final String selfName = mDisplayName;
        post(l -> l.onInviteIncoming(call.id, caller, remote, selfName, self, codec, "", true, false, invite));
        return call.id;
    }

    /** The callee of the newest unanswered outgoing call answers it. */
    synchronized boolean farAnswer() {
        final Call call = newest(true, false);
        if (call == null) {
            return false;
        }
        call.connected = true;
        final String ok = message("SIP/2.0 200 OK", local(), call.remote, call.id, "", sdp(false));
        final String codec = codecName();
        final String self = aor();
        final String selfName = mDisplayName;
        post(l -> l.onInviteAnswered(call.id, selfName, self, call.remoteDisplayName, call.remote, codec, "",
                true, false, ok));
        post(l -> l.onInviteConnected(call.id));
        return true;
    }

    /** The far end ends the newest connected call (BYE) or withdraws an unanswered INVITE (CANCEL). */
    synchronized boolean farHangUp() {
        Call call = null;
        for (Call c : mCalls.values()) {
            if (c.connected || !c.outgoing) {
                call = c;
            }
        }
        if (call == null) {
            return false;
        }
        mCalls.remove(call.id);
        final long id = call.id;
        final String bye = message((call.connected ? "BYE " : "CANCEL ") + aor() + " SIP/2.0", call.remote, local(),
                id, "", "");
        post(l -> l.onInviteClosed(id, bye));
        return true;
    }

    synchronized String lastMessage() {
        return mLastMessage;
    }

    /** DTMF digits received on the newest connected call. */
    synchronized String farDigits() {
        Call call = newest(null, true);
        return call == null ? "" : call.digits.toString();
    }

    // ---- helpers ----

    private Call newest(Boolean outgoing, boolean connected) {
        Call found = null;
        for (Call call : mCalls.values()) {
            if ((outgoing == null || call.outgoing == outgoing) && call.connected == connected) {
                found = call;
            }
        }
        return found;
    }

    private void post(Event event) {
        mHandler.post(() -> {
            OnPortSIPEvent listener = mListener;
            if (listener != null) {
                event.deliver(listener);
            }
        });
    }

    private void toFarEnd(String message) {
        mLastMessage = message;
    }

    private String host() {
        return empty(mDomain) ? mServer : mDomain;
    }

    private String aor() {
        return "sip:" + mUser + "@" + host();
    }

    private String local() {
        return (empty(mDisplayName) ? "" : "\"" + mDisplayName + "\" ") + "<" + aor() + ">";
    }

    private String uri(String number) {
        return number.startsWith("sip:") ? number : "sip:" + number + "@" + host();
    }

    /** The headers added for this session's (or every session's) requests of this method. */
    private String headers(long sessionId, String method) {
        StringBuilder out = new StringBuilder();
        for (Header header : mHeaders) {
            if ((header.sessionId == -1 || header.sessionId == sessionId)
                    && (header.method.equals("ALL") || header.method.equals(method))
                    && (header.msgType & 1) != 0) {
                out.append(header.name).append(": ").append(header.value).append("\r\n");
            }
        }
        return out.toString();
    }

    /** A SIP message; from and to are bare URIs or name-addr forms. */
    private String message(String startLine, String from, String to, long sessionId, String headers, String body) {
        return startLine + "\r\n"
                + "From: " + (from.contains("<") ? from : "<" + from + ">") + "\r\n"
                + "To: " + (to.contains("<") ? to : "<" + to + ">") + "\r\n"
                + "Call-ID: " + sessionId + "@" + host() + "\r\n"
                + headers
                + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
                + "\r\n" + body;
    }

    private String sdp(boolean video) {
        StringBuilder out = new StringBuilder("v=0\r\nm=audio 0 RTP/AVP");
        for (int payload : mAudioCodecs) {
            out.append(' ').append(payload);
        }
        out.append("\r\n");
        if (video && !mVideoCodecs.isEmpty()) {
            out.append("m=video 0 RTP/AVP");
            for (int payload : mVideoCodecs) {
                out.append(' ').append(payload);
            }
            out.append("\r\n");
        }
        return out.toString();
    }

    private String codecName() {
        return mAudioCodecs.isEmpty() ? "" : AUDIO_CODECS.get(mAudioCodecs.iterator().next());
    }

    private static String reason(int code) {
        switch (code) {
            case 404:
                return "Not Found";
            case 407:
                return "Proxy Authentication Required";
            case 408:
                return "Request Timeout";
            case 480:
                return "Temporarily Unavailable";
            case 486:
                return "Busy Here";
            case 487:
                return "Request Terminated";
            case 603:
                return "Decline";
            default:
                return code < 500 ? "Request Failure" : code < 600 ? "Server Error" : "Global Failure";
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
