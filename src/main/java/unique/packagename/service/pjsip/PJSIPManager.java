/*
 * Wraps the native SIP stack's static API and turns its callbacks into app-level actions. init
 * reads the settings, installs the listener, pushes NAT traversal, user agent and media encryption
 * settings, then starts the stack; createOrModifyAccount then builds an account from the settings,
 * and calls, messages and presence requests are forwarded with the cached account id and a
 * transport tag. Listener callbacks become broadcasts limited to this package, incoming calls
 * start a call activity, and pager messages go either to a matching command or into event parsing
 * and storage. All of this shares static state: context, account id, registration status, init
 * flag, account fields and the pending message map. The expected order is setContext, then init,
 * then createOrModifyAccount before calling or messaging; release undoes init.
 */
package unique.packagename.service.pjsip;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipStatusCodes;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.VersionManager;

/**
 * Static helper around PJSIPWrapper calls and listener for its callbacks.
 * 
 */
public class PJSIPManager {

    /**
     * Used for broadcasts, starting activities, the content resolver and the ZRTP file path; it is
     * set only through setContext, and broadcasts are silently dropped while it is null.
     */
    protected static Context sContext;

    /**
     * Native account id, where -1 means no account; isCreatedAccount, getRegistrationStatus and
     * the guards in sendInfo and sendMessage all test its sign.
     */
    private static int sAccountId = -1;

    /**
     * Last registration state reported by the listener; createOrModifyAccount resets it to -1
     * until the next callback arrives.
     */
    private static int sRegistrationStatus;

    /**
     * True only between a fully successful init and the next release; most public methods return
     * early while it is false.
     */
    private static boolean isInited;

    /**
     * Account fields cached by createOrModifyAccount and reused by getMyURI to build the From URI
     * for messages and INFO requests.
     */
    private static String sServer;

    private static String sUserName;

    private static String sDisplayName;

    private static String sAuthUserName;

    /**
     * Transport chosen at init; it is the only input to addTransportTag.
     */
    private static int sTransport;

    /**
     * Account port; makeCall, sendInfo and subscribeForPresence overwrite the target URI's port
     * with it.
     */
    private static int sPort;

    /**
     * Pending message transactions keyed by confirmation id, cleared on release.
     */
    private static final HashMap<String, EventData> sEventPendingTransactionMap = new HashMap<String, EventData>();

    /**
     * Receives every native callback; apart from incoming calls and pager traffic, each one is
     * repackaged as an intent and sent through broadcastIntent.
     */
    private static final class PJSIPListenerImpl implements PJSIPWrapper.PJSIPListener {

        @Override
        public void onRregState(int accountId, int regstate, String statusText) {
            // The field is written before the broadcast so receivers that call
            // getRegistrationStatus already see the new state.
            sRegistrationStatus = regstate;
            Intent intent = new Intent("com.norvilia.yungo.REGSTATE_CHANGED");
            intent.putExtra("EXTRA_REGSTATE", regstate);
            intent.putExtra("EXTRA_REGSTATE_INFO", statusText);
            broadcastIntent(intent);
        }

        @Override
        public void onIncomingCall(int callId, String fullUri, boolean isVideoRequested) {
            SipUri uri = SipUri.parse(fullUri);
            Intent intent = null;
            // A user part starting with this fixed prefix is routed to the group chat call screen;
            // any other user gets the regular call activity.
            if (uri.getUser().startsWith("88881")) {
                intent = CallGroupChatActivity.newIncomingGroupChatCall(sContext, uri);
            } else {
                intent = new Intent(sContext, CallActivity.getClassInstance());
            }
            // NEW_TASK is needed because sContext is not necessarily an Activity, and Android
            // requires that flag to start an activity from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("EXTRA_CALL_ID", callId);
            intent.putExtra("EXTRA_CALL_URI", uri);
            intent.putExtra("EXTRA_CALL_TYPE", ISipCall.Type.INCOMING);
            intent.putExtra("EXTRA_CALL_VIDEO", isVideoRequested);
            // The contact extra is added only when a contact matches the caller's URI; otherwise
            // the intent carries just the raw URI.
            Contact c = ContactsDAOProvider.getProvider()
                    .fetchBySipUri(new SipFormattedUri(uri, uri.isExternal()));
            if (c != null) {
                intent.putExtra("contact", c);
            }
            sContext.startActivity(intent);
        }

        @Override
        public void onCallState(int callId, int callstate, int status, String statusText) {
            Intent intent = new Intent("com.norvilia.yungo.CALLSTATE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", callId);
            intent.putExtra("EXTRA_CALLSTATE", callstate);
            intent.putExtra("EXTRA_STATUS", status);
            intent.putExtra("EXTRA_STATUS_INFO", statusText);
            broadcastIntent(intent);
        }

        @Override
        public void onPager(String fullUri, String mimeType, String body, String callIdString) {

            // The first command whose matchTo accepts the body consumes the message, and event
            // parsing is skipped entirely.
            List<ICommand> controlCommandList = CommandProvider.getCommandList();
            for (ICommand cmd : controlCommandList) {
                if (cmd.matchTo(body)) {
                    cmd.processCommand(sContext, fullUri, body);
                    return;
                }
            }

            /* otherwise parse it as event data */
            parseEventData(fullUri, body);
        }

        /**
         * Tries the SIP factory parsers in list order and stops at the first one whose parser
         * matches the body; that factory creates the event, stamped with the current time as
         * incoming and new. If parseBody returns leftover text, the first matching sub-factory
         * wraps the event and parses the leftover. When no parser matches, event stays null and
         * nothing is processed or stored.
         */
        protected void parseEventData(String fullUri, String body) {
            IEventFactory factory = null;
            EventData event = null;

            for (int i = 0; i < EventFactoryProvider.getSipFactoryParsers().size(); i++) {
                factory = EventFactoryProvider.getSipFactoryParsers().get(i);
                ISipMessageEventParser parser = factory.getParser();
                if (parser.matchBodyTo(body)) {
                    SipUri sipUri = SipUri.parse(fullUri);
                    event = factory.newData();
                    // A factory that yields no data aborts the whole message: no sub-parsing, no
                    // processors, no save.
                    if (event == null) {
                        return;
                    }
                    event.setTimestamp(new Date().getTime());
                    event.setDirection(EventsContract.DataColumns.Direction.INCOMING);
                    event.setIsNew(true);

                    // Empty or null leftover text means the message had no second stage;
                    // sub-parsers get a null SipUri.
                    String nextParseData = parser.parseBody(event, body, sipUri);
                    if (!TextUtils.isEmpty(nextParseData)) {
                        for (IEventFactory subFactory : EventFactoryProvider.getSipFactorySubParsers()) {
                            parser = subFactory.getParser();
                            if (parser.matchBodyTo(nextParseData)) {
                                event = subFactory.newData(event);
                                parser.parseBody(event, nextParseData, null);
                                break;
                            }
                        }
                    }
                    // Without this break a later factory could also match and overwrite both event
                    // and factory.
                    break;
                }
            }

            // Because the loop breaks on the first match, a non-null event here always comes from
            // the factory still held in factory, which saveOrUpdateEventData needs for its lookup.
            // Every processor sees the event before it is stored.
            if (event != null && event.isEligibleToSave()) {
                for (IEventProcessor processor : EventProcessorProvider.getProcessorList()) {
                    processor.process(sContext, event);
                }
                saveOrUpdateEventData(factory, event);
            }
        }

        /**
         * Stores an event only when it has a non-empty confirmation id. With no stored match, an
         * incoming event is saved as new and an outgoing one is dropped with a log line; with
         * matches, each stored event is updated from the new one and saved again.
         */
        private void saveOrUpdateEventData(IEventFactory factory, EventData event) {
            if (factory == null || event == null) {
                return;
            }

            String confId = event.getConfId();
            if (TextUtils.isEmpty(confId)) {
                return;
            }

            List<EventData> matchedEvents = factory.findMatched(sContext.getContentResolver(), event);
            if (matchedEvents == null || matchedEvents.isEmpty()) {
                if (event.isIncoming()) {
                    event.saveForProcessing(sContext);
                } else {
                    Log.d("PJSIPManager ignore event:" + event);
                }
            } else {
                // Duplicates are only logged; the loop below still updates every match.
                if (matchedEvents.size() > 1) {
                    Log.e("PJSIPManager found " + matchedEvents.size() + " events with the same confId:" + confId
                            + ". Please report this and fixme me!!");
                }
                for (EventData rawEvent : matchedEvents) {
                    rawEvent.update(event);
                    rawEvent.saveForProcessing(sContext);
                }
            }
        }

        @Override
        public void onPagerStatus(String to, String confirmationId, int statusCode) {
            // A 408 first restarts the transport through networkChanged, then the status is still
            // dispatched below as a failure.
            if (statusCode == SipStatusCodes.REQUEST_TIMEOUT) {
                Log.d("onPagerStatus 408 restarting transport");
                networkChanged();
            }
            EventData pendingEvent;
            // Removing under the map's lock means each confirmation id is dispatched at most once;
            // a second status for the same id ends in the not-found log.
            synchronized (sEventPendingTransactionMap) {
                pendingEvent = sEventPendingTransactionMap.remove(confirmationId);
            }
            if (pendingEvent != null) {
                IEventFactory factory = EventFactoryProvider.getFactoryByType(pendingEvent.getType(),
                        pendingEvent.getSubtype());
                if (factory != null) {
                    // Only 2xx counts as success. For example, 202 gives OK, while 404 or the 408
                    // above gives FAILED.
                    IEventFactory.Status status = (statusCode >= 200 && statusCode < 300) ? IEventFactory.Status.OK
                            : IEventFactory.Status.FAILED;
                    factory.dispatchEventConf(sContext, pendingEvent, status, statusCode);
                }
            } else {
                Log.e("onPagerStatus not found pending transaction for confId:" + confirmationId);
            }
        }

        @Override
        public void onCallAudioMediaState(int callId, int mediaState) {
            // Media state codes are passed through unchanged; receivers match them to a call by
            // EXTRA_CALL_ID.
            Intent intent = new Intent("com.norvilia.yungo.MEDIASTATE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", callId);
            intent.putExtra("EXTRA_AUDIO_MEDIA_STATE", mediaState);
            broadcastIntent(intent);
        }

        @Override
        public void onCallVideoMediaState(int callId, int video_mode) {
            Intent intent = new Intent("com.norvilia.yungo.VIDEOMODE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", callId);
            intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", video_mode);
            broadcastIntent(intent);
        }

        @Override
        public void onCallRemoteVideoOfferCallback(int callId) {
            Intent intent = new Intent("com.norvilia.yungo.INTENT_REMOTE_VIDEO_OFFER");
            intent.putExtra("EXTRA_CALL_ID", callId);
            broadcastIntent(intent);
        }

        @Override
        public void onMWI(int accId, String bodyText) {
            Intent intent = new Intent("com.norvilia.yungo.MWI");
            intent.putExtra("EXTRA_MESSAGE_BODY", bodyText);
            broadcastIntent(intent);
        }

        @Override
        public void onPresence(String fullUri, int status, String statusText) {
            Intent intent = new Intent("com.norvilia.yungo.SIP_PRESENCE");
            intent.putExtra("EXTRA_URI", fullUri);
            intent.putExtra("EXTRA_STATUS", status);
            intent.putExtra("EXTRA_STATUS_INFO", statusText);
            broadcastIntent(intent);
        }

        @Override
        public void onPresenceSubscriptionRequest(String uri) {
            Intent intent = new Intent("com.norvilia.yungo.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
            intent.putExtra("EXTRA_URI", uri);
            broadcastIntent(intent);
        }

        @Override
        public void onRlmiNotifyCallback(String contentTypeText, String content) {
            Intent intent = new Intent("com.norvilia.yungo.SIP_PRESENCE_NOTIFY");
            intent.putExtra("EXTRA_CONTENT_TYPE", contentTypeText);
            intent.putExtra("EXTRA_CONTENT", content);
            broadcastIntent(intent);
        }

        @Override
        public void onInfoCallback(String uri, String body) {
            Log.d("PJSIPManager info from:" + uri);
            Intent intent = new Intent("com.norvilia.yungo.SIP_INFO_MSG");
            intent.putExtra("EXTRA_URI", uri);
            intent.putExtra("EXTRA_SIP_INFO_BODY", body);
            broadcastIntent(intent);
        }

        @Override
        public void onAccountSet() {
            Log.d("PJSIPManager Account set");
            // This broadcast carries no extras, only the action.
            Intent intent = new Intent("com.norvilia.yungo.SIP_ACOUNTS_MSG");
            broadcastIntent(intent);
        }

    };

    /**
     * Only static members exist, so no instance is ever needed.
     */
    private PJSIPManager() {
        // noop
    }

    /**
     * Depends only on the account id, not on isInited; the id goes back to -1 only when
     * removeAccount succeeds.
     */
    public static boolean isCreatedAccount() {
        return sAccountId >= 0;
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    /**
     * Creates PJSIP.
     */
    public static int create() {
        // Returns the wrapper's status code unchanged, without touching any cached state.
        return PJSIPWrapper.create();
    }

    /**
     * Initializes PJSIP.
     * 
     * @throws PJSIPException
     * 
     */
    public synchronized static void init(Context context) throws PJSIPException {
        // Runs under the class lock like most entry points. The listener is installed and the
        // configuration pushed before PJSIPWrapper.init, and main runs only after init returns 0.
        // isInited is set only when both calls return 0, so any failure throws and leaves every
        // guarded method a no-op.
        AndroidSettings settings = VippieApplication.getSettings();

        int transport = settings.getTransport();
        Log.v("SipService: Transport mode: " + Settings.Transport.getText(transport));

        sTransport = transport;

        String srvRecordsDomain = null;

        boolean presencePublish = settings.isSipPresencePublishEnabled();
        boolean isPush = settings.isPushNotificationEnabled();

        // Push registration starts before the stack is initialised, and isPush is also passed to
        // the wrapper init.
        if (isPush) {
            VippieApplication.registerPushNotificationService();
        }
        Log.d("PJSIPManager.init: transport=" + Settings.Transport.getText(transport) + " ,srvRecordsDomain="
                + srvRecordsDomain);

        // Each init installs a fresh listener; release sets it back to null.
        PJSIPWrapper.setListener(new PJSIPListenerImpl());

        initPjSipConfig(settings);

        int status = PJSIPWrapper.init(context, transport, srvRecordsDomain, presencePublish, isPush, true);
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.init: " + status);
        }

        status = PJSIPWrapper.main();
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.main(): " + status);
        }
        isInited = true;
    }

    /**
     * Order of configuration: NAT traversal, then user agent, then media encryption;
     * reloadNatTraversal re-runs only the first step.
     */
    private static void initPjSipConfig(AndroidSettings settings) {
        setNatTraversal(settings);
        setUserAgent();
        setTransportStreamEncription(settings);
    }

    private static void setNatTraversal(AndroidSettings settings) {
        setOutboundProxy(settings);
        setStunServer(settings);
        setIceEnabled(settings);
        setTurnServer(settings);
    }

    private static void setOutboundProxy(AndroidSettings settings) {
        // the configured outbound proxy is read but not used, no proxy is set
        settings.getOutboundProxy();
        final String outboundproxy = null;
        String proxy = null;
        if (!isNullOrEmpty(outboundproxy)) {
            proxy = outboundproxy.startsWith("sip:") ? outboundproxy : "sip:" + outboundproxy + addTransportTag();
        }

        Log.d("PJSipManager.setOutboundProxy=" + proxy);

        PJSIPWrapper.setOutboundProxy(proxy);
    }

    /**
     * DISCOVER_STUN reuses the SIP server host as the STUN server, STUN_SERVER keeps the
     * configured value, and any other mode disables STUN. An empty result becomes null, so for
     * example DISCOVER_STUN with an empty SIP server sends null to the wrapper.
     */
    private static void setStunServer(AndroidSettings settings) {
        String stunServer = settings.getStunServer();

        switch (settings.getStunMode()) {
            case Settings.StunMode.DISCOVER_STUN:
                stunServer = settings.getSipServer();
            break;
            case Settings.StunMode.STUN_SERVER:
                // no operation - use static server
            break;
            default:
                stunServer = null;
            break;
        }

        stunServer = isNullOrEmpty(stunServer) ? null : stunServer;

        Log.d("PJSipManager.setStunServer=" + stunServer);

        PJSIPWrapper.setStunServer(stunServer);
    }

    private static void setIceEnabled(AndroidSettings settings) {
        boolean ice = settings.isIceEnabled();

        Log.d("PJSipManager.setIceEnabled=" + ice);

        PJSIPWrapper.setIceEnabled(ice);
    }

    /**
     * When TURN is disabled the wrapper is not called at all, so nothing is sent to it.
     */
    private static void setTurnServer(AndroidSettings settings) {
        boolean enabled = settings.isTurnEnabled();
        if (!enabled) {
            return;
        }
        String turnServer = settings.getTurnServer();
        String realm = settings.getTurnRealm();
        String username = settings.getTurnUsername();
        String password = settings.getTurnPassword();

        // The password is replaced by asterisks in the log; only the wrapper call receives the
        // real value.
        Log.d(String.format("PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s,password=%s",
                enabled, turnServer, realm, username, "***"));

        PJSIPWrapper.setTurnServer(enabled, turnServer, realm, username, password);
    }

    /**
     * Only the ZRTP mode sends a config file path, resolved through sContext, so sContext must be
     * set before init when ZRTP is selected; every other mode sends an empty string.
     */
    private static void setTransportStreamEncription(AndroidSettings settings) {
        int transportStream = settings.getSecurityTransport();

        final int secureSignalMode = 1;

        Log.d(String.format("PJSIPManager.security transport stream encription: %s, secureSignalMode: %d",
                Settings.TransportStream.getText(transportStream), secureSignalMode));
        /* set signaling transport stream encription, ZRTP needs its config file */
        String zrtpConfigFile = "";
        if (transportStream == Settings.TransportStream.ZRTP) {
            zrtpConfigFile = settings.getZrtpConfigFile(sContext).getAbsolutePath();
        }
        PJSIPWrapper.setTransportSecurity(transportStream, secureSignalMode, zrtpConfigFile);
    }

    private static void setUserAgent() {
        String userAgent = getUserAgent();
        PJSIPWrapper.setUserAgent(userAgent);
    }

    /**
     * With customUserAgent empty, the value is built from a fixed product prefix, the app version,
     * the Android release and the device model, with no space before the model, as in
     * prefix/version (Android release)model.
     */
    public static String getUserAgent() {
        final String customUserAgent = "";
        String userAgent;
        if (!"".equals(customUserAgent)) {
            userAgent = customUserAgent;
        } else {
            userAgent = "YunGO/" + VersionManager.getAppVersion() + " (Android "
                    + Build.VERSION.RELEASE + ")" + Build.MODEL;
        }

        Log.d("PJSIPManager.init: userAgent=" + userAgent);
        return userAgent;
    }

    /**
     * Releases PJSIP.
     * 
     * @throws PJSIPException
     */
    public synchronized static void release() throws PJSIPException {
        // Calling this twice is harmless: the second call sees isInited false and returns. The
        // flag is cleared first so guarded methods stop at once. Pending transactions are dropped,
        // so a late onPagerStatus finds nothing and logs not-found.
        if (!isInited) {
            Log.v("PJSIPManager release ignored - already released");
            return;
        }
        isInited = false;
        synchronized (sEventPendingTransactionMap) {
            if (!sEventPendingTransactionMap.isEmpty()) {
                Log.w("PJSIPManager there are " + sEventPendingTransactionMap.size()
                        + " pending transactions. It can cause memory leaks. Track it carefully!");
            }
            sEventPendingTransactionMap.clear();
        }
        // Accounts are removed before the stack is released, and the listener is cleared even when
        // release fails; the failure is thrown only afterwards.
        removeAccounts();
        int status = PJSIPWrapper.release();

        PJSIPWrapper.setListener(null);
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.release(): " + status);
        }
    }

    /**
     * Registers pjsip user
     * 
     * @throws PJSIPException
     * 
     */
    public synchronized static void register() throws PJSIPException {
        // The cached account id is passed as is, even -1 when no account has been created yet.
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring register");
            return;
        }
        Log.d("PJSIPManager register accound id:" + sAccountId);
        PJSIPWrapper.registerAccount(sAccountId);
    }

    /**
     * The push-triggered flag is always false on this path. A negative id from the wrapper has
     * already replaced sAccountId when this throws, so isCreatedAccount becomes false too.
     */
    public synchronized static void createOrModifyAccount() throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring register");
            return;
        }

        final Settings settings = VippieApplication.getSettings();

        VippieApplication.releaseSettings();

        createOrModifyAccount(settings.getUserName(), settings.getPassword(), settings.getSipServer(),
                settings.getSipPort(), settings.getAuthUserName(), settings.getDisplayName(),
                settings.getAllowContactRewrite(), false);

        Log.d("PJSIPManager createOrModifyAccount: id=" + sAccountId);

        if (sAccountId < 0) {
            throw new PJSIPException("PJSIPWrapper.register(): accountId=" + sAccountId);
        }
    }

    /**
     * Also triggered from onPagerStatus on a 408; it uses the current account id.
     */
    public synchronized static void networkChanged() {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring networkChanged");
            return;
        }
        PJSIPWrapper.networkChanged(sAccountId);
    }

    /**
     * Unregisters pjsip user from the sip server.
     */
    public synchronized static void unregister() {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring unregister");
            return;
        }
        PJSIPWrapper.unregisterAccount(sAccountId);
    }

    /**
     * Any exception from release, runtime ones included, is logged as a warning instead of being
     * thrown.
     */
    private static void releaseSafely() {
        try {
            release();
        } catch (Exception e) {
            Log.w("PJSIPManager error in release: " + e);
        }
    }

    /**
     * Not initialised returns -1, but no account throws, so callers must handle both. The caller's
     * uri object is modified: its port becomes the account port and its params the transport tag.
     * On success the wrapper's call id, always 0 or more, is returned.
     */
    public synchronized static int makeCall(SipUri uri, boolean isVideoCallRequested, boolean disableIceForCall)
            throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call");
            return -1;
        }
        if (sAccountId < 0) {
            throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
        }

        uri.setPort(sPort);
        uri.setParams(addTransportTag());

        Log.d(String.format("PJSIPManager make call - uri: %s", uri));

        int ret = PJSIPWrapper.makeCall(sAccountId, uri.getFullUriWithPrefix(), isVideoCallRequested,
                disableIceForCall);

        if (ret < 0) {
            throw new PJSIPException("PJSIPWrapper.makeCall: callId=" + ret);
        }

        return ret;
    }

    /**
     * Unlike makeCall, the uri keeps its own port, and getFullUriString is sent instead of
     * getFullUriWithPrefix, together with the replace header.
     */
    public synchronized static int makeCallToParking(SipUri uri, boolean isVideoCallRequested, String replaceHeader)
            throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call");
            return -1;
        }
        if (sAccountId < 0) {
            throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
        }

        uri.setParams(addTransportTag());

        Log.d(String.format("PJSIPManager make call - uri: %s replaceHeader:%s", uri, replaceHeader));

        int ret = PJSIPWrapper.makeCallToParking(sAccountId, uri.getFullUriString(), isVideoCallRequested, replaceHeader);

        if (ret < 0) {
            throw new PJSIPException("PJSIPWrapper.makeCall: callId=" + ret);
        }

        return ret;
    }

    public synchronized static void releaseCall(int callId) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring release call");
            return;
        }
        // A negative id is logged and skipped, so hanging up a call that never got an id does not
        // throw.
        if (callId >= 0) {
            int ret = PJSIPWrapper.hangupCall(callId);
            if (ret != 0) {
                throw new PJSIPException("PJSIPWrapper.makeCall: status=" + ret);
            }
        } else {
            Log.w("PJSIPManager releasing call with id < 0 ignored");
        }
    }

    public static synchronized void acceptCall(int callId, boolean isVideoCallRequested) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring accept call");
            return;
        }
        if (callId >= 0) {
            // Answers the call, optionally with video.
            answerCall(callId, SipStatusCodes.OK, isVideoCallRequested);
        } else {
            Log.w("PJSIPManager answering call with id < 0 ignored");
        }
    }

    public synchronized static void rejectCall(int callId) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring reject call");
            return;
        }
        if (callId >= 0) {
            // Rejects the call as busy, always without video.
            answerCall(callId, SipStatusCodes.BUSY_HERE, false);
        } else {
            Log.w("PJSIPManager rejecting call with id < 0 ignored");
        }
    }

    /**
     * Re-checks isInited because it runs under the same reentrant class lock as its callers; any
     * non-zero wrapper status becomes an exception.
     */
    private static synchronized void answerCall(int callId, int code, boolean video) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring answer call");
            return;
        }
        int ret = PJSIPWrapper.answerCall(callId, code, video);
        if (ret != 0) {
            throw new PJSIPException("PJSIPWrapper.answerCall: status=" + ret);
        }
    }

    /**
     * Returns an empty string rather than null when the stack is not initialised.
     */
    public static synchronized String getCallInfo(int callId) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring answer call");
            return "";
        }
        Log.v("INFO: " + PJSIPWrapper.getCallInfo(callId));
        return PJSIPWrapper.getCallInfo(callId);
    }

    public synchronized static void dialDTMF(int callId, String digits, int duration) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring dial DTMF");
            return;
        }
        int ret = PJSIPWrapper.dialDTMF(callId, digits, duration);
        if (ret != 0) {
            throw new PJSIPException("PJSIPWrapper.dialDTMF: status=" + ret);
        }
    }

    /**
     * Runs without the class lock, and a non-zero wrapper status throws.
     */
    public static void setCallHold(int callId, boolean hold) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call hold");
            return;
        }
        int ret = PJSIPWrapper.setCallHold(callId, hold);
        if (ret != 0) {
            throw new PJSIPException("PJSIPWrapper.setCallHold: status=" + ret);
        }
    }

    public static void setCallReinvite(int callId) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call set video");
            return;
        }
        int ret = PJSIPWrapper.setCallReInvite(callId);
        if (ret != 0) {
            throw new PJSIPException("PJSIPWrapper.setCallReinvite: status=" + ret);
        }
    }

    public synchronized static void addToConference(int callId) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring add to conference");
            return;
        }
        PJSIPWrapper.addToConference(callId);
    }

    public synchronized static void removeFromConference(int callId) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring remove from conference");
            return;
        }
        PJSIPWrapper.removeFromConference(callId);
    }

    /**
     * Sets only the transport params; unlike makeCall, the target URI keeps its own port.
     */
    public static void transferCall(int callId, SipUri uri) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring transfer call");
            return;
        }
        uri.setParams(addTransportTag());

        int ret = PJSIPWrapper.transferCall(callId, uri.getFullUriWithPrefix());
        if (ret != 0) {
            throw new PJSIPException("PJSIPWrapper.transferCall: status=" + ret);
        }
    }

    public synchronized static void transferCalls(int callIdFrom, int callIdTo) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring transfers calls");
            return;
        }
        int ret = PJSIPWrapper.transferCalls(callIdFrom, callIdTo);
        if (ret != 0) {
            throw new PJSIPException("PJSIPWrapper.transferCalls: status=" + ret);
        }
    }

    /**
     * Guarded by account existence rather than the init flag. A one-character body is padded with
     * a space, so "5" is sent as "5 ", and the log reports the unpadded length. The caller's uri
     * gets the account port and transport tag.
     */
    public static void sendInfo(String body, SipUri uri, String mimeType, String confIrmationId) throws PJSIPException {
        if (!isCreatedAccount()) {
            Log.w("PJSIPManager not inited - send info");
            return;
        }

        String from = getMyURI().getFullUriString();

        String paddedBody = (body.length() == 1) ? body + " " : body;

        uri.setPort(sPort);
        uri.setParams(addTransportTag());

        Log.d(String.format("PJSIPManager - send info - uri: %s from: %s callId: %smessage: %d char(s)", uri, from,
                confIrmationId, body.length()));

        int ret = PJSIPWrapper.sendInfo(sAccountId, paddedBody, uri.getFullUriWithPrefix(), from, mimeType,
                confIrmationId);

        Log.d(String.format("PJSIPWrapper send info - status: %d uri: %s", ret, uri));

        if (ret != 0) {
            throw new PJSIPException("PJSIPWrapper.sendInfo: status=" + ret);
        }
    }

    /**
     * Returns -1 without an account. If the confirmation id is already pending, the message is not
     * sent again and 0 is returned. On a 0 status the event is recorded as pending until
     * onPagerStatus removes it; a failed send is not recorded.
     */
    public static int sendMessage(EventData event) {
        if (!isCreatedAccount()) {
            Log.w("PJSIPManager not inited - send message");
            return -1;
        }
        synchronized (sEventPendingTransactionMap) {
            if (sEventPendingTransactionMap.containsKey(event.getConfId())) {
                Log.d("PJSIPManager - message already in pending transactions. Send canceled for confId:"
                        + event.getConfId());
                return 0;
            }
        }
        String message = event.getSipFormatedBody();
        String from = getMyURI().getFullUriString();

        // Same single-character padding as sendInfo: "k" goes out as "k ".
        String body = (message.length() == 1) ? message + " " : message;

        // Messages are always sent as plain text, whatever the event type.
        String mimeType = "text/plain";

        SipUri uri = event.getRemoteSipUri();

        // Only the params are set here; the remote URI keeps its own port, unlike sendInfo.
        uri.setParams(addTransportTag());

        Log.d(String.format(
                "PJSIPManager - send message - uri: %s from: %s uri1: %s message: %d char(s) confirmationId: %s", uri,
                from, uri, (message == null) ? -1 : message.length(), event.getConfId()));

        int ret = PJSIPWrapper.sendSMS(sAccountId, body, uri.getFullUriWithPrefix(), from, mimeType, null,
                event.getConfId());

        Log.d(String.format("PJSIPWrapper sendSMS - status: %d uri: %s", ret, uri));

        if (ret == 0) {
            synchronized (sEventPendingTransactionMap) {
                sEventPendingTransactionMap.put(event.getConfId(), event);
            }
        }

        return ret;
    }

    public synchronized static void setCodecPriority(String codec, int priority, int rate) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring set codec priority");
            return;
        }
        PJSIPWrapper.setCodecPriority(codec, priority, rate);
    }

    /**
     * Returns -1 when not initialised; otherwise the wrapper's result for the current account.
     */
    public synchronized static int publishMyPresence(int status, String statusText) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring publishMyPresence");
            return -1;
        }
        return PJSIPWrapper.publishMyPresence(sAccountId, status, statusText);
    }

    /*
     * subscribe == true - subscribe uri == false - unsubscribe uri
     */
    public synchronized static int subscribeForPresence(SipUri uri, boolean subscribe) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring subscribeForPresence");
            return -1;
        }

        // The target URI is modified in place, with the account port and transport tag, before
        // being sent as a full URI string.
        uri.setPort(sPort);
        uri.setParams(addTransportTag());

        Log.w(String.format("PJSIPManager subscribe to presence:%s subscribe:%b", uri, subscribe));
        return PJSIPWrapper.subscribeForPresence(uri.getFullUriString(), subscribe);
    }

    public synchronized static int sendPresenceSubscribeRequestResponse(String uri, boolean allow) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring sendPresenceSubscribeRequestResponse");
            return -1;
        }
        return PJSIPWrapper.sendPresenceSubscribeRequestResponse(sAccountId, uri, allow);
    }

    /**
     * Caches the account fields, turning empty display and auth names into null. The registrar URI
     * carries the transport tag, the proxy is the same URI with ";hide" appended, and the From
     * value also carries the display name. For TCP the registrar ends in ";lr;transport=tcp" and
     * the proxy in ";lr;transport=tcp;hide".
     */
    private static void createOrModifyAccount(String username, String password, String server, int port,
            String authusername, String displayname, boolean allowContactRewrite, boolean isPushTriggeredFlow)
            throws PJSIPException {
        sServer = server;
        sUserName = username;
        sDisplayName = displayname;
        sAuthUserName = authusername;
        sPort = port;

        sDisplayName = isNullOrEmpty(sDisplayName) ? null : sDisplayName;
        sAuthUserName = isNullOrEmpty(sAuthUserName) ? null : sAuthUserName;

        SipUri serverUri = new SipUri(sUserName, sServer, sPort, "", addTransportTag());

        String reguri = serverUri.getFullUriString();
        String proxy = serverUri.getFullUriString() + ";hide";

        serverUri.setDisplayName(sDisplayName);
        String from = serverUri.getFullUriString();
        sRegistrationStatus = -1;

        String sipInstance = prepareSipInstanceFromDeviceId();

        Log.d(String.format("SIP createOrModifyAccount: from=%s reguri=%s instance=%s", from, reguri, sipInstance));
        // The auth name falls back to the user name when empty, and the current account id, -1
        // when none, is passed along with the new settings.
        int accid = PJSIPWrapper.createOrModifyAccount(from, reguri, "*", sAuthUserName != null ? sAuthUserName
                : sUserName, password, proxy, true, allowContactRewrite, isPushTriggeredFlow, sipInstance, sAccountId);

        sAccountId = accid;
    }

    /**
     * Wraps the device id in angle brackets as a urn:uuid value, giving the form <urn:uuid:ID>.
     */
    private static String prepareSipInstanceFromDeviceId() {
        String deviceiD = DeviceId.getDeviceIdSipInstanceLikeFormat();
        String ret = String.format("<urn:uuid:%s>", deviceiD);
        return ret;
    }

    /**
     * Any successful removal resets sAccountId to -1, whichever id was removed; negative ids are
     * skipped.
     */
    private static void removeAccount(int accountId) {
        if (accountId >= 0) {
            int res = PJSIPWrapper.removeAccount(accountId);
            if (res == 0) {
                sAccountId = -1;
                Log.d("PJSIPManager: account removed: id=" + accountId);
            } else {
                Log.d("PJSIPManager: cannot remove account: id=" + accountId);
            }
        }
    }

    /**
     * Removes every account the wrapper reports, not only the cached one.
     */
    private static void removeAccounts() {
        int[] ids = PJSIPWrapper.getAccounts();
        for (int accountId : ids) {
            removeAccount(accountId);
        }
    }

    /**
     * Rebuilt on each call from the cached fields, so it reflects the last createOrModifyAccount
     * call.
     */
    private static SipUri getMyURI() {
        return new SipUri(sUserName, sServer, sPort, sDisplayName, addTransportTag());
    }

    private static boolean isNullOrEmpty(String text) {
        return text == null || text.equals("");
    }

    public static int getAccountID() {
        return sAccountId;
    }

    /**
     * Reports 0 while there is no account; otherwise the last callback value, which is -1 right
     * after an account change.
     */
    public static int getRegistrationStatus() {
        return sAccountId < 0 ? 0 : sRegistrationStatus;
    }

    /**
     * Blocking DNS lookup through InetAddress; an unknown host becomes a PJSIPException instead of
     * a null result.
     */
    public static String resolveDomain(String domain) throws PJSIPException {
        try {
            return InetAddress.getByName(domain).getHostAddress();
        } catch (UnknownHostException e) {
        }
        throw new PJSIPException("Cannot resolve domain address.");
    }

    /**
     * setPackage keeps the broadcast inside this app, so only this package's receivers get it.
     */
    private static final void broadcastIntent(Intent intent) {
        if (sContext != null) {
            intent.setPackage(sContext.getPackageName());
            sContext.sendBroadcast(intent);
        }
    }

    /**
     * TCP gives ";lr;transport=tcp", TLS gives ";lr;transport=tls", and UDP or any other value
     * gives an empty string, so UDP URIs carry no transport parameter.
     */
    private static String addTransportTag() {
        String proxyString = "";
        switch (sTransport) {
            case Settings.Transport.TCP:
                proxyString = ";lr;transport=tcp";
            break;
            case Settings.Transport.TLS:
                proxyString = ";lr;transport=tls";
            break;
            default:
            break;
        }
        return proxyString;
    }

    /**
     * The tag is appended directly to the string, so with TLS a list URI gains
     * ";lr;transport=tls".
     */
    public synchronized static int rlmiSubscribeToList(String listUri) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring rlmiSubscribeToList");
            return -1;
        }

        String listURI = listUri + addTransportTag();
        Log.w(String.format("PJSIPManager rlmi subscribe to presence list:%s", listURI));
        return PJSIPWrapper.rlmiSubscribeToList(sAccountId, listURI);
    }

    public static synchronized boolean isInited() {
        return isInited;
    }

    public synchronized static int rlmiUnsubscribeFromList(String listUri) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring rlmiUnsubscribeFromList");
            return -1;
        }

        // The list URI is passed unchanged, without a transport tag.
        return PJSIPWrapper.rlmiUnsubscribeFromList(sAccountId, listUri);
    }

    /**
     * Re-reads the settings and re-applies outbound proxy, STUN, ICE and TURN to the running
     * stack, without the class lock; the user agent and encryption settings are left as they are.
     */
    public static void reloadNatTraversal() {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring reloadNatTraversal");
            return;
        }
        setNatTraversal(VippieApplication.getSettings());
    }
}
