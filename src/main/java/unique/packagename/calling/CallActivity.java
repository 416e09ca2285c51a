/*
 * Runs the screen for one or more WebRTC-backed SIP calls. Static helpers build the launch intent,
 * and onCreate wires together the GL video renderers, the audio manager, the proximity sensor, the
 * SIP signaling client (appRtcClient) and the call-control fragment. The intent becomes an
 * ISipCall through createSipCallFromIntent and createCall and is handed to appRtcClient. Room
 * parameters from signaling are cached until the peer connection factory exists, because the
 * factory is only built once the GL view is ready. Local SDP then flows back out through
 * onLocalDescription, and most callbacks are re-posted to the UI thread. disconnect() releases
 * every shared client, nulls the fields that other methods check, and finishes the activity.
 */
package unique.packagename.calling;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.calling.AppRTCClient;
import com.jalvatra.calling.ConferenceCall;
import com.jalvatra.calling.SipCall;
import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipStatusCodes;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoFragment;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.action.GcCreateAction;
import unique.packagename.notification.CallNotificationBuilder;
import unique.packagename.settings.CallthroughActivity;
import unique.packagename.sip.ParkingSipCall;
import unique.packagename.util.KeyguardUtil;
import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;
import unique.packagename.util.connection.NetworkConnectionMonitor;

/**
 * Acts as the hub between three parties: the signaling client's callbacks (SignalingEvents), the
 * peer connection client's callbacks (PeerConnectionEvents), and the call fragment's user actions
 * (ICallControllingEvents). It also receives the contact-picker callbacks used when adding or
 * transferring a call. It is subclassed through the protected hooks getLayoutId,
 * initUiDecorations, initFragments and isEnabledStatistics.
 */
public class CallActivity extends VippieActionBarActivity implements AppRTCClient.SignalingEvents,
        PeerConnectionEvents, ICallControllingEvents, ContactsCursorFragmentAbstract.IContactNumberChoose,
        ContactInfoFragment.IPhoneNumberChoose, ContactsCursorFragmentAbstract.IPhoneNumberChoose {

    /**
     * Keys read back in onCreate and createSipCallFromIntent. EXTRA_CALL_TYPE carries an
     * ISipCall.Type int and is treated as OUTGOING when absent.
     */
    public static final String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";
    public static final String EXTRA_CALL_URI = "EXTRA_CALL_URI";
    public static final String EXTRA_CALL_VIDEO = "EXTRA_CALL_VIDEO";
    public static final String EXTRA_CALL_SPEAKER = "EXTRA_CALL_SPEAKER";
    public static final String EXTRA_CONTACT = "contact";
    /**
     * When this flag is true, onNewIntent does not create a new call, so a relaunch from the
     * notification only brings the screen forward.
     */
    public static final String EXTRA_LAUNCH_FROM_NOTIFICATION = "calling.launch.from.notification";
    public static final String EXTRA_PUSH_EXTRA_HEADER = "calling.push.header";
    public static final String EXTRA_SCREEN_LOCK = "calling.screenLock";
    protected static final String EXTRA_CONTENT_FRAGMENT = "calling.extraContentFragment";

    /**
     * Broadcast action listened for by OnPushCallCancelReceiver. That receiver is registered only
     * while a PUSH call exists, and it tears the whole screen down.
     */
    public static final String ON_PUSH_CALL_CANCEL_FILTER = "push.on_call_canceled";

    /**
     * Tag under which onCreate adds mCallFragment to the call container.
     */
    static final String MAIN_FRAGMENT = "calling.mainFragment";

    private static final String TAG = CallActivity.class.getSimpleName();

    /**
     * One minute. The no-answer timer is scheduled only for incoming or push calls created in
     * onCreate; callConnected cancels it, and if it fires the handler calls disconnect().
     */
    private static final int NO_PICK_UP_PHONE_DELAY  = 60000;

    /**
     * The `what` codes handled by ActiveCallViewHandler.
     */
    private static final int MSG_SET_VIEWS_VISIBILITY = 1;
    private static final int MSG_NETWORK_CHANGED      = 3;
    private static final int MSG_INCOMING_CALL_NO_RESPONSE = 4;

    /**
     * Stored in mPickPhoneMode when the picker opens, so onPhoneChosen knows whether the chosen
     * number starts a new call or receives a transfer.
     */
    private static final String PICK_PHONE_FOR_ADD = "addPhone";
    private static final String PICK_PHONE_FOR_TRANSFER = "transferPhone";

    /**
     * Renderer rectangles in percent of the GL view, as VideoRendererGui expects. The local
     * preview covers 0,0,100,100 while connecting and shrinks to a 25x25 box at 2,2 once both
     * directions carry video.
     */
    private static final int LOCAL_X_CONNECTING    = 0;
    private static final int LOCAL_Y_CONNECTING    = 0;
    private static final int LOCAL_WIDTH_CONNECTING  = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    private static final int LOCAL_X_CONNECTED     = 2;
    private static final int LOCAL_Y_CONNECTED     = 2;
    private static final int LOCAL_WIDTH_CONNECTED   = 25;
    private static final int LOCAL_HEIGHT_CONNECTED  = 25;
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH  = 100;
    private static final int REMOTE_HEIGHT = 100;

    /**
     * Checked one by one in onCreate; the first one not granted finishes the activity with
     * RESULT_CANCELED.
     */
    private static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.RECORD_AUDIO",
            "android.permission.INTERNET"};

    /**
     * Static so isRunning() can be asked without an instance. It is set in onStart and cleared by
     * onStop, disconnect and onDestroy; disconnectWithErrorMessage reads it to decide whether a
     * dialog can be seen.
     */
    private static boolean activityRunning;
    /**
     * Holds the runtime class from onCreate so getClassInstance returns a subclass when one is
     * showing. It is reset to null in onDestroy.
     */
    private static Class<? extends CallActivity> sClassInstance;

    private ActiveCallViewHandler mHandler = new ActiveCallViewHandler();

    /**
     * Stays null until the GL view is ready and createPeerConnectionFactory runs, and returns to
     * null in disconnect(). Most callers null-check it for that reason.
     */
    protected PeerConnectionClient peerConnectionClient = null;
    private AppRTCClient appRtcClient;
    private AppRTCAudioManager audioManager = null;
    private AppRTCProximitySensor proximitySensor = null;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    /**
     * Filled by onConnectedToRoomInternal even when the factory is not ready, so
     * createPeerConnectionFactory can replay the connection. delegateToNewPeerConnection reads its
     * iceServers.
     */
    private AppRTCClient.SignalingParameters signalingParameters;

    private RendererCommon.ScalingType scalingType;
    private GLSurfaceView videoView;

    protected CallBaseFragment mCallFragment;

    private Toast logToast;
    /**
     * Set only by the first reportError, so later errors show no further dialogs. It also makes
     * disconnect() return RESULT_CANCELED.
     */
    private boolean isError;
    /**
     * Becomes true in onIceConnected. Until then showControlFragments does nothing, and
     * disconnect() reports RESULT_CANCELED.
     */
    private boolean iceConnected;
    /**
     * Once remote video has appeared, losing it shows the "remote video paused" text instead of
     * leaving the view blank.
     */
    private boolean remoteVideoEnabledEver = false;
    /**
     * Set at the start of disconnect(). If the factory is created after that,
     * createPeerConnectionFactory calls disconnect() again so the newly made client is closed as
     * well.
     */
    private boolean isDisconnectInProgress = false;
    private long callStartedTimeMs = 0;

    /**
     * Registered lazily and nulled on unregister, so disconnect() unregisters each receiver at
     * most once.
     */
    private BroadcastReceiver mOnPushCallCanceled = null;
    private ContentObserver mOnJoinToGcConference = null;

    private BroadcastReceiver mOnIncomingNativeCall = null;

    /**
     * The last media directions applied with initNeedsButtonsStates true. Hold updates pass false,
     * so these survive a hold and are restored when the session resumes.
     */
    private boolean mVideoLocalEnable = false;
    private boolean mVideoRemoteEnable = false;
    private String mPickPhoneMode;
    private TextView infoText;
    /**
     * Zero means the window brightness has not been captured yet; see
     * onProximitySensorChangedState.
     */
    private float lastSeenBrightness;
    /**
     * Run by finish() before the activity closes. It is set when the call moves into a group-chat
     * conference.
     */
    private IPostAction mPostFinishAction;

    /**
     * Once the user toggles the speaker, onCallMediaStateChanged stops switching between earpiece
     * and speaker on its own.
     */
    private boolean mSpeakerManuallyChanged = false;

    /**
     * Reconnection trigger: when a network becomes available, MSG_NETWORK_CHANGED is queued for
     * 3000 ms later, and the handler then asks the peer client to reconnect. Each availability
     * event queues its own message.
     */
    private INetworkConnectionMonitorListener mNetworkConnectionMonitorListener = new INetworkConnectionMonitorListener() {

        @Override
        public void onNetworkConnectionStateChanged(INetworkConnectionMonitor networkConnectionMonitor, boolean isAvailable, Context connectedNetworkContext) {
            if (isAvailable) {
                mHandler.sendEmptyMessageDelayed(MSG_NETWORK_CHANGED, 3000L);
            }
        }

    };
    private NetworkConnectionMonitor mNetworkConnectionMonitor;

    /**
     * When a renderer shows its first frame, that video direction is marked enabled while the
     * other direction keeps its stored value. The update is posted to the UI thread because it
     * changes views and fragments.
     */
    private class OnRendererEvents implements RendererCommon.RendererEvents {

        private boolean isLocal;

        public OnRendererEvents(boolean isLocal) {
            this.isLocal = isLocal;
        }

        @Override
        public void onFirstFrameRendered() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isLocal) {
                        updateVideoViewsToMediaDirections(true, mVideoRemoteEnable);
                    } else {
                        updateVideoViewsToMediaDirections(mVideoLocalEnable, true);
                    }
                }
            });
        }

        @Override
        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

        }
    }

    /**
     * External URIs take the GSM path, which ignores videoCall; all other URIs become SIP-to-SIP
     * calls with no contact.
     */
    public static void makeOutgoingCall(Context context, SipFormattedUri sipUri, boolean videoCall) {
        if ( sipUri.isExternal() ) {
            makeOutgoingSipToGsmCall(context, sipUri, null);
        } else {
            makeOutgoingSipToSipCall(context, sipUri, null, videoCall);
        }
    }

    public static void makeOutgoingCall(Context context, SipFormattedUri sipUri, Contact contact, boolean videoCall) {
        if ( sipUri.isExternal() ) {
            makeOutgoingSipToGsmCall(context, sipUri, contact);
        } else {
            makeOutgoingSipToSipCall(context, sipUri, contact, videoCall);
        }
    }

    /**
     * Marks the URI external before routing. When call-through is enabled in settings the call
     * goes to CallthroughActivity; otherwise this screen is launched as an audio-only call.
     */
    public static void makeOutgoingSipToGsmCall(Context context, SipFormattedUri sipUri, Contact contact) {
        sipUri.setExternal(true);
        if ( VippieApplication.getSettings().isCallThruEnabled() ) {
            CallthroughActivity.makeCallChosenTypeFromSettings(context, sipUri, contact);
        } else {
            makeOutgoingSipToGsmCallWithoutCallThru(context, sipUri, contact);
        }
    }

    public static void makeOutgoingSipToGsmCallWithoutCallThru(Context context, SipFormattedUri sipUri, Contact contact) {
        sipUri.setExternal(true);
        Intent intent = createOutgoingIntentCall(context, sipUri, contact, false);
        context.startActivity(intent);
    }

    /**
     * Does not launch anything when the contact has blocked the user; checkIsContactcBlocked shows
     * the explanation dialog in that case.
     */
    public static void makeOutgoingSipToSipCall(Context context, SipFormattedUri sipUri, Contact contact, boolean videoCall){
        if ( !checkIsContactcBlocked(context, contact) ) {
            Intent intent = createOutgoingIntentCall(context, sipUri, contact, videoCall);
            context.startActivity(intent);
        }
    }

    /**
     * Only the contact's first buddy phone is checked. A null contact or a null phone gives false.
     * The dialog is shown only when a context is passed, but true is returned either way.
     */
    private static boolean checkIsContactcBlocked(Context context, Contact contact) {
        boolean res = false;
        if ( contact != null && contact.getFirstBuddyPhone()!= null && contact.getFirstBuddyPhone().isContactBlockedYou() ) {
            res = true;
            if ( context != null ) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.blocked_calls_title)
                        .setMessage(context.getString(R.string.blocked_calls_body))
                        .setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
        return res;
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing call screen forward, and that screen
     * receives the intent in onNewIntent and adds the call there. The call type is always OUTGOING
     * here.
     */
    private static Intent createOutgoingIntentCall(Context context, SipFormattedUri sipUri, Contact contact, boolean videoCall) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(CallActivity.EXTRA_CALL_URI, sipUri);
        intent.putExtra(CallActivity.EXTRA_CONTACT, contact);
        intent.putExtra(CallActivity.EXTRA_CALL_VIDEO, videoCall);
        intent.putExtra(CallActivity.EXTRA_CALL_TYPE, ISipCall.Type.OUTGOING);
        return intent;
    }

    /**
     * Hooks that subclasses override to supply another layout, window setup or main fragment.
     */
    protected int getLayoutId() {
        return R.layout.activity_call;
    }

    /**
     * Keeps the soft keyboard hidden and resizes for it, then applies KeyguardUtil's unlock
     * parameters to this window.
     */
    protected void initUiDecorations() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        KeyguardUtil.addUnlockParams(this);
    }

    protected void initFragments(ISipCall call) {
        mCallFragment = CallFragment.newInstance(call);
    }

    /**
     * Order matters here. The GL view setup starts factory creation asynchronously, and the
     * permission check can finish early before any receiver is registered. Audio is started now
     * only for outgoing calls; incoming calls start it in callConnected. The call is created from
     * the intent before the fragment, and the fragment is added before the sensor and network
     * listeners start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Thread.setDefaultUncaughtExceptionHandler applies to every thread in the process, not
        // only this activity.
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));
        // Unchecked cast; getClass() always returns this activity's class or a subclass.
        sClassInstance = (Class<? extends CallActivity>) getClass();

        setContentView(getLayoutId());

        initToolbar();
        initUiDecorations();

        iceConnected = false;
        signalingParameters = null;
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        // Create views.
        videoView = (GLSurfaceView) findViewById(R.id.glview_call);
        infoText = (TextView) findViewById(R.id.info);

        if (videoView != null) {
            // The runnable runs once the GL context exists, which is the earliest point a peer
            // connection can use the renderers' EGL context.
            VideoRendererGui.setView(videoView, new Runnable() {
                @Override
                public void run() {
                    createPeerConnectionFactory();
                }
            });

            // The remote renderer always fills the view, and the local renderer starts full-size
            // on top. updateVideoView reshapes both later.
            remoteRender = VideoRendererGui.create(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType,
                    false);
            VideoRendererGui.setRendererEvents(remoteRender, new OnRendererEvents(false));

            localRender = VideoRendererGui.create(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                    LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);
            VideoRendererGui.setRendererEvents(localRender, new OnRendererEvents(true));

            // Tapping the view brings back the hidden controls only in video mode.
            // showControlFragments restarts the 3-second auto-hide timer.
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mVideoLocalEnable || mVideoRemoteEnable) {
                        showControlFragments(true);
                    }
                }
            });
        }

        // Check for mandatory permissions.
        for (String permission : MANDATORY_PERMISSIONS) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                logAndToast("Permission " + permission + " is not granted");
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }

        final Intent intent = getIntent();
        boolean videoCall = intent.getBooleanExtra(EXTRA_CALL_VIDEO, false);
        boolean useSpeaker = intent.getBooleanExtra(EXTRA_CALL_SPEAKER, false);

        audioManager =
                AppRTCAudioManager.create(this, new AppRTCAudioManager.OnAudioDeviceStateChanged() {
                    @Override
                    public void onSpeakerChanged(boolean on) {
                        if (mCallFragment != null && mCallFragment.isAdded()) {
                            mCallFragment.onSpeakerChanged(on);
                        }
                    }
                });

        proximitySensor = AppRTCProximitySensor.create(this,
                new Runnable() {
                    @Override
                    public void run() {
                        onProximitySensorChangedState();
                    }
                });

        // For outgoing calls, the speaker is used when the call is video or EXTRA_CALL_SPEAKER is
        // set; init's second argument receives that choice. Incoming calls wait for callConnected.
        if (intent.getIntExtra(EXTRA_CALL_TYPE, ISipCall.Type.OUTGOING) == ISipCall.Type.OUTGOING) {
            audioManager.init(this, videoCall || useSpeaker);
        }

        appRtcClient = new SipRTCClient(this, this);

        // Start time for the delay figures logged by callConnected, createPeerConnectionFactory
        // and onConnectedToRoomInternal.
        callStartedTimeMs = System.currentTimeMillis();

        // Returns null when an incoming or push call duplicates one already present; initFragments
        // still runs with that value.
        ISipCall call = createSipCallFromIntent(intent, true);
        initFragments(call);

        if ( mOnJoinToGcConference == null ) {
            mOnJoinToGcConference = new OnJoinToGCConferenceReceiver(new Handler());
            // With the descendant flag true, any group-chat notification URI below CONTENT_URI
            // reaches OnJoinToGCConferenceReceiver.
            getContentResolver().registerContentObserver(EventsContract.GroupChatNotification.CONTENT_URI, true, mOnJoinToGcConference);
        }

        if ( mOnIncomingNativeCall == null ) {
            mOnIncomingNativeCall = new OnIncomingNativeCallReceiver();
            // Phone-state broadcasts let a native GSM call put this call on hold and resume it
            // afterwards.
            registerReceiver(mOnIncomingNativeCall, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }

        Bundle extras = intent.getExtras();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Merges the launch extras into whatever arguments the fragment factory set, so the
        // fragment sees the same call URI, type and flags.
        if ( mCallFragment.getArguments() == null ) {
            mCallFragment.setArguments(extras);
        } else {
            mCallFragment.getArguments().putAll(extras);
        }

        ft.add(R.id.call_fragment_container, mCallFragment, MAIN_FRAGMENT);

        ft.commit();

        // While a picker fragment sits on the back stack, the proximity sensor is paused and the
        // toolbar shown. Once the stack is empty again, the sensor restarts and the toolbar hides.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            proximitySensor.stop();
                            getSupportActionBar().show();
                        } else {
                            proximitySensor.start();
                            getSupportActionBar().hide();
                        }
                    }
                });
            }
        });

        // A listener added here drives the MSG_NETWORK_CHANGED reconnection; onDestroy releases
        // the monitor.
        mNetworkConnectionMonitor = new NetworkConnectionMonitor(this);
        mNetworkConnectionMonitor.init();
        mNetworkConnectionMonitor.addListener(mNetworkConnectionMonitorListener);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                proximitySensor.start();
            }
        });
    }

    /**
     * Left empty because initToolbar sets up the action bar from the layout's Toolbar.
     */
    @Override
    protected void setupActionBar() {
    }

    /**
     * The toolbar stays hidden during the call and appears only while a picker is on the back
     * stack.
     */
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().hide();
    }

    /**
     * Pauses GL rendering and the camera source. Clearing activityRunning makes errors arriving in
     * the background disconnect at once instead of showing a dialog.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        if ( videoView != null ) {
            videoView.onPause();
        }
        activityRunning = false;
        if (peerConnectionClient != null) {
            peerConnectionClient.stopVideoSource();
        }
    }

    /**
     * Mirrors onStop. The video source restarts only if the peer client already exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        if ( videoView != null ) {
            videoView.onResume();
        }
        activityRunning = true;
        if (peerConnectionClient != null) {
            peerConnectionClient.startVideoSource();
        }
    }

    /**
     * disconnect() runs before VideoRendererGui.dispose so the peer connection no longer uses the
     * renderers when the GL resources are released.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        disconnect();
        if (logToast != null) {
            logToast.cancel();
        }
        activityRunning = false;
        sClassInstance = null;

        VideoRendererGui.dispose();

        if (mNetworkConnectionMonitor != null) {
            mNetworkConnectionMonitor.release();
            mNetworkConnectionMonitor = null;
        }

        super.onDestroy();
    }

    /**
     * Returns an empty name.
     */
    @Override
    public String getName() {
        return "";
    }

    @Override
    public void onCallHangUp(int callId) {
        disconnect(callId);
    }

    @Override
    public void onCallHangUpAndChangeActive(int callId) {
        disconnect(callId);
        if ( peerConnectionClient != null ) {
            peerConnectionClient.postExecutor("CALL_DISCONNECT", new Runnable() {
                @Override
                public void run() {
                    switchCall();
                }
            });
        }
    }

    /**
     * Toggles hold on the active call. Returns true only when a hold was requested; resuming, or
     * having no peer client, returns false.
     */
    @Override
    public boolean onCallInitHold() {
        boolean res = false;
        if ( peerConnectionClient != null ) {
            if ( appRtcClient.isOnHold(peerConnectionClient.getActiveCallId()) ) {
                peerConnectionClient.initCallHold(false);
            } else {
                peerConnectionClient.initCallHold(true);
                res = true;
            }
        }
        return res;
    }

    /**
     * Acts only when the requested state differs from the signaling client's current state, so
     * repeated phone-state events do not toggle twice.
     */
    private void callInitHold(boolean hold) {
        if ( peerConnectionClient != null && hold != appRtcClient.isOnHold(peerConnectionClient.getActiveCallId())) {
            peerConnectionClient.initCallHold(hold);
        }
    }

    @Override
    public void onCameraSwitch() {
        if ( peerConnectionClient != null ) {
            peerConnectionClient.switchCamera();
        }
    }

    /**
     * Flips between FILL and FIT and re-lays out the renderers with the stored directions. The new
     * type is returned for the caller to display.
     */
    @Override
    public RendererCommon.ScalingType onVideoScalingSwitch() {
        if (RendererCommon.ScalingType.SCALE_ASPECT_FILL.equals(scalingType)) {
            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        } else {
            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        }
        updateVideoView(mVideoLocalEnable, mVideoRemoteEnable);
        return scalingType;
    }

    private void showControlFragments(boolean show) {
        showControlFragments(show, true);
    }

    /**
     * Nothing happens before ICE connects or while the fragment or client is missing. With
     * hideAfterDelay true, the controls auto-hide after 3000 ms; with false, a pending hide is
     * cancelled so audio-only calls keep them visible.
     */
    private void showControlFragments(boolean show, boolean hideAfterDelay) {
        if (iceConnected && mCallFragment != null && mCallFragment.isAdded() && peerConnectionClient != null) {
            if (hideAfterDelay) {
                mHandler.scheduleHideViewsVisibility(3000);
            } else {
                mHandler.removeHideViewsVisibility();
            }
            // show equal to isHidden means the visibility actually has to change. For example,
            // show=true on a hidden fragment commits ft.show.
            if (show == mCallFragment.isHidden()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (show) {
                    ft.show(mCallFragment);
                } else {
                    ft.hide(mCallFragment);
                }
                // commitAllowingStateLoss because this also runs from the handler, possibly after
                // the state has been saved.
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Three layouts. Both directions: remote fills the view and local sits in a 25% corner box
     * with FIT. Local only: remote collapses to 0x0 and local fills the view. Otherwise: remote
     * fills the view and local collapses. Skipped while finishing.
     */
    private void updateVideoView(boolean videoLocalEnable, boolean videoRemoteEnable) {
        if (!isFinishing()) {
            if (videoRemoteEnable) {
                remoteVideoEnabledEver = true;
                hideInfo();
            } else if (remoteVideoEnabledEver) {
                showInfo(getString(R.string.remote_video_paused, mCallFragment.getActiveDisplayName()));
            }

            if (videoLocalEnable && videoRemoteEnable) {
                VideoRendererGui.update(remoteRender, REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT,
                        scalingType, false);
                VideoRendererGui.update(localRender, LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
                        LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
                        RendererCommon.ScalingType.SCALE_ASPECT_FIT, true);
            } else if (videoLocalEnable) {
                VideoRendererGui.update(remoteRender, 0, 0, 0, 0,
                        scalingType, false);
                VideoRendererGui.update(localRender, 0, 0, 100, 100,
                        scalingType, true);
            } else {
                VideoRendererGui.update(remoteRender, 0, 0, 100, 100,
                        scalingType, false);
                VideoRendererGui.update(localRender, 0, 0, 0, 0,
                        RendererCommon.ScalingType.SCALE_ASPECT_FIT, true);
            }
        }
    }

    /**
     * Runs once ICE connects. A missing client or an earlier error means the call was closed
     * meanwhile, so nothing is set up.
     */
    private void callConnected(final boolean hasVideo) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log.i(TAG, "Call connected: delay=" + delta + "ms");
        if (peerConnectionClient == null || isError) {
            Log.w(TAG, "Call is connected in closed or error state");
            return;
        }

        // Both branches restart audio as ACTIVE; video passes true to init, as an outgoing video
        // call does in onCreate, and hides the controls so the video is unobstructed.
        if ( hasVideo ) {
            audioManager.init(this, true);
            setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE,true, null);
            showControlFragments(false);
        } else {
            audioManager.init(this, false);
            setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE,true, null);
        }

        // Answering cancels the one-minute no-answer timer.
        mHandler.removeMessages(MSG_INCOMING_CALL_NO_RESPONSE);
    }

    protected boolean isEnabledStatistics() {
        return true;
    }

    /**
     * Called from the GL setView callback, so the work is posted to the UI thread. If disconnect()
     * started before the client existed, the new client is closed right away. If signaling
     * finished first, the cached parameters are replayed.
     */
    private void createPeerConnectionFactory() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    final long delta = System.currentTimeMillis() - callStartedTimeMs;
                    Log.d(TAG, "Creating peer connection factory, delay=" + delta + "ms");
                    peerConnectionClient = PeerConnectionClient.getInstance();
                    peerConnectionClient
                            .createPeerConnectionFactory(CallActivity.this, CallActivity.this);
                    if ( isDisconnectInProgress ) {
                        disconnect();
                        return;
                    }
                }
                if (signalingParameters != null) {
                    Log.w(TAG, "EGL context is ready after room connection.");
                    onConnectedToRoomInternal(signalingParameters);
                }
            }
        });
    }

    /**
     * Re-runs the current intent with onCreate false, so no no-answer timer is scheduled again.
     */
    protected void reConnectPeerConnection() {
        if ( peerConnectionClient != null ) {
            createSipCallFromIntent(getIntent(), false);
        }
    }

    /**
     * In a multi-call only callId's connection closes; with a single call, or with no client at
     * all, the whole screen is torn down.
     */
    protected void disconnect(int callId) {
        Log.d(TAG, "disconnect for callId:" + callId);
        if ( peerConnectionClient != null ) {
            if ( peerConnectionClient.isInMultiCall() ) {
                peerConnectionClient.close(callId);
            } else {
                disconnect();
            }
        } else {
            disconnect();
        }
    }

    /**
     * Closes callId's connection after delay ms; transfers use 2000. Does nothing without a
     * client.
     */
    protected void disconnect(int callId, long delay) {
        Log.d(TAG, "disconnect after: " + delay + " for callId:" + callId);
        if ( peerConnectionClient != null ) {
            peerConnectionClient.close(callId, delay);
        }
    }

    @Override
    public void endCall(int callId) {
        if ( appRtcClient != null ) {
            appRtcClient.endCall(callId);
        }
    }

    /**
     * Posted to the UI thread because disconnect() touches views and finishes the activity.
     */
    @Override
    public void noActivePeerConnections() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
    }

    /**
     * Teardown order: signaling calls end first, then receivers and the observer are unregistered,
     * then the peer client, audio and sensor are released. Each field is nulled, so a repeat call
     * skips what is already gone. The result is RESULT_OK only if ICE connected and no error
     * occurred.
     */
    private void disconnect() {
        Log.d(TAG, "disconnect");
        isDisconnectInProgress = true;
        activityRunning = false;
        if (appRtcClient != null) {
            appRtcClient.closeCalls();
            appRtcClient = null;
        }

        if ( mOnPushCallCanceled != null ) {
            unregisterReceiver(mOnPushCallCanceled);
            mOnPushCallCanceled = null;
        }

        if ( mOnJoinToGcConference != null ) {
            getContentResolver().unregisterContentObserver(mOnJoinToGcConference);
            mOnJoinToGcConference = null;
        }

        if ( mOnIncomingNativeCall != null ) {
            unregisterReceiver(mOnIncomingNativeCall);
            mOnIncomingNativeCall = null;
        }

        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (audioManager != null) {
            audioManager.close(this);
            audioManager = null;
        }
        if ( proximitySensor != null ) {
            proximitySensor.stop();
            proximitySensor = null;
        }
        if (iceConnected && !isError) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        if ( !isFinishing()) {
            finish();
        }
    }

    /**
     * Informational only; unlike disconnectWithErrorMessage, dismissing it leaves the call up.
     */
    private void showAlertDialog(String alert) {
        Log.e(TAG, "Show dialog with error: " + alert);
        new AlertDialog.Builder(this)
                .setTitle(getText(R.string.channel_error_title))
                .setMessage(alert)
                .setCancelable(false)
                .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * In the background no dialog would be seen, so the call ends at once. In the foreground a
     * non-cancelable dialog is shown and disconnect happens on OK.
     */
    private void disconnectWithErrorMessage(final String errorMessage) {
        if (!activityRunning) {
            Log.e(TAG, "Critical error: " + errorMessage);
            disconnect();
        } else {
            Log.e(TAG, "Show dialog with error: " + errorMessage);
            new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.channel_error_title))
                    .setMessage(errorMessage)
                    .setCancelable(false)
                    .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            disconnect();
                        }
                    }).create().show();
        }
    }

    // Log |msg|.
    private void logAndToast(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Only the first error is handled; isError stops later ones from stacking dialogs and
     * repeating disconnects.
     */
    private void reportError(final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    /**
     * Stores params before checking the client so createPeerConnectionFactory can replay them. The
     * initiator creates an offer. The other side applies the received offer when one is present;
     * otherwise it waits for one to arrive through onRemoteDescription.
     */
    private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;

        signalingParameters = params;
        if (peerConnectionClient == null) {
            Log.w(TAG, "Room is connected, but EGL context is not ready yet.");
            return;
        }
        Log.d(TAG, "Creating peer connection, delay=" + delta + "ms");
        peerConnectionClient.createPeerConnection(
                VideoRendererGui.getEGLContext(), localRender, remoteRender,
                params.callType, params.videoRequested, signalingParameters.iceServers);

        if (signalingParameters.initiator) {
            logAndToast("Creating OFFER...");
            peerConnectionClient.createOffer();
        } else {
            if ( params.offerSdp != null ) {
                peerConnectionClient.setRemoteDescription(params.callId, params.offerSdp, false);
            }
        }
    }

    // -----Implementation of AppRTCClient.SignalingEvents ---------------
    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            onConnectedToRoomInternal(params);
          }
        });
    }

    /**
     * Returns true only when the SDP was applied. An OFFER for an existing call must first move
     * that call into the UPDATE state; if that fails, the offer is treated as a new session and
     * left alone. Answers are applied directly.
     */
    @Override
    public boolean onRemoteDescription(int callId, SessionDescriptionParser sdp) {
        boolean res = false;
        if (peerConnectionClient == null) {
            Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
        } else if ( SessionDescription.Type.OFFER.equals(sdp.getType()) && !peerConnectionClient.setCallState(callId, PeerConnection.CallState.UPDATE) ) {
            Log.d(TAG, "Unable to set call state. Probably new incoming session");
        } else {
            peerConnectionClient.setRemoteDescription(callId, sdp, true);
            res = true;
        }
        return res;
    }

    /**
     * Ends the whole screen, unlike the callId overload, which closes a single leg.
     */
    @Override
    public void onChannelClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("Remote end hung up");
                disconnect();
            }
        });
    }

    @Override
    public void onChannelClose(final int callId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("Remote end hung up for callId:" + callId);
                disconnect(callId);
            }
        });
    }

    @Override
    public void onChannelError(String description) {
        reportError(description);
    }

    // -----Implementation of PeerConnectionEvents.---------
    // Send local peer connection SDP to other party.
    @Override
    public void onLocalDescription(final int callId, final PeerConnection.CallState callState, final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    Log.d(TAG, "Sending " + sdp.type + ", with sdp:\n" + sdp.description);
                    appRtcClient.onLocalSdpReady(callId, callState, sdp);

                    switch (callState) {
                        case SENDING_OFFER:
                            appRtcClient.makeCall(callId);
                            break;
                        case LOCAL_HOLD:
                            appRtcClient.holdCall(callId);
                            break;
                        case SENDING_ANSWER:
                            appRtcClient.answerCallReady(callId);
                            if (sdp.description.contains("m=video")) {
                                if (sdp.description.contains("m=video 0")) {
                                    appRtcClient.acceptCall(callId, false);
                                } else {
                                    appRtcClient.acceptCall(callId, true);
                                }
                            } else {
                                appRtcClient.acceptCall(callId, false);
                            }
                            break;
                        case SENDING_REINVITE:
                            appRtcClient.reInvite(callId);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Lets the signaling client react when local SDP could not be set.
     */
    @Override
    public void onSetSdpFailure() {
        if ( appRtcClient != null ) {
            appRtcClient.setLocalSdpFailed();
        }
    }

    // Notify about ICE connection state.
    @Override
    public void onIceConnected(final boolean hasVideo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("ICE connected");
                iceConnected = true;
                callConnected(hasVideo);
                if ( peerConnectionClient != null && isEnabledStatistics() ) {
                    peerConnectionClient.enableStatsEvents(true);
                }

            }
        });
    }

    /**
     * Closes only the affected leg, or the whole screen when it was the single call.
     */
    @Override
    public void onIceDisconnected(final int callId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("ICE disconnected");
                disconnect(callId);
            }
        });
    }

    // Notify about PeerConnection connection state.
    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(final String description) {
        reportError(description);
    }

    // -------------- ICallControllingEvents ---------------------------------------------

    @Override
    public void onCallAccept(int callId, boolean sendSdp) {
        peerConnectionClient.onCallAccept(callId, sendSdp);
    }

    @Override
    public void acceptPushCall(int callId, boolean hasVideo) {
        if ( appRtcClient != null ) {
            appRtcClient.acceptPushCall(callId, hasVideo);
        }
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        if ( audioManager != null ) {
            audioManager.setMicrophoneMute(mute);
        }
    }

    /**
     * With no audio manager, the microphone reports muted and the speaker off.
     */
    @Override
    public boolean isMicrophoneMute() {
        return audioManager != null ? audioManager.isMicrophoneMute() : true;
    }

    @Override
    public boolean isSpeakerOn() {
        return audioManager != null ? audioManager.isSpeakerOn() : false;
    }

    /**
     * Adds the contact picker on the back stack above the call screen. The back-stack listener
     * then shows the toolbar and pauses the proximity sensor.
     */
    private void showPickPhoneFragment(String pickMode) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.page_fragment_container, ContactsListFragment.newInstance(ContactPickMode.PICK_PHONE_NUMBER),
                EXTRA_CONTENT_FRAGMENT);
        ft.addToBackStack(null);
        ft.commit();
        mPickPhoneMode = pickMode;
    }

    @Override
    public void addCall() {
        showPickPhoneFragment(PICK_PHONE_FOR_ADD);
    }

    /**
     * The id of the call to transfer is stored in the activity's intent extras until onPhoneChosen
     * reads it back.
     */
    @Override
    public void initTransferring(int callIdForTransfer) {
        showPickPhoneFragment(PICK_PHONE_FOR_TRANSFER);
        getIntent().putExtra("callIdForTransfer", callIdForTransfer);
    }

    /**
     * Starts a new outgoing call with id -1 only after the active call is on hold. If it is not
     * held yet, a hold is requested and the call is created in the LOCAL_HOLD callback, provided
     * signaling is still up.
     */
    private void addCall(final SipUri uri, final boolean video) {
        if ( peerConnectionClient != null ) {
            if ( appRtcClient.isOnHold(peerConnectionClient.getActiveCallId()) ) {
                createCall(-1, uri, null, ISipCall.Type.OUTGOING, video);
            } else {
                peerConnectionClient.initCallHold(true);
                peerConnectionClient.postExecutor(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
                    @Override
                    public void run() {
                        if (appRtcClient != null ) {
                            createCall(-1, uri, null, ISipCall.Type.OUTGOING, video);
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the contact list with that contact's detail page, also on the back stack, so back
     * returns to the list.
     */
    @Override
    public void onContactChosen(long contactId, String lookUpKey) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.page_fragment_container,  ContactInfoFragment.newInstance(ContactMode.PICK_PHONE_NUMBER, contactId, false),
                EXTRA_CONTENT_FRAGMENT);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Removes the fragment tagged EXTRA_CONTENT_FRAGMENT and hides the toolbar, then acts on
     * mPickPhoneMode. A transfer with a stored id below 0 does nothing. Otherwise the transferred
     * leg closes 2000 ms after the transfer.
     */
    @Override
    public void onPhoneChosen(SipUri uri, boolean video, Contact contact) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(EXTRA_CONTENT_FRAGMENT);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commit();

        getSupportActionBar().hide();

        if ( mPickPhoneMode.equals(PICK_PHONE_FOR_ADD) ) {
            addCall(uri, video);
        } else if ( mPickPhoneMode.equals(PICK_PHONE_FOR_TRANSFER) ) {
            int callId = getIntent().getIntExtra("callIdForTransfer", -1);
            if ( callId >= 0) {
                transferCall(callId, uri, true);
            }
        }

    }

    /**
     * With no picker open and live peer connections, back asks for confirmation instead of leaving
     * the call.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && peerConnectionClient != null && peerConnectionClient.isActivePeerConnections() ) {
            showSureEndCallDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The toolbar's home button behaves like back, including the end-call confirmation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * "Yes" tears down every call through disconnect(); "No" only closes the dialog.
     */
    public void showSureEndCallDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.call_end_dialog_title);
        builder.setMessage(getString(R.string.call_end_dialog_msg));
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                disconnect();
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void transferCall(final Integer callId, final SipUri transferTo) {
        transferCall(callId, transferTo, false);
    }

    /**
     * A transfer needs the call on hold first. If it is already held, the transfer happens now;
     * otherwise it runs from the LOCAL_HOLD callback, provided signaling still exists. With
     * finishCall, the leg closes 2000 ms later.
     */
    protected void transferCall(final Integer callId, final SipUri transferTo, final boolean finishCall) {
        if ( peerConnectionClient != null ) {
            if ( appRtcClient.isOnHold(callId) ) {
                appRtcClient.transferCallTo(callId, transferTo);
                if ( finishCall ) {
                    disconnect(callId, 2000);
                }
            } else {
                peerConnectionClient.initCallHold(true);
                peerConnectionClient.postExecutor(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {

                    @Override
                    public void run() {
                        if (appRtcClient != null ) {
                            appRtcClient.transferCallTo(callId, transferTo);
                            if ( finishCall ) {
                                disconnect(callId, 2000);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void switchCall() {
        if ( peerConnectionClient != null ) {
            peerConnectionClient.switchCall();
        }
    }

    /**
     * A notification relaunch only surfaces the screen. Any other intent adds a call, but only
     * once the peer client exists.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent intent:" + intent);
        if ( intent != null ) {
            if ( !intent.getBooleanExtra(EXTRA_LAUNCH_FROM_NOTIFICATION, false) ) {
                if ( peerConnectionClient != null ) {
                    createSipCallFromIntent(intent, false);
                }
            }
        }
    }

    /**
     * Builds a call from one of two sources. Contact-data intents (the three MIME types) are read
     * from the first cursor row; the .out type marks the number external, and the .video type
     * marks it as video. Any other intent uses explicit extras. Duplicate incoming calls are ended
     * and give null; duplicate push calls give null without ending. PUSH calls become parked calls
     * and register the cancel receiver.
     */
    private ISipCall createSipCallFromIntent(Intent intent, boolean onCreate) {
        ISipCall call = null;
        SipUri sipUri = null;
        int callType = ISipCall.Type.OUTGOING;
        int callId = -1;
        Contact contact = null;
        boolean video = false;
        boolean external = false;
        // A switch on a null String throws NullPointerException, so a missing type is replaced
        // with "" and falls to the default branch.
        if ( intent.getType() == null ) {
            intent.setType("");
        }
        switch(intent.getType()) {
            case "vnd.android.cursor.item/vnd.com.fortis.yungo.phone.out":
            case "vnd.android.cursor.item/vnd.com.fortis.yungo.phone":
            case "vnd.android.cursor.item/vnd.com.fortis.yungo.video":
                if ( "vnd.android.cursor.item/vnd.com.fortis.yungo.phone.out".equals(intent.getType()) ) {
                    external = true;
                }
                if ( "vnd.android.cursor.item/vnd.com.fortis.yungo.video".equals(intent.getType()) ) {
                    video = true;
                }
                // Column 0 is the contact id; columns 1, 2, 4 and 5 feed the Phone constructor. A
                // missing or empty cursor leaves sipUri null.
                Cursor cursor = getContentResolver().query(intent.getData(),
                        ContactOperations.BUDDY_CONTACT_PROJECTION, null, null, null);
                if ( cursor != null ) {
                    if ( cursor.moveToFirst() ) {
                        contact = ContactsDAOProvider.getProvider().fetchByContactId(cursor.getLong(0));
                        sipUri = new Phone(cursor.getString(2), cursor.getString(1), cursor.getInt(4), cursor.getString(5), external);
                    }
                    cursor.close();
                }
                break;
            default:
                sipUri = intent.getParcelableExtra(EXTRA_CALL_URI);
                callType = intent.getIntExtra(EXTRA_CALL_TYPE, ISipCall.Type.OUTGOING);
                callId = intent.getIntExtra("EXTRA_CALL_ID", -1);

                contact = intent.getParcelableExtra(EXTRA_CONTACT);
                video = intent.getBooleanExtra(EXTRA_CALL_VIDEO, false);
                if ( callType == ISipCall.Type.INCOMING ) {
                    if ( hasRejectIncomingCall(sipUri) ) {
                        Log.d(TAG, "Incoming call with this number already exist. Reject call id:" + callId + " uri:" + sipUri);
                        endCall(callId);
                        return null;
                    }
                    // The no-answer timer is set only on first creation; calls added later through
                    // onNewIntent do not schedule it.
                    if ( onCreate ) {
                        mHandler.sendEmptyMessageDelayed(MSG_INCOMING_CALL_NO_RESPONSE, NO_PICK_UP_PHONE_DELAY);
                    }
                }
                if ( callType == ISipCall.Type.PUSH ) {
                    if ( hasRejectIncomingCall(sipUri) ) {
                        Log.d(TAG, "Incoming push call with this number already exist id:" + callId + " uri:" + sipUri);
                        return null;
                    }
                    if ( onCreate ) {
                        mHandler.sendEmptyMessageDelayed(MSG_INCOMING_CALL_NO_RESPONSE, NO_PICK_UP_PHONE_DELAY);
                    }
                }
                break;
        }
        Log.d(TAG, "createContentCallFromIntent new call id:" + callId + " uri:" + sipUri + " callType:" + callType);
        if (callType == ISipCall.Type.PUSH ) {
            if ( mOnPushCallCanceled == null ) {
                mOnPushCallCanceled = new OnPushCallCancelReceiver();
                registerReceiver(mOnPushCallCanceled, new IntentFilter(ON_PUSH_CALL_CANCEL_FILTER));
            }
            call = createPushCall(callId, sipUri, video, intent.getStringExtra(EXTRA_PUSH_EXTRA_HEADER));
        } else {
            call = createCall(callId, sipUri, contact, callType, video);
        }
        return call;
    }

    private boolean hasRejectIncomingCall(SipUri uri) {
        return appRtcClient != null ? appRtcClient.hasRejectIncomingCall(uri) : false;
    }

    /**
     * Merging into a conference first holds the active call. The conference is created right away
     * when the call is already held, otherwise after the LOCAL_HOLD callback.
     */
    @Override
    public void mergeCalls() {
        if ( appRtcClient.isOnHold(peerConnectionClient.getActiveCallId()) ) {
            performTransferingOnConference();
        } else {
            peerConnectionClient.initCallHold(true);
            peerConnectionClient.postExecutor(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {

                @Override
                public void run() {
                    performTransferingOnConference();
                }
            });
        }
    }

    /**
     * Creates a fresh incoming, audio-only peer connection with the stored ICE servers, moves
     * callId's session onto it, and then applies the new SDP through the normal
     * onRemoteDescription path.
     */
    @Override
    public void delegateToNewPeerConnection(final int callId, final SessionDescriptionParser newSdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                peerConnectionClient.createPeerConnection(
                        VideoRendererGui.getEGLContext(), localRender, remoteRender,
                        ISipCall.Type.INCOMING, false, CallActivity.this.signalingParameters.iceServers);
                peerConnectionClient.moveSession(callId);
                onRemoteDescription(callId, newSdp);
            }
        });
    }

    /**
     * Any hold, local or remote, blanks both video views without overwriting the stored directions
     * (third argument false), so ending the hold restores the previous layout. The second argument
     * of setAudioMode receives !remoteHold.
     */
    @Override
    public void onSessionStateChanged(final boolean sessionActive, final int callId, final boolean localHold, final boolean remoteHold) {
        Log.d(TAG, "onSessionStateChanged callId:" + callId + " sessionActive:" + sessionActive + " local hold:" + localHold + " remote hold:" + remoteHold);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean holdSession = localHold || remoteHold;
                if ( sessionActive ) {
                    setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE, !remoteHold, null);
                    if ( holdSession ) {
                        updateVideoViewsToMediaDirections(false, false, false);
                    } else {
                        updateVideoViewsToMediaDirections(mVideoLocalEnable, mVideoRemoteEnable, false);
                    }
                }
                if ( mCallFragment != null && mCallFragment.isAdded() ) {
                    mCallFragment.onCallsSessionChanged(sessionActive, callId, holdSession);
                }
            }
        });
    }

    /**
     * DISCONNECTED with PAYMENT_REQUIRED offers a recharge dialog where either button closes the
     * leg and the positive one also opens the rates page; any other disconnect closes the leg
     * directly. EARLY plays ringing for incoming calls and dialing for outgoing ones. CONFIRMED
     * switches to active audio. The fragment is told in every case.
     */
    @Override
    public void onCallStateChanged(final ISipCall call, final int oldState, final int newState, final boolean isMultiCall) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(newState) {
                    case ISipCall.State.DISCONNECTED:
                        setAudioMode(AppRTCAudioManager.AudioMode.STOP, isMultiCall, call.getUri());
                        logAndToast("Remote end hung up for callId:" + call.getId());
                        // offer to recharge the account
                        if (call.getLastError() == SipStatusCodes.PAYMENT_REQUIRED &&
                                call.getState() == ISipCall.State.DISCONNECTED) {
                            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            startActivity(SimpleWebView.newRatesAndOffersIntent(getContext()));
                                            break;
                                    }
                                    dialog.dismiss();
                                    disconnect(call.getId());
                                }
                            };

                            AlertDialog dialog = new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.call_recharge_title)
                                    .setMessage(R.string.call_recharge_message)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.call_recharge_now, clickListener)
                                    .setNegativeButton(R.string.call_recharge_later, clickListener)
                                    .create();
                            dialog.show();
                        } else {
                            disconnect(call.getId());
                        }
                        break;
                    case ISipCall.State.EARLY:
                        if ( call.isIncomingCall() ) {
                            setAudioMode(AppRTCAudioManager.AudioMode.RINGING, isMultiCall, call.getUri());
                        } else {
                            setAudioMode(AppRTCAudioManager.AudioMode.DIALING, isMultiCall, call.getUri());
                        }
                        break;
                    case ISipCall.State.CONFIRMED:
                        setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE,true, call.getUri());
                    default:
                        break;
                }
                if ( mCallFragment != null && mCallFragment.isAdded() ) {
                    mCallFragment.onCallStateChanged(call.getId(), newState);
                }
            }
        });
    }

    @Override
    public void onCallAdded(final ISipCall call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mCallFragment != null && mCallFragment.isAdded() ) {
                    mCallFragment.onCallAdded(call);
                }
            }
        });
    }

    @Override
    public void onCallRelocated(final int oldCallId, final int newCallId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mCallFragment != null && mCallFragment.isAdded() ) {
                    mCallFragment.onCallRelocated(oldCallId, newCallId);
                }
            }
        });
    }

    @Override
    public void onCallRemoved(final ISipCall call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mCallFragment != null && mCallFragment.isAdded() ) {
                    mCallFragment.onCallRemoved(call);
                }
            }
        });
    }

    /**
     * Updates the views and stored directions. Unless the user has toggled the speaker, audio-only
     * media routes to the earpiece and any video routes to the speakerphone.
     */
    @Override
    public void onCallMediaStateChanged(final ISipCall call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean videoLocalEnable = call.isVideoLocalEnable();
                boolean videoRemoteEnable = call.isVideoRemoteEnable();
                Log.d(TAG, "onCallMediaStateChanged videoLocalEnable:" + videoLocalEnable + " videoRemoteEnable:" + videoRemoteEnable);
                updateVideoViewsToMediaDirections(videoLocalEnable, videoRemoteEnable);
                if ( !mSpeakerManuallyChanged ) {
                    if ( !videoLocalEnable && !videoRemoteEnable ) {
                        audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
                    } else {
                        audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                    }
                }
            }
        });
    }

    /**
     * Closes audio on the calling thread, then stops the sensor and finishes on the UI thread,
     * with the isFinishing guard against finishing twice.
     */
    @Override
    public void noAllowedCalls() {
        Toast.makeText(this, R.string.call_no_active_call, Toast.LENGTH_LONG).show();
        if ( audioManager != null ) {
            audioManager.close(this);
            audioManager = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( proximitySensor != null ) {
                    proximitySensor.stop();
                    proximitySensor = null;
                }
                if ( !isFinishing() ) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onConferenceStatusChanged(JSONObject status) {

    }

    private void updateVideoViewsToMediaDirections(boolean videoLocalEnable, boolean videoRemoteEnable) {
        updateVideoViewsToMediaDirections(videoLocalEnable, videoRemoteEnable, true);
    }

    /**
     * Audio-only: controls stay visible with no auto-hide, the background turns white, and the
     * proximity sensor runs to blank the screen near the ear. Video: controls auto-hide after 3 s,
     * the renderers are re-laid out, the background is cleared and the sensor stops. The
     * directions are stored only when initNeedsButtonsStates is true.
     */
    private void updateVideoViewsToMediaDirections(boolean videoLocalEnable, boolean videoRemoteEnable, boolean initNeedsButtonsStates) {
        Log.d(TAG, "updateVideoViewsToMediaDirections" +
                " videoLocalEnable:" + videoLocalEnable +
                " videoRemoteEnable:" + videoRemoteEnable +
                " storeStates: " + initNeedsButtonsStates);
        if ( !videoLocalEnable && !videoRemoteEnable ) {
            showControlFragments(true, false);
            videoView.setBackgroundResource(R.color.white);
            proximitySensor.start();
        } else {
            showControlFragments(true);
            updateVideoView(videoLocalEnable, videoRemoteEnable);
            videoView.setBackgroundResource(0);
            proximitySensor.stop();
        }
        if ( mCallFragment != null && mCallFragment.isAdded() ) {
            mCallFragment.onVideoSessionChanged(videoLocalEnable, videoRemoteEnable);
        }
        if ( initNeedsButtonsStates ) {
            mVideoLocalEnable = videoLocalEnable;
            mVideoRemoteEnable = videoRemoteEnable;
        }
    }

    /**
     * Tones are sent on the UI thread, the same thread every other peer client call here uses.
     */
    @Override
    public void sendDTMF(final String symbol) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                peerConnectionClient.sendDtmf(symbol);
            }
        });
    }

    @Override
    public void onTransferFailed() {
        showAlertDialog(getString(R.string.transfer_failed));
    }

    // ----- call audio mode -----
    private void setAudioMode(AppRTCAudioManager.AudioMode mode, boolean multiCall, SipUri activeUri) {
        if ( audioManager != null ) {
            audioManager.setAudioMode(mode, multiCall, activeUri);
        }
    }

    private void setAudioMode(AppRTCAudioManager.AudioMode mode, boolean multiCall) {
        if ( audioManager != null ) {
            audioManager.setAudioMode(mode, multiCall, null);
        }
    }

    private void setPlayMusicOnHold(boolean play) {
        if ( audioManager != null ) {
            audioManager.setPlayMusicOnHold(play);
        }
    }

    /**
     * Marks the speaker as user-controlled for the rest of the call, then flips it.
     */
    @Override
    public void changeSpeaker() {
        if ( audioManager != null ) {
            mSpeakerManuallyChanged = true;
            audioManager.changeSpeaker();
        }
    }

    // ----- video call switch -----
    @Override
    public void initEnableVideo(boolean enable) {
        appRtcClient.onVideoLocalChange(peerConnectionClient.initEnableVideo(enable), enable);
    }

    @Override
    public void onVideoStateChanged(int callId, boolean enable) {
        appRtcClient.onVideoLocalChange(callId, enable);
    }

    /**
     * Acts only on CONFIRMED calls. If the remote side accepts, remote video is turned on; if it
     * declines, local video is turned back off.
     */
    @Override
    public void onRemoteVideoAnswer(final int callId, final boolean answer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient.getCallState(callId) == ISipCall.State.CONFIRMED ) {
                    if ( answer ) {
                        appRtcClient.onVideoRemoteChange(callId, true);
                    } else {
                        appRtcClient.onVideoLocalChange(callId, false);
                    }
                }
            }
        });
    }

    /**
     * Opens the chat screen for the caller while the call stays in place.
     */
    @Override
    public void onChatEnter(SipUri uri, Contact contact) {
        startActivity(MessagesFragmentActivity.newInstance(this, uri, contact));
    }

    /**
     * Falls back to the base class when no call screen has been created since the last onDestroy.
     */
    public static Class<?> getClassInstance() {
        return sClassInstance == null ? CallActivity.class : sClassInstance;
    }

    /**
     * Created on the main thread with the activity, so every message here runs on the UI thread:
     * auto-hiding the controls, reconnecting after a network change, and ending an unanswered
     * call.
     */
    private class ActiveCallViewHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_VIEWS_VISIBILITY:
                    showControlFragments(false);
                    break;
                case MSG_NETWORK_CHANGED:
                    if ( peerConnectionClient != null ) {
                        // The current hold state is passed so the reconnect keeps a held call on
                        // hold.
                        peerConnectionClient.initCallReConnect(appRtcClient.isOnHold(peerConnectionClient.getActiveCallId()));
                    }
                    break;
                case MSG_INCOMING_CALL_NO_RESPONSE:
                    Log.d(TAG, "No pick up phone after delay " + NO_PICK_UP_PHONE_DELAY + " ms, disconnect call");
                    disconnect();
                    break;
            }

        }

        /**
         * Removing the pending message first means only the latest countdown counts. For example,
         * a tap at t=0 and another at t=2 s hide the controls at t=5 s.
         */
        public void scheduleHideViewsVisibility(long delay) {
            removeMessages(MSG_SET_VIEWS_VISIBILITY);
            sendEmptyMessageDelayed(MSG_SET_VIEWS_VISIBILITY, delay);
        }

        public void removeHideViewsVisibility() {
            removeMessages(MSG_SET_VIEWS_VISIBILITY);
        }
    }

    public static boolean isRunning() {
        return activityRunning;
    }

    /**
     * The post action starts before this screen closes, for instance the group-chat call after a
     * merge. The call notification is hidden. From Lollipop on, finishAndRemoveTask also drops the
     * task from recents.
     */
    @Override
    public void finish() {
        if ( mPostFinishAction != null ) {
            Log.d(TAG, "Perform POST action on finishing call");
            mPostFinishAction.execute();
        }
        new CallNotificationBuilder().hide(this);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    /**
     * Creates a group chat from the internal callers plus the user over HTTP. On success,
     * results[1] is the group id and results[0] the conference id; the event is saved and joining
     * is scheduled for finish. Each external call is then transferred to "88881" plus the group
     * id, the prefix createCall treats as a conference room.
     */
    private void performTransferingOnConference() {
        if ( appRtcClient == null ) {
            Log.w(TAG, "PerformTransferingOnConference after disconnected call");
            return ;
        }
        IMyProfile profile = MyProfileProvider.getProfile();
        final String owner = profile.getFirstName() + " " + profile.getLastName();
        final Collection<GroupChatMemberData> members = getSipToSipMembers(appRtcClient.getCallsUri());
        members.add(GroupChatMemberData.newInstance(VippieApplication.getSettings().getUserName(), owner, ""));
        GcCreateAction action = new GcCreateAction(getString(R.string.conference_title, owner),  GroupChatNotificationEventData.buildJSonMembers(members).toString());
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(this) {

            @Override
            public void onResponseResult(HttpActionResponse actionResponse) {
                // A response that arrives after the screen started finishing, or a non-OK status,
                // is ignored.
                if ( !isFinishing() && actionResponse.getStatus() == HttpActionResponse.Status.OK )  {
                    String groupId = actionResponse.getResults()[1];
                    GroupChatNotificationEventData eventData = GroupChatNotificationEventData.newCreateGroupChat(groupId, getString(R.string.conference_title, owner),  members);
                    eventData.setConfId(actionResponse.getResults()[0]);
                    eventData.setState(3);
                    eventData.saveAndFinishProcessing(CallActivity.this);
                    Log.d(TAG, "handleCreateGroupResponse:" + groupId);
                    mPostFinishAction = new JoinToGroupChatAction(groupId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Move external calls into the conference room
                            for( Map.Entry<SipUri, Integer> entry : appRtcClient.getCallsMapUri().entrySet()) {
                                if ( entry.getKey().isExternal() ) {
                                    transferCall(entry.getValue(), new SipUri("88881" + groupId));
                                }
                            }
                        }
                    });
                }
            }

        };
        task.execute(action);
    }

    /**
     * A single deferred step run by finish().
     */
    private interface IPostAction {

        public void execute();

    }

    /**
     * Opens the group-chat call screen for the stored group id.
     */
    private class JoinToGroupChatAction implements IPostAction {

        private String mGcId;

        public JoinToGroupChatAction(String gcId){
            mGcId = gcId;
        }

        @Override
        public void execute() {
            Intent in = CallGroupChatActivity.newGroupChatCall(CallActivity.this, mGcId, false);
            startActivity(in);
        }

    }

    /**
     * External (GSM) URIs are skipped; only SIP users can join a group chat. Each member is built
     * from the URI's user and display name.
     */
    private Collection<GroupChatMemberData> getSipToSipMembers(List<SipUri> sipUris) {
        List<GroupChatMemberData> members = new ArrayList<>(sipUris.size());
        for ( SipUri c : sipUris ) {
            if ( !c.isExternal() ) {
                members.add(GroupChatMemberData.newInstance(c.getUser(), c.getDisplayName(), ""));
            }
        }
        return members;
    }

    /**
     * Edge-detects the native OFFHOOK state, starting from IDLE. Entering OFFHOOK stops hold music
     * and holds this call; leaving it restarts the music and resumes the call. For example,
     * RINGING→OFFHOOK holds, OFFHOOK→IDLE resumes, and RINGING→IDLE does nothing.
     */
    private class OnIncomingNativeCallReceiver extends BroadcastReceiver {

        int mCurrentState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "OnIncomingNativeCallReceiver:" + intent);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
            int newState = tm.getCallState();
            Log.d(TAG, "OnIncomingNativeCallReceiver current state:" + mCurrentState + " new state:" + newState);
            if (newState == TelephonyManager.CALL_STATE_OFFHOOK && mCurrentState != TelephonyManager.CALL_STATE_OFFHOOK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPlayMusicOnHold(false);
                        callInitHold(true);
                    }
                });
            }
            if (newState != TelephonyManager.CALL_STATE_OFFHOOK && mCurrentState == TelephonyManager.CALL_STATE_OFFHOOK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPlayMusicOnHold(true);
                        callInitHold(false);
                    }
                });
            }
            mCurrentState = newState;
        }
    }

    /**
     * The push call was cancelled before it connected, so the whole screen closes.
     */
    private class OnPushCallCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onPushCallCaneled onReceive:" + intent);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            });
        }
    }

    /**
     * Joins the conference when the group chat's creator, taken from the gc_from query parameter,
     * is one of the current call partners. In that case the group id (the URI's last path segment)
     * is saved as the post-finish action and all calls are torn down, so finish() opens the group
     * call. A missing gc_from never matches.
     */
    private class OnJoinToGCConferenceReceiver extends ContentObserver {

        public OnJoinToGCConferenceReceiver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            if ( appRtcClient == null ) {
                return;
            }
            String gcOwner = uri.getQueryParameter("gc_from");
            Log.d(TAG, "OnJoinToGCConferenceReceiver owner:" + gcOwner);
            boolean joinToConference = false;
            for(SipUri sipUri : appRtcClient.getCallsUri()) {
                if (sipUri.getUser().equals(gcOwner) ) {
                    joinToConference = true;
                    break;
                }
            }
            if ( joinToConference ) {
                Log.d(TAG, "OnJoinToGCConferenceReceiver joining to gcConference");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPostFinishAction = new JoinToGroupChatAction(uri.getLastPathSegment());
                        disconnect();
                    }
                });
            }
        }
    }

    /**
     * Returns null and closes the screen through noAllowedCalls when the signaling client refuses
     * the call. Without a contact, one is looked up by display name, or by user part when the
     * display name is empty.
     */
    private ISipCall createCall(int callId, SipUri uri, Contact contact, int callType, boolean videoCall) {
        SipCall call = null;
        if ( appRtcClient.isCallAllowed(callId, callType) ) {
            if ( contact == null ) {
                String number = uri.getDisplayName();
                if ( TextUtils.isEmpty(number) ) {
                    number = uri.getUser();
                }
                contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(number, false);
            }
            // Conference room numbers start with the 88881 prefix
            if ( uri.getUser().startsWith("88881")) {
                call = new ConferenceCall(callId, uri, contact, callType, videoCall);
            } else {
                call = new SipCall(callId, uri, contact, callType, videoCall);
            }
            appRtcClient.createCall(call);
        } else {
            noAllowedCalls();
        }
        return call;
    }

    /**
     * Push calls skip the isCallAllowed check. The contact is always looked up by number, and
     * callId is not passed to the parked call.
     */
    private ISipCall createPushCall(int callId, SipUri uri, boolean videoCall, String extraHeader) {
        String number = uri.getDisplayName();
        if ( TextUtils.isEmpty(number) ) {
            number = uri.getUser();
        }
        Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(number, false);
        ParkingSipCall call = new ParkingSipCall(uri, contact, ISipCall.Type.PUSH, extraHeader, videoCall);
        appRtcClient.createCall(call);
        return call;
    }


    /**
     * The visibility guards avoid redundant view updates; showInfo always replaces the text.
     */
    private void hideInfo() {
        if ( infoText.getVisibility() != View.GONE ) {
            infoText.setVisibility(View.GONE);
        }
    }

    private void showInfo(String info) {
        if ( infoText.getVisibility() != View.VISIBLE ) {
            infoText.setVisibility(View.VISIBLE);
        }
        infoText.setText(info);
    }

    /**
     * On the first call the window brightness is captured; a value of 0 means not yet captured.
     * Near: brightness drops to 0.1, navigation hides, the background turns black and the controls
     * hide. Far: the captured brightness returns, the background turns white and the controls show
     * again.
     */
    protected void onProximitySensorChangedState() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if ( lastSeenBrightness == 0f ) {
            lastSeenBrightness = params.screenBrightness;
        }
        if (proximitySensor.sensorReportsNearState()) {
            params.screenBrightness = 0.1f;
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            videoView.setBackgroundResource(R.color.black);
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            ft.hide(mCallFragment);

        } else {
            params.screenBrightness = lastSeenBrightness;
            videoView.setBackgroundResource(R.color.white);
            ft.show(mCallFragment);
        }
        ft.commitAllowingStateLoss();
        getWindow().setAttributes(params);
    }

}
