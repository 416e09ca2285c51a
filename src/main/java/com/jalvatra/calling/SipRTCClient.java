/*
 * Bridges a WebRTC peer-connection layer, reached through SignalingEvents, and a SIP stack whose
 * calls are tracked by id in a SipCallHolder. Most operations look the call up and run on the
 * shared service executor, which hands them a SipService. Call-state and SIP INFO broadcasts
 * arrive through two receivers that the constructor registers and closeCalls unregisters. Local
 * SDP from WebRTC is filtered, stored in localSdp and signalled on lock, where getLocalSdp and
 * acceptPushCall wait up to 3 s for it. Two per-origin version maps drop any SDP whose origin
 * version is not newer than the last one seen.
 */
package com.jalvatra.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;

import unique.packagename.VippieApplication;
import unique.packagename.codec.Codec;
import unique.packagename.codec.CodecStorage;
import unique.packagename.service.IServiceExecutor;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.VersionManager;

public class SipRTCClient implements AppRTCClient {
    static final String TAG = "SipRTCClient";
    private static final String CONTENT_TYPE_VIDEO = "video/stream";
    private static final String JSON_CONTENT_TYPE = "Content-Type";
    private static final String JSON_VIDEO_ENABLE = "isMediaStreamTrackEnable";
    private static final String JSON_ACTION = "action";
    /**
     * Static handle on the instance that last created a call; set in createCallInternal and
     * cleared in closeCalls.
     */
    private static SipRTCClient sClient;
    /**
     * Monitor that getLocalSdp and acceptPushCall wait on, and that setLocalSdpAndNotify and
     * setLocalSdpFailed notify; notify wakes at most one waiter.
     */
    private final Object lock = new Object();
    private final IServiceExecutor executor;
    private Context mContext;
    /**
     * Most recent filtered local description; one field shared by all calls, not kept per call.
     */
    private SessionDescriptionParser localSdp;
    private AppRTCClient.SignalingEvents events;
    /**
     * Keyed by SDP origin id, holding the last origin version handed out (local) or forwarded
     * (remote); a missing key counts as -1, so version 0 or higher passes the first time.
     */
    private Map<String, Long> localSdpVersionMap = new HashMap<>();
    private Map<String, Long> remoteSdpVersionMap = new HashMap<>();
    private SipCallHolder mCallHolder;

    public SipRTCClient(Context context, AppRTCClient.SignalingEvents events) {
        this.mContext = context;
        this.events = events;
        this.executor = ServiceExecutorProvider.getServiceExecutor();
        registerAppReceiver(mCallstateReceiver, new IntentFilter(
                "com.norvilia.yungo.CALLSTATE_CHANGED"));
        registerAppReceiver(mMediaStateReceiver, new IntentFilter(
                "com.norvilia.yungo.SIP_INFO_MSG"));
        mCallHolder = new SipCallHolder(events);
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so other apps' broadcasts of
     * these actions are not delivered; older versions use the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.mContext.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void createCall(final ISipCall call) {
        // The call is added synchronously, before the posted work runs, so operations queued later
        // on the executor (makeCall, acceptCall) can already find it by id.
        mCallHolder.add(call);
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                createCallInternal(call);
            }
        });
    }

    protected void createCallInternal(final ISipCall call) {
        sClient = this;
        // Every type other than INCOMING counts as the initiator, which creates the offer itself.
        boolean isInitiator = call.getType() != ISipCall.Type.INCOMING;

        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
        AndroidSettings settings = VippieApplication.getSettings();
        // Both branches add TURN servers; only the non-forced branch adds STUN, so forcing TURN
        // leaves ICE with relay servers only.
        if(settings.isTurnForced()) {
            getTurnServers(iceServers, settings);
        }else {
            getTurnServers(iceServers, settings);
            getStunServers(iceServers, settings);
        }

        // The initiator gets null as the remote SDP. An incoming call first fetches the remote
        // offer from the native side, and its version is recorded so that the same offer arriving
        // again through setRemoteSdp is not forwarded twice.
        if(isInitiator) {
            events.onConnectedToRoom(new AppRTCClient.SignalingParameters(
                    iceServers, isInitiator, call.getType(), call.getId(), call
                    .isVideoRequested(), null));
        } else {
            executor.execute(new ServiceRunnable() {
                @Override
                public void run(SipService service) {
                    Log.d(TAG, "onIncomingUiConnected for callId:" + call.getId());
                    String remote_sdp_str = onIncomingUiConnected(call.getId());
                    SessionDescriptionParser remoteOfferSdp = null;
                    // A null string means no offer is available yet; the signaling parameters then
                    // carry null.
                    if(remote_sdp_str != null) {
                        remoteOfferSdp = SessionDescriptionParser.parseSdp(remote_sdp_str);
                        remoteOfferSdp.setType(SessionDescription.Type.OFFER);
                        remoteSdpVersionMap.put(remoteOfferSdp.getOriginId(), remoteOfferSdp.getOriginVersion());
                    }
                    events.onConnectedToRoom(new AppRTCClient.SignalingParameters(
                            iceServers, isInitiator, call.getType(), call.getId(), call
                            .isVideoRequested(), remoteOfferSdp));
                }
            });
        }
    }

    /**
     * Adds the SIP server itself as a UDP STUN server, then every "stun:" entry of the global ICE
     * list. A SIP server value h gives "stun:h?transport=udp".
     */
    private void getStunServers(LinkedList<PeerConnection.IceServer> iceServers,
            AndroidSettings settings) {
        iceServers.add(new PeerConnection.IceServer(String.format(
                        "stun:%s?transport=udp", settings.getSipServer())));
        if(!VersionManager.ICE_SERVER_LIST.isEmpty()) {
            for (PeerConnection.IceServer iceServer : VersionManager.ICE_SERVER_LIST) {
                if (iceServer.uri.startsWith("stun:")) {
                    iceServers.add(iceServer);
                }
            }
        }
    }

    /**
     * The configured TURN server is added over TCP with its credentials whenever its address is
     * non-empty, whatever isTurnEnabled says; the global list's "turn:" entries are added only
     * when TURN is enabled.
     */
    private void getTurnServers(LinkedList<PeerConnection.IceServer> iceServers,
            AndroidSettings settings) {
        String turnAddr = settings.getTurnServer();
        if(!TextUtils.isEmpty(turnAddr)) {
            String turnLogin = settings.getTurnUsername();
            String turnPassword = settings.getTurnPassword();
            iceServers.add(new PeerConnection.IceServer(String.format("turn:%s?transport=tcp",
                            turnAddr), turnLogin, turnPassword));
        }
        if(!VersionManager.ICE_SERVER_LIST.isEmpty()) {
            for (PeerConnection.IceServer iceServer : VersionManager.ICE_SERVER_LIST) {
                if (iceServer.uri.startsWith("turn:") && settings.isTurnEnabled()) {
                    iceServers.add(iceServer);
                }
            }
        }
    }

    @Override
    public void closeCalls() {
        Log.d(TAG, "closeCalls");
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so closeCalls must run at most once per instance.
        mContext.unregisterReceiver(mCallstateReceiver);
        mContext.unregisterReceiver(mMediaStateReceiver);
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(final SipService service) {
                // Ends only calls that are not already ended, then lets the holder finish its own
                // cleanup with the context.
                for (ISipCall call : mCallHolder.getCallMap().values()) {
                    if (!call.isEnded())
                        ((AbstractSipCall) call).end(service);
                }
                mCallHolder.endCalls(mContext);
            }
        });
        // Cleared at once, although the calls are ended later on the executor thread.
        sClient = null;
    }

    /* START NATIVE: served by the PJSIP library (PJSIPWrapper) */
    static boolean isCallAllowed(int id) { return PJSIPWrapper.isCallAllowed(id); }
    static void onLocalAnswerReady(int id) { PJSIPWrapper.onLocalAnswerReady(id); }
    static String onIncomingUiConnected(int id) { return PJSIPWrapper.onIncomingUiConnected(id); }
    /* END NATIVE */

    private static SipRTCClient getClient() {
        return sClient;
    }

    /**
     * Returns localSdp at once if its origin version is newer than the last one returned for that
     * origin. Otherwise it blocks up to 3 s for a notify. Example: last returned version 2 and
     * localSdp at 2, so it waits; if onLocalSdpReady stores version 3, the waiter wakes and
     * version 3 is returned and recorded.
     */
    private SessionDescriptionParser getLocalSdp() {
        Log.d(TAG, "getLocalSdp prepare");

        if (localSdp == null) {
            return null;
        }
        Long localSdpVersion = localSdpVersionMap.get(localSdp.getOriginId());
        if (localSdpVersion == null) {
            localSdpVersion = -1L;
        }
        if (localSdp.getOriginVersion() > localSdpVersion) {
            Log.d(TAG, "getLocalSdp ready");
            localSdpVersionMap.put(localSdp.getOriginId(),
                    localSdp.getOriginVersion());

            return localSdp;
        }

        Log.d(TAG, "getLocalSdp wait max 3s");
        // Waiting releases the monitor, so setLocalSdpAndNotify can enter and notify while this
        // thread is blocked.
        synchronized (lock) {
            try {
                lock.wait(3000L);
                Log.d(TAG, "getLocalSdp lock released");
            } catch (InterruptedException e) {
                Log.e(TAG, "", e);
            }
            // Timeout, failure notify and success are not told apart, so the current localSdp is
            // returned and recorded even if its version did not change.
            localSdpVersionMap.put(localSdp.getOriginId(),
                    localSdp.getOriginVersion());

            return localSdp;
        }
    }

    /**
     * Returns false only for an unknown call. A stale or repeated version returns true without
     * forwarding. Otherwise the version is recorded and the listener's result is returned.
     */
    private boolean setRemoteSdp(int callId, String sdpStr, int sdpType) {
        if (!mCallHolder.contains(callId)) {
            Log.w(TAG, "setRemoteSdp call do not exist. Skip sdp for callId:" + callId);
            return false;
        }
        SessionDescriptionParser sdp = SessionDescriptionParser.parseSdp(sdpStr);
        Long remoteSdpVersion = remoteSdpVersionMap.get(sdp.getOriginId());
        if (remoteSdpVersion == null) {
            remoteSdpVersion = -1L;
        }
        if (sdp.getOriginVersion() > remoteSdpVersion) {
            remoteSdpVersionMap.put(sdp.getOriginId(),
                    sdp.getOriginVersion());
            SessionDescription.Type type;
            // 1 maps to PRANSWER and 2 to ANSWER; every other value, including 0, is treated as an
            // offer.
            switch (sdpType) {
                case 1:
                    type = SessionDescription.Type.PRANSWER;
                    break;
                case 2:
                    type = SessionDescription.Type.ANSWER;
                    break;
                default:
                    type = SessionDescription.Type.OFFER;
                    break;
            }
            sdp.setType(type);
            sdp.setCallId(callId);
            return events.onRemoteDescription(callId, sdp);
        }

        return true;
    }

    @Override
    public boolean isCallAllowed(int callId, int callType) {
        // Only incoming calls are checked by native code. Outgoing calls are always
        // allowed.
        if (callType == ISipCall.Type.INCOMING) {
            return isCallAllowed(callId);
        }
        return true;
    }

    @Override
    public void answerCallReady(final int callId) {
        // Native code is told the answer is ready only if the call is still tracked when the task
        // runs.
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if (call != null) {
                    onLocalAnswerReady(callId);
                }
            }
        });
    }

    @Override
    public void acceptCall(final int callId, final boolean video) {
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if (call != null) {
                    int currentCallId = call.getId();
                    // Accepting can give the call a new id; the holder entry is then moved to the
                    // new id so later lookups by that id find it.
                    int newCallId = ((AbstractSipCall) call).accept(service, video);
                    if (currentCallId != newCallId) {
                        mCallHolder.relocateCallId(callId, newCallId);
                    }
                }
            }
        });
    }

    // Waits up to 3s for the local sdp to become available and then accepts the call.
    @Override
    public void acceptPushCall(final int callId, boolean video) {
        // If localSdp is still null after the wait (timeout or setLocalSdpFailed), the call is not
        // accepted and nothing is reported.
        if (localSdp == null) {
            Log.d(TAG, "acceptPushCall localSdp not available yet. Wait max 3s");
            synchronized (lock) {
                try {
                    lock.wait(3000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "", e);
                }
            }
        }
        if (localSdp != null) {
            // For an audio-only accept, the video media line gets port 0, which in SDP
            // offer/answer marks that stream as rejected.
            if (localSdp.getVideoSdp() != null && !video) {
                localSdp.getVideoSdp().setPort(0);
            }
            acceptCall(callId, video);
        }
    }

    @Override
    public boolean isOnHold(int callId) {
        // An unknown id reports not held.
        ISipCall call = mCallHolder.get(callId);
        return call != null ? call.isLocalHeld() : false;
    }

    @Override
    public int getCallState(int callId) {
        return mCallHolder.get(callId).getState();
    }

    @Override
    public void onLocalSdpReady(int callId, PeerConnection.CallState state,
            SessionDescription sd) {
        // Only the type and text of sd are passed on, so filtering depends on whether this is an
        // offer.
        setLocalSdpAndNotify(filterAndModifySdp(callId, sd.type, sd.description));
    }

    private void setLocalSdpAndNotify(SessionDescriptionParser sdp) {
        localSdp = sdp;
        // localSdp is assigned before notify, so a woken waiter reads the new value.
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void setLocalSdpFailed() {
        // Wakes one waiter without changing localSdp: getLocalSdp then returns the existing value,
        // and acceptPushCall skips the accept if it is still null.
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void makeCall(final int callId) {
        Log.d(TAG, "make new call");
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if (call != null) {
                    try {
                        // make returns the SIP-side id and the holder entry is moved to it; if
                        // make throws, the call stays under its old id.
                        mCallHolder.relocateCallId(callId, ((AbstractSipCall) call).make(service));
                    } catch (ISipCall.SipCallException e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        });
    }

    @Override
    public void holdCall(final int callId) {
        Log.d(TAG, "hold call id:" + callId);
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if (call != null) {
                    try {
                        ((AbstractSipCall) call).setHold(service, !call.isLocalHeld());
                    } catch (ISipCall.SipCallException e) {
                        Log.w(TAG, "", e);
                    }
                }
            }
        });
    }

    @Override
    public List<SipUri> getCallsUri() {
        List<SipUri> uris = new ArrayList<SipUri>();
        for (ISipCall call : mCallHolder.getCallMap().values()) {
            uris.add(call.getUri());
        }
        return uris;
    }

    @Override
    public Map<SipUri, Integer> getCallsMapUri() {
        // Calls sharing a URI collapse into one entry; the one iterated last wins.
        Map<SipUri, Integer> uris = new HashMap<SipUri, Integer>();
        for (Map.Entry<Integer, ISipCall> entry : mCallHolder.getCallMap().entrySet()) {
            uris.put(entry.getValue().getUri(), entry.getKey());
        }
        return uris;
    }

    @Override
    public boolean hasRejectIncomingCall(SipUri sipUri) {
        // Any tracked call with the same URI makes the new incoming call a duplicate to reject.
        ISipCall foundCall = mCallHolder.get(sipUri);
        if (foundCall != null) {
            Log.w(TAG, "Found duplicated call:" + foundCall);
            return true;
        }
        return false;
    }

    @Override
    public void transferCallTo(final int callIdForTransfer, final SipUri sipUriTransferTo) {
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callIdForTransfer);
                if (call != null) {
                    try {
                        ((AbstractSipCall) call).transfer(service, sipUriTransferTo.buildFormattedUri());
                    } catch (ISipCall.SipCallException e) {
                        Log.e(TAG, "transferCallTo failed", e);
                    }
                }
            }
        });
    }

    @Override
    public void endCall(final int callId) {
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if(call == null) {
                    // An id the holder does not know is still rejected through the service, so
                    // calls never registered here are refused.
                    service.rejectCall(callId);
                } else {
                    ((AbstractSipCall) call).end(service);
                }
            }
        });
    }

    @Override
    public void reInvite(final int callId) {
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if (call != null) {
                    try {
                        ((AbstractSipCall) call).reinvite(service);
                    } catch (ISipCall.SipCallException e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        });
    }

    @Override
    public void onVideoLocalChange(final int callId, final boolean enabled) {
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if (call != null) {
                    // The INFO body looks like
                    // {"Content-Type":"video/stream","isMediaStreamTrackEnable":false}; the local
                    // media state is updated only after sendInfo returns with no JSON error.
                    JSONObject json = new JSONObject();
                    try {
                        json.put(JSON_CONTENT_TYPE, CONTENT_TYPE_VIDEO);
                        json.put(JSON_VIDEO_ENABLE, enabled);

                        ((AbstractSipCall) call).sendInfo(service, json.toString(), CONTENT_TYPE_VIDEO);
                        mCallHolder.updateMediaState(call.getUri(), SipCallHolder.MediaType.VIDEO_LOCAL, enabled);
                    } catch (JSONException e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        });
    }

    @Override
    public void onVideoRemoteChange(final int callId, final boolean enabled) {
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if (call != null) {
                    // A remote video change reported by WebRTC only updates the holder; no INFO is
                    // sent.
                    mCallHolder.updateMediaState(call.getUri(), SipCallHolder.MediaType.VIDEO_REMOTE, enabled);
                }
            }
        });
    }

    private BroadcastReceiver mCallstateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras are read on the receiving thread, while the state update runs on the
            // executor, where a SipService is available.
            final int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
            final int callState = intent.getExtras().getInt("EXTRA_CALLSTATE");
            final int status = intent.getExtras().getInt("EXTRA_STATUS");
            final String statusInfo = intent.getExtras().getString("EXTRA_STATUS_INFO");
            Log.d(TAG, "CallstateReceiver: id=" + callId + " state=" + callState + " status=" + status + " " + statusInfo);

            executor.execute(new ServiceRunnable() {
                @Override
                public void run(SipService service) {
                    mCallHolder.updateState(callId, callState, status, service);
                }
            });
        }
    };

    private BroadcastReceiver mMediaStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final SipUri uri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
            final String body = intent.getStringExtra("EXTRA_SIP_INFO_BODY");
            Log.d(TAG, "sipInfo callback uri=" + uri + " body=" + body);

            executor.execute(new ServiceRunnable() {
                @Override
                public void run(SipService service) {
                    try {
                        JSONObject json = new JSONObject(body);
                        // A Content-Type key takes precedence: a type other than video is ignored,
                        // and an "action" body without Content-Type goes to the conference
                        // listener. Bodies that are not valid JSON are logged and dropped.
                        if (json.has(JSON_CONTENT_TYPE)) {
                            if (CONTENT_TYPE_VIDEO.equals(json.getString(JSON_CONTENT_TYPE))) {
                                boolean enabled = json.getBoolean(JSON_VIDEO_ENABLE);
                                mCallHolder.updateMediaState(uri, SipCallHolder.MediaType.VIDEO_REMOTE, enabled);
                            }
                        } else if (json.has(JSON_ACTION)) {
                            events.onConferenceStatusChanged(json);
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "Cannot parse json media state changes");
                    }
                }
            });
        }
    };

    /**
     * Only offers are changed; other types are parsed and returned unchanged. For external URIs
     * the ICE candidate, ufrag, password and DTLS fingerprint attributes are filtered out. Each
     * media section is then limited to the enabled codecs, in stored order, by lower-cased name.
     */
    private SessionDescriptionParser filterAndModifySdp(int callId, SessionDescription.Type type, String sdpStr) {
        SessionDescriptionParser sdp = SessionDescriptionParser.parseSdp(sdpStr);
        if (SessionDescription.Type.OFFER.equals(type)) {
            SessionDescriptionParser.FilterBuilder builder = sdp.getFilterBuilder();

            ISipCall call = mCallHolder.get(callId);
            if (call != null && call.getUri().isExternal()) {
                Log.d(TAG, "filter off ice atributes");
                builder.addFilterOutAttr("candidate");
                builder.addFilterOutAttr("ice-ufrag");
                builder.addFilterOutAttr("ice-pwd");
                builder.addFilterOutAttr("fingerprint");
            }

            CodecStorage codecStorage = new CodecStorage();

            List<Codec> codecs = codecStorage.getCodecOrderedList(mContext);

            List<String> audioCodecNames = new ArrayList<>();
            List<String> videoCodecNames = new ArrayList<>();
            // Stored codecs A (audio, enabled), B (audio, disabled) and C (video, enabled) give
            // the audio list ["a"] and the video list ["c"].
            for (Codec codec : codecs) {
                if (Codec.TYPE.AUDIO.equals(codec.getType())) {
                    if (codec.isEnable()) {
                        audioCodecNames.add(codec.name().toLowerCase());
                    }
                } else if (Codec.TYPE.VIDEO.equals(codec.getType())) {
                    if (codec.isEnable()) {
                        videoCodecNames.add(codec.name().toLowerCase());
                    }
                }
            }

            // A filter is null when the offer has no section of that media kind, so that kind is
            // left as it is.
            if (builder.getAudioFilter() != null) {
                builder.getAudioFilter().setFilterCodecOrder(audioCodecNames);
            }
            if (builder.getVideoFilter() != null) {
                builder.getVideoFilter().setFilterCodecOrder(videoCodecNames);
            }

            // The return value of build is not used; the sdp returned below is the object the
            // builder was taken from.
            builder.build();
        }
        return sdp;
    }
}
