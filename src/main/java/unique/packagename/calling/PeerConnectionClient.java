/*
 * Runs WebRTC media for SIP calls and keeps at most two peer connections: the active call in
 * peerConnection and a held call in peerSecondConnection. Public methods queue work on one
 * LooperExecutor thread, and the internal methods and observer callbacks use the shared factory,
 * connections, local tracks and isError flag from there. A caller must run
 * createPeerConnectionFactory before createPeerConnection. Remote SDP passes through
 * setRemoteDescription, which rewrites transport, codec, bitrate and ICE lines before applying it.
 * SDPObserver sets the local description and hands it to events once ICE gathering is complete.
 * Hold, switch and accept flows queue follow-up tasks with executeOnSignal, and those tasks run
 * when an observer triggers a state name such as LOCAL_HOLD, COMPLETE or CALL_DISCONNECT.
 */
package unique.packagename.calling;

import android.content.Context;
import android.opengl.EGLContext;
import android.util.Log;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipCall;

import java.util.List;
import java.util.Locale;

import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSdp;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.LooperExecutor;

/**
 * Peer connection client implementation.
 *
 * <p>Most peer connection work is routed to a local looper thread.
 */
public class PeerConnectionClient {
  /**
   * Track IDs used when the local video track (createVideoTrack) and the local audio track
   * (createPeerConnectionInternal) are created.
   */
  public final static String VIDEO_TRACK_ID = "ARDAMSv0";
  public final static String AUDIO_TRACK_ID = "ARDAMSa0";
  private static final String TAG = "PCRTCClient";
  private static final String FIELD_TRIAL_VP9 = "WebRTC-SupportVP9/Enabled/";
  private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
  /**
   * Same key as the "IceRestart" literal in createOffer(boolean, boolean); initEnableVideo adds it
   * when it re-offers video that was rejected earlier.
   */
  private static final String ICE_RESTART_CONSTRAINT = "IceRestart";

  private static final String VIDEO_CODEC_VP8 = "vp8";
  private static final String VIDEO_CODEC_H264 = "h264";
  /**
   * Written into the VP8 and H264 fmtp lines of remote SDP. The video bitrate setting goes in
   * unscaled, while the audio bitrate is multiplied by 1000 for maxaveragebitrate.
   */
  private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";

  private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
  private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
  private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
  private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
  private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
  private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";

  private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
  private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
  private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
  private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";

  private static final String AUDIO_CODEC_OPUS = "opus";
  private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";

  /**
   * Marker parameter on a connection whose remote SDP had no a=fingerprint. While it is present,
   * SDPObserver strips fingerprint attributes from that connection's local offers.
   */
  private static final String MEDIA_PARAM_NO_FINGERPRINT = "noFingerprint";

  private static final int MAX_VIDEO_FPS = 15;
  private static final int MAX_VIDEO_WIDTH = 640;
  private static final int MAX_VIDEO_HEIGHT = 640;

  private static final int HD_VIDEO_WIDTH = 1280;
  private static final int HD_VIDEO_HEIGHT = 720;

  /**
   * State name triggered at the end of closeInternal(int), so tasks queued through
   * postExecutor(ACTION_DISCONNECT, ...) run after a call's connection has been released.
   */
  static final String ACTION_DISCONNECT = "CALL_DISCONNECT";

  /**
   * Eager singleton, so the looper thread starts once when the class loads and is reused for every
   * factory and connection.
   */
  private static final PeerConnectionClient instance = new PeerConnectionClient();
  /**
   * Single looper thread. The internal methods and observer follow-ups all run here, and tasks
   * keyed by name can be cleared or released by triggered states.
   */
  private final LooperExecutor executor;

  private PeerConnectionFactory factory;
  /**
   * Slot roles are positional: switchPeerConnection swaps the two references, and most operations
   * act only on whichever connection sits in peerConnection.
   */
  private PeerConnection peerConnection;            //main call connection
  private PeerConnection peerSecondConnection;      //holded call connection
  /**
   * Applied to the factory when it is created. closeInternal clears it, so it must be set again
   * before the next createPeerConnectionFactory.
   */
  PeerConnectionFactory.Options options = null;
  private PeerConnectionEvents events;
  /**
   * Keeps stopVideoSource and startVideoSource from stopping or restarting the source twice in a
   * row.
   */
  private boolean videoSourceStopped;
  /**
   * Set on the looper by the first reported error and cleared when a factory is built. While it is
   * true, most operations return without acting.
   */
  private boolean isError;
  private VideoRenderer.Callbacks localRender;
  private VideoRenderer.Callbacks remoteRender;
  private VideoSource videoSource;
  private PeerConnectionParameters pcParameters;
  private MediaConstraints pcConstraints;
  private int numberOfCameras;
  private VideoCapturerAndroid videoCapturer;
  private VideoTrack localVideoTrack;
  /**
   * Created together with the first connection and added to the second connection's stream as
   * well, so both calls send the same audio track object.
   */
  private AudioTrack localAudioTrack;                //shared for both calls
  /**
   * Last gathering state reported by any PCObserver. onSetLocalSuccess reads it to decide whether
   * to send the local SDP now or wait for COMPLETE.
   */
  private PeerConnection.IceGatheringState iceGatheringState;
  /**
   * Set when a remote answer, or a locally created answer, has a video port of 0. initEnableVideo
   * then re-enables video with an ICE-restart re-offer and clears the flag.
   */
  private boolean mRejectedVideoState = false;

  /**
   * Peer connection parameters.
   */
  private class PeerConnectionParameters {
    public boolean isVp8HwSupported;
    public int videoBitrate;
    public int audioBitrate;
    public Settings.VideoSize videoSize;
    public int videoFPS;
    public boolean isLowDataUsageEnabled;

    /**
     * Snapshots the settings once per factory creation. With low data usage on, the bitrates are
     * fixed at 48 (video) and 32 (audio) instead of coming from settings; setRemoteDescription
     * later turns audio 32 into maxaveragebitrate=32000.
     */
    public PeerConnectionParameters() {
      AndroidSettings settings = VippieApplication.getSettings();

      isVp8HwSupported = MediaCodecVideoEncoder.isVp8HwSupported();
      isLowDataUsageEnabled = settings.isLowDataUsageEnabled();
      videoFPS = settings.getVideoFPS();
      videoSize = settings.getVideoSize();

      if (!isLowDataUsageEnabled) {
        videoBitrate = settings.getVideoBPS();
        audioBitrate = settings.getAudioBPS();
      } else {
        videoBitrate = 48;
        audioBitrate = 32;
      }

      Log.d(TAG, "PC parameters: audioB:" + audioBitrate + " videoB:" + videoBitrate + " videoSize:" +
        videoSize.width + "x" + videoSize.height + " fps:" + videoFPS);
    }


    /**
     * Pins capture by giving equal min and max values for frame rate and size. Precedence is
     * low-data mode first, then non-zero settings, then defaults chosen by VP8 hardware support.
     * Example: low data off, fps setting 0, hardware VP8, size 0x0 gives 20 fps at 640x480. The
     * fps and size values are read through the outer pcParameters field.
     */
    public MediaConstraints getVideoConstraints() {
      MediaConstraints videoConstraints = new MediaConstraints();

      // Set default values according to mode and codec

      if (isLowDataUsageEnabled) {
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
          MAX_VIDEO_FPS_CONSTRAINT, "10"));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
          MIN_VIDEO_FPS_CONSTRAINT, "10"));
      } else if (pcParameters.videoFPS == 0) {
        if (pcParameters.isVp8HwSupported) {
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            MAX_VIDEO_FPS_CONSTRAINT, "20"));
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            MIN_VIDEO_FPS_CONSTRAINT, "20"));
        } else {
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            MAX_VIDEO_FPS_CONSTRAINT, "15"));
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            MIN_VIDEO_FPS_CONSTRAINT, "15"));
        }
      } else {
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
          MAX_VIDEO_FPS_CONSTRAINT, Integer.toString(pcParameters.videoFPS)));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
          MIN_VIDEO_FPS_CONSTRAINT, Integer.toString(pcParameters.videoFPS)));
      }

      if (isLowDataUsageEnabled) {
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
          MIN_VIDEO_WIDTH_CONSTRAINT, "320"));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
          MAX_VIDEO_WIDTH_CONSTRAINT, "320"));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
          MIN_VIDEO_HEIGHT_CONSTRAINT, "240"));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
          MAX_VIDEO_HEIGHT_CONSTRAINT, "240"));
      } else if (pcParameters.videoSize.width != 0 && pcParameters.videoSize.height != 0) {
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
          MIN_VIDEO_WIDTH_CONSTRAINT, Integer.toString(pcParameters.videoSize.width)));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
          MAX_VIDEO_WIDTH_CONSTRAINT, Integer.toString(pcParameters.videoSize.width)));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
          MIN_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(pcParameters.videoSize.height)));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
          MAX_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(pcParameters.videoSize.height)));
      } else {
        if (pcParameters.isVp8HwSupported) {
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            MIN_VIDEO_WIDTH_CONSTRAINT, "640"));
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            MAX_VIDEO_WIDTH_CONSTRAINT, "640"));
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            MIN_VIDEO_HEIGHT_CONSTRAINT, "480"));
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            MAX_VIDEO_HEIGHT_CONSTRAINT, "480"));
        } else {
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            MIN_VIDEO_WIDTH_CONSTRAINT, "320"));
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            MAX_VIDEO_WIDTH_CONSTRAINT, "320"));
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            MIN_VIDEO_HEIGHT_CONSTRAINT, "240"));
          videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            MAX_VIDEO_HEIGHT_CONSTRAINT, "240"));
        }
      }

      return videoConstraints;
    }
  }

  private PeerConnectionClient() {
    executor = new LooperExecutor();
    // Looper thread is started once in private ctor and is used for all
    // peer connection API calls to ensure new peer connection factory is
    // created on the same thread as previously destroyed factory.
    executor.requestStart();
  }

  public static PeerConnectionClient getInstance() {
    return instance;
  }

  public void setPeerConnectionFactoryOptions(PeerConnectionFactory.Options options) {
    this.options = options;
  }

  /**
   * Resets call state on the caller's thread and snapshots the parameters right away, then builds
   * the factory on the looper. Because of that ordering, any later queued task sees the new
   * factory.
   */
  public void createPeerConnectionFactory(final Context context,
                                          final PeerConnectionEvents events) {
    this.events = events;
    factory = null;
    peerConnection = null;
    this.videoSourceStopped = false;
    this.isError = false;
    this.videoCapturer = null;
    this.localVideoTrack = null;

    pcParameters = new PeerConnectionParameters();

    executor.execute(new Runnable() {
      @Override
      public void run() {
        createPeerConnectionFactoryInternal(context);
      }
    });
  }

  /**
   * Renderers are stored immediately, but constraints and the connection are built on the looper.
   * The queued task therefore runs after a factory task queued earlier.
   */
  public void createPeerConnection(final EGLContext renderEGLContext,
                                   VideoRenderer.Callbacks localRender, VideoRenderer.Callbacks remoteRender,
                                   final int type, final boolean videoRequested, final List<PeerConnection.IceServer> iceServers) {

    this.localRender = localRender;
    this.remoteRender = remoteRender;
    executor.execute(new Runnable() {
      @Override
      public void run() {
        createMediaConstraintsInternal();
        createPeerConnectionInternal(renderEGLContext, type, videoRequested, iceServers);
      }
    });
  }

  public void close() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        closeInternal();
      }
    });
  }

  public void close(final int callId) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        closeInternal(callId);
      }
    });
  }

  /**
   * Same as close(int), but the close is queued to run after the given delay.
   */
  public void close(final int callId, long delay) {
    executor.execute(delay, new Runnable() {
      @Override
      public void run() {
        closeInternal(callId);
      }
    });
  }

  private void createPeerConnectionFactoryInternal(Context context) {
    Log.d(TAG, "Create peer connection factory");
    isError = false;
    PeerConnectionFactory.initializeFieldTrials(null);

    // A failure here is reported to events, but a factory is still created and the method carries
    // on.
    if (!PeerConnectionFactory.initializeAndroidGlobals(
      context, true, true, true)) {
      events.onPeerConnectionError("Failed to initializeAndroidGlobals");
    }
    factory = new PeerConnectionFactory();
    if (this.options != null) {
      Log.d(TAG, "Factory networkIgnoreMask option: " + this.options.networkIgnoreMask);
      factory.setOptions(this.options);
    }
    Log.d(TAG, "Peer connection factory created.");
  }

  /**
   * OfferToReceiveAudio follows enableMedia, and OfferToReceiveVideo is true only when both video
   * and enableMedia are true. Example: a hold offer (enableMedia false, video true) asks to
   * receive neither audio nor video.
   */
  private MediaConstraints createSdpConstraints(boolean enableMedia, boolean video) {
    MediaConstraints sdpMediaConstraints = new MediaConstraints();
    sdpMediaConstraints.mandatory.add(
      new MediaConstraints.KeyValuePair("OfferToReceiveAudio", Boolean.toString(enableMedia)));
    if (video) {
      sdpMediaConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", Boolean.toString(enableMedia)));
    } else {
      sdpMediaConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", Boolean.toString(false)));
    }
    return sdpMediaConstraints;
  }

  private void createMediaConstraintsInternal() {
    // Create peer connection constraints.
    pcConstraints = new MediaConstraints();
    // Enable DTLS-SRTP key agreement.
    pcConstraints.optional.add(
      new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));
  }

  /**
   * Builds the ICE configuration and initial call state, then either creates the first connection
   * with a fresh local stream or hands off to createSecondPeerConnectionInternal. Does nothing if
   * the factory is missing or an error has been reported.
   */
  private void createPeerConnectionInternal(EGLContext renderEGLContext, final int type,
                                            final boolean videoRequested, final List<PeerConnection.IceServer> iceServers) {
    if (factory == null || isError) {
      Log.e(TAG, "Peerconnection factory is not created");
      return;
    }

    PeerConnection.RTCConfiguration rtcConfig =
      new PeerConnection.RTCConfiguration(iceServers);

    rtcConfig.keyType = PeerConnection.KeyType.ECDSA;


    Log.d(TAG, "PCConstraints: " + pcConstraints.toString());

    Log.d(TAG, "EGLContext: " + renderEGLContext);
    factory.setVideoHwAccelerationOptions(renderEGLContext);

    PeerConnection.CallState initialState;
    // An INCOMING call starts as SENDING_ANSWER and a PUSH call as PUSH; every other type starts
    // as SENDING_OFFER.
    switch (type) {
      case ISipCall.Type.INCOMING:
        initialState = PeerConnection.CallState.SENDING_ANSWER;
        break;
      case ISipCall.Type.PUSH:
        initialState = PeerConnection.CallState.PUSH;
        break;
      default:
        initialState = PeerConnection.CallState.SENDING_OFFER;
        break;
    }

    if (peerConnection != null) {
      //a call is already active, we need to create second peer connection
      createSecondPeerConnectionInternal(initialState, rtcConfig, videoRequested, type);

      // An outgoing second call is swapped into the active slot, leaving the existing call as the
      // held one.
      if (type == ISipCall.Type.OUTGOING) {
        switchPeerConnection();
      }
    } else {
      Log.d(TAG, "Create peer connection");
      peerConnection = factory.createPeerConnection(
        rtcConfig, pcConstraints, new PCObserver(), initialState, new SDPObserver());
      MediaStream mediaStream = factory.createLocalMediaStream("ARDAMS");


      // Local video is added up front only for outgoing or push calls that request it. Incoming
      // calls get video in createAnswer, based on the user's accept choice.
      if (videoRequested && (type == ISipCall.Type.OUTGOING || type == ISipCall.Type.PUSH)) {
        mediaStream.addTrack(initVideo());
      }


      localAudioTrack =
        factory.createAudioTrack(AUDIO_TRACK_ID, factory.createAudioSource(new MediaConstraints()));
      mediaStream.addTrack(localAudioTrack);
      peerConnection.addStream(mediaStream);
      // The DTMF sender is created only for this first connection's audio track; sendDtmf targets
      // whatever connection is currently active.
      peerConnection.createDtmfSender(mediaStream.getAudioTrack());
      Log.d(TAG, "Peer connection created.");
    }
  }

  /**
   * Opens a camera and builds the local video track only while no capturer exists; later calls
   * return the existing localVideoTrack. Camera 0 is the default, and the front camera is chosen
   * only with more than one camera and a FRONT setting. The result stays null when no camera
   * exists or opening fails and no track was built before.
   */
  private VideoTrack initVideo() {

    numberOfCameras = CameraEnumerationAndroid.getDeviceCount();
    if (videoCapturer == null && numberOfCameras > 0) {
      String deviceName = CameraEnumerationAndroid.getDeviceName(0); //initially set the default one
      String frontDeviceName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();

      int videoCamera = VippieApplication.getSettings().getVideoCamera();

      if (numberOfCameras > 1 && frontDeviceName != null && videoCamera == Settings.VideoCamera.FRONT) {
        deviceName = frontDeviceName;
      }

      Log.d(TAG, "Opening camera: " + deviceName);


      videoCapturer = VideoCapturerAndroid.create(deviceName, null);
      if (videoCapturer == null) {
        // reportError queues the error, so isError becomes true only after the current looper task
        // finishes.
        reportError("Failed to open camera");
      } else if (this.localVideoTrack == null) {
        localVideoTrack = createVideoTrack(videoCapturer);
      }

    }

    return localVideoTrack;
  }

  /**
   * Full teardown: stops stats polling, then disposes both connections, the video source and the
   * factory, and clears options. A new factory must be created before another call.
   */
  private void closeInternal() {
    Log.d(TAG, "Closing peer connection.");
    enableStatsEvents(false);

    if (peerConnection != null) {
      peerConnection.dispose();
      peerConnection = null;
    }
    if (peerSecondConnection != null) {
      peerSecondConnection.dispose();
      peerSecondConnection = null;
    }
    Log.d(TAG, "Closing video source.");
    if (videoSource != null) {
      videoSource.dispose();
      videoSource = null;
    }

    Log.d(TAG, "Closing peer connection factory.");
    if (factory != null) {
      factory.dispose();
      factory = null;
    }
    options = null;
    Log.d(TAG, "Closing peer connection done.");
    events.onPeerConnectionClosed();
  }

  /**
   * Used only while the other connection stays alive, so the local stream, which holds the shared
   * audio track, is detached before this connection is disposed.
   */
  private void disposePeerConnection(PeerConnection pc, int callId) {
    if (pc.hasAnyStreams()) {
      pc.removeStream(pc.getFirstStream());
    }
    pc.dispose();

    events.endCall(callId);
  }

  /**
   * assignCallId runs first so a connection whose id is still -1 can be matched and closed. When
   * the main connection is the only one, it is disposed and the method returns early, which skips
   * the ACTION_DISCONNECT trigger at the end. When a held call remains, it stays in
   * peerSecondConnection until switchCall moves it.
   */
  private void closeInternal(int callId) {
    assignCallId(callId);
    if (peerConnection != null && peerConnection.getCallId() == callId) {
      if (peerSecondConnection == null) {
        Log.d(TAG, "Closing peer connection for callId:" + callId);
        peerConnection.dispose();
        peerConnection = null;

        events.endCall(callId);
        events.noActivePeerConnections();
        return;
      } else {
        Log.d(TAG, "Disconnect media and closing peer connection for callId:" + callId);
        disposePeerConnection(peerConnection, callId);
        peerConnection = null;
      }
    }

    if (peerSecondConnection != null && peerSecondConnection.getCallId() == callId) {
      Log.d(TAG, "Closing second peer connection for callId:" + callId);
      disposePeerConnection(peerSecondConnection, callId);
      peerSecondConnection = null;
    }

    if (!isActivePeerConnections()) {
      events.noActivePeerConnections();
    }

    //signal tasks waiting for the disconnect state
    executor.triggerState(ACTION_DISCONNECT);
  }

  /**
   * Reads the connection fields directly on the caller's thread rather than through the looper.
   */
  public boolean isActivePeerConnections() {
    return peerConnection != null || peerSecondConnection != null;
  }

  private void getStats() {
    if (peerConnection == null || isError) {
      return;
    }

    boolean success = peerConnection.getStats(new StatsObserver() {
      @Override
      public void onComplete(final StatsReport[] reports) {
        events.onPeerConnectionStatsReady(reports);
      }
    }, null);
    if (!success) {
      Log.e(TAG, "getStats() returns false!");
    }
  }

  boolean isInMultiCall() {
    return peerConnection != null && peerSecondConnection != null;
  }

  /**
   * Polling tasks are keyed by the GetStats class name, so clearQueue removes the pending poll
   * that each run schedules one second ahead.
   */
  public void enableStatsEvents(boolean enable) {
    if (enable) {
      executor.execute(GetStats.class.getSimpleName(), 0L,
        new GetStats());
    } else {
      executor.clearQueue(GetStats.class.getSimpleName());
    }
  }

  public void createOffer(){
    createOffer(true);
  }

  /**
   * A media-off offer is how hold is requested; see initCallHold.
   */
  private void createOffer(boolean mediaOn) {
    createOffer(mediaOn, false);
  }


  /**
   * The offer goes to the active connection only. Video receive is requested only if that
   * connection has a video track and mediaOn is true. restartIce adds the IceRestart constraint.
   */
  private void createOffer(final boolean mediaOn, final boolean restartIce) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (peerConnection != null && !isError) {
          Log.d(TAG, "PC Create OFFER with media enabled:" + mediaOn + " restartIce:" + restartIce);
          MediaConstraints sdpConstraints = createSdpConstraints(mediaOn, peerConnection.hasVideoTrack());
          if (restartIce) {
            sdpConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("IceRestart", "true"));
          }
          peerConnection.createOffer(sdpConstraints);
        }
      }
    });
  }

  /**
   * Runs on the looper from onCallAccept. First it adds or removes local video on the matched
   * connection's stream to follow the user's choice. Then it answers only if a remote offer is
   * already present; a PUSH call is passed to events.acceptPushCall, and any other state is just
   * logged.
   */
  private void createAnswer(int callId, boolean video) {
    if (peerConnection == null || isError) {
      return;
    }

    Log.d(TAG, "createAnswer with video:" + video);

    PeerConnection pc = getPeerConnection(callId);

    PeerConnection.SignalingState signalingState = pc.signalingState();

    MediaStream stream = pc.getFirstStream();
    //recipient made a video decision, we need to add/remove video when answering
    if (video) {
      if (!stream.hasVideoTrack()) {
        stream.addTrack(initVideo());
      }
    } else {
      if (stream.hasVideoTrack()) {
        stream.removeTrack(localVideoTrack);
      }
    }

    //silent push case, incoming offer is already received
    if (PeerConnection.SignalingState.HAVE_REMOTE_OFFER.equals(signalingState)) {
      pc.createAnswer(createSdpConstraints(true, video));
    } else if (pc.getCallState() == PeerConnection.CallState.PUSH) {
      Log.d(TAG, "PUSH call, ignore call to PC createAnswer");
      events.acceptPushCall(callId, video);
    } else {
      Log.w(TAG, "cannot answer without remote offer. Current state:" + signalingState);
    }
  }

  /**
   * Applies remote SDP on the looper after rewriting it through the parser's filters. It returns
   * early when no connection matches callId, or when the audio fingerprint changed
   * (isNewSdpSession has then disposed the connection and delegated the SDP).
   */
  public void setRemoteDescription(final int callId, final SessionDescriptionParser parsedSdp, final boolean executeAnswer) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        PeerConnection pc = getPeerConnection(callId);

        if (pc == null || isNewSdpSession(callId, pc, parsedSdp)) {
          return;
        }

        SessionDescriptionParser.FilterBuilder filterBuilder = parsedSdp.getFilterBuilder();

        SessionDescription sdp = parsedSdp.getDescription();

        //from offerer inject
        if (SessionDescription.Type.OFFER.equals(sdp.type)) {
          if (filterBuilder.getAudioFilter() != null) {
            filterBuilder.getAudioFilter().replace(MediaSdp.Field.TRANSPORT, "RTP/AVP", "RTP/AVPF");
          }
          if (filterBuilder.getVideoFilter() != null) {
            filterBuilder.getVideoFilter().replace(MediaSdp.Field.TRANSPORT, "RTP/AVP", "RTP/AVPF");
          }
        } else {
          if (filterBuilder.getAudioFilter() != null) {
            filterBuilder.getAudioFilter().replace(MediaSdp.Field.TRANSPORT, "RTP/AVP", "UDP/TLS/RTP/SAVPF");
          }
          if (filterBuilder.getVideoFilter() != null) {
            filterBuilder.getVideoFilter().replace(MediaSdp.Field.TRANSPORT, "RTP/AVP", "UDP/TLS/RTP/SAVPF");
          }
        }

        if (filterBuilder.getAudioFilter() != null) {
          //ensure opus is present
          filterBuilder.getAudioFilter().addOrModifyCodecParam(MediaSdp.Field.RTPMAP, AUDIO_CODEC_OPUS, AUDIO_CODEC_OPUS + "/48000/2");
        }


        // SDP without candidates gets a session attribute (ice-relay when TURN is forced,
        // otherwise ice-fake), plus ICE credentials and host candidates built from the connection
        // address and media ports.
        if (!sdp.description.contains("a=candidate")) {
          if (VippieApplication.getSettings().isTurnForced()) {
            filterBuilder.append("a=ice-relay");
          } else {
            filterBuilder.append("a=ice-fake");
          }

          if (filterBuilder.getAudioFilter() != null) {
            appendFakeIce("audio", filterBuilder.getAudioFilter(), parsedSdp.getAudioSdp().getPort(), parsedSdp.getConnection());
          }
          if (filterBuilder.getVideoFilter() != null) {
            // Falls back to the audio port when the video filter exists but the parser has no
            // video section.
            int videoPort = parsedSdp.getVideoSdp() != null
              ? parsedSdp.getVideoSdp().getPort() : parsedSdp.getAudioSdp().getPort();
            appendFakeIce("video", filterBuilder.getVideoFilter(), videoPort, parsedSdp.getConnection());
          }
        }

        // Records on the connection whether the peer sent fingerprints;
        // SDPObserver.onCreateSuccess checks this marker for outgoing offers.
        if (sdp.description.contains("a=fingerprint")) {
          pc.removeParameter(MEDIA_PARAM_NO_FINGERPRINT);
        } else {
          pc.putParameter(MEDIA_PARAM_NO_FINGERPRINT, null);
        }

        if (filterBuilder.getAudioFilter() != null) {
          int audioBitrate = pcParameters.audioBitrate;

          // The setting is multiplied by 1000, so 32 becomes maxaveragebitrate=32000. A zero or
          // negative value leaves the opus fmtp untouched.
          if (audioBitrate > 0) {
            filterBuilder.getAudioFilter().addOrModifyCodecParam(MediaSdp.Field.FMTP,
              AUDIO_CODEC_OPUS, AUDIO_CODEC_PARAM_BITRATE + "=" + audioBitrate * 1000);
          }
        }

        if (filterBuilder.getVideoFilter() != null) {
          int videoBitrate = pcParameters.videoBitrate;
          // A positive setting sets the start bitrate for both VP8 and H264; for example, 48 gives
          // x-google-start-bitrate=48. With 0, only VP8 without hardware support gets a start
          // bitrate of 256.
          if (videoBitrate > 0) {
            filterBuilder.getVideoFilter().addOrModifyCodecParam(MediaSdp.Field.FMTP,
              VIDEO_CODEC_VP8, VIDEO_CODEC_PARAM_START_BITRATE + "=" + videoBitrate);
            filterBuilder.getVideoFilter().addOrModifyCodecParam(MediaSdp.Field.FMTP,
              VIDEO_CODEC_H264, VIDEO_CODEC_PARAM_START_BITRATE + "=" + videoBitrate);
          } else {
            //hard coded fallback to low vp8
            if (!pcParameters.isVp8HwSupported) {
              filterBuilder.getVideoFilter().addOrModifyCodecParam(MediaSdp.Field.FMTP,
                VIDEO_CODEC_VP8, VIDEO_CODEC_PARAM_START_BITRATE + "=" + 256);
            }
          }
        }

        // build applies the queued filter edits, and getModifiedDescription then returns the
        // rewritten SDP.
        filterBuilder.build();

        SessionDescription modifiedSdp = parsedSdp.getModifiedDescription();
        Log.d(TAG, "Set remote SDP " + modifiedSdp.type + " [callId:" + callId + "] sdp:" + modifiedSdp.description);
        pc.setRemoteDescription(modifiedSdp);

        if (executeAnswer) {
          // The answer includes video only when the remote video is sendrecv or sendonly. A
          // recvonly or inactive offer, or one with no video section, is answered audio-only.
          if (SessionDescription.Type.OFFER.equals(parsedSdp.getType())) {
            boolean enableVideo = false;
            if (parsedSdp.getVideoSdp() != null) {
              switch (parsedSdp.getVideoSdp().getMediaState()) {
                case SENDRECV:
                case SENDONLY:
                  enableVideo = true;
                  break;
                default:
                  break;
              }
            }

            Log.d(TAG, "Create ANSWER with video:" + enableVideo);
            pc.createAnswer(createSdpConstraints(true, enableVideo));
          }
        }

        //remote client answered our offer
        if (SessionDescription.Type.ANSWER.equals(parsedSdp.getType())
          && PeerConnection.CallState.SENDING_OFFER.equals(pc.getCallState())) {

          if (parsedSdp.getVideoSdp() != null) {
            //not accepting video
            if (parsedSdp.getVideoSdp().getPort() == 0) {
              mRejectedVideoState = true;
              localVideoTrack.setEnabled(false);
              events.onRemoteVideoAnswer(callId, false);
            } else {
              events.onRemoteVideoAnswer(callId, true);
            }
          }
        }
      }
    });
  }

  /**
   * Adds fixed per-media ICE credentials and two host candidates: component 1 on the port and
   * component 2 on the next port. Example: audio port 4000 gives candidates on 4000 and 4001 at
   * the same connection address.
   */
  private void appendFakeIce(String track, MediaSdp.FilterBuilder filterBuilder, int port, String connection) {
    if ("audio".equals(track)) {
      filterBuilder.append("a=ice-ufrag:71hefSG23SxcFfJ2");
      filterBuilder.append("a=ice-pwd:aHy8+GCN7g8ZGUdvNylp991h");
    } else {
      filterBuilder.append("a=ice-ufrag:4zZ4zwgJneJPenyc");
      filterBuilder.append("a=ice-pwd:By34hpFeEJNLW6v//cNpLyWc");
    }

    filterBuilder.append(String.format(Locale.US, "a=candidate:lite-rtp 1 udp 2130706431 %s %d typ host", connection, port));
    filterBuilder.append(String.format(Locale.US, "a=candidate:lite-rctp 2 udp 2130706430 %s %d typ host", connection, (port + 1)));
  }

  /**
   * Gives callId to the first connection whose id is still -1, checking the main slot before the
   * second. At most one connection is changed per call.
   */
  private void assignCallId(int callId) {
    if (peerConnection != null && peerConnection.getCallId() == -1) {
      peerConnection.setCallId(callId);
    } else if (peerSecondConnection != null && peerSecondConnection.getCallId() == -1) {
      peerSecondConnection.setCallId(callId);
    }
  }

  /**
   * Has the side effect of assignCallId, so the first lookup for a new id can bind it to an
   * unassigned connection. Returns null when neither connection matches.
   */
  private PeerConnection getPeerConnection(int callId) {
    assignCallId(callId);

    if (peerConnection != null && peerConnection.getCallId() == callId) {
      return peerConnection;
    } else if (peerSecondConnection != null && peerSecondConnection.getCallId() == callId) {
      return peerSecondConnection;
    }

    return null;
  }

  public void stopVideoSource() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // The event reports the active connection's call id, so this task expects peerConnection
        // to be set whenever a video source exists.
        if (videoSource != null && !videoSourceStopped) {
          Log.d(TAG, "Stop video source.");
          events.onVideoStateChanged(peerConnection.getCallId(), false);
          videoSource.stop();
          videoSourceStopped = true;
        }
      }
    });
  }

  public void startVideoSource() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (videoSource != null && videoSourceStopped) {
          Log.d(TAG, "Restart video source.");
          events.onVideoStateChanged(peerConnection.getCallId(), true);
          videoSource.restart();
          videoSourceStopped = false;
        }
      }
    });
  }

  /**
   * Logs right away but reports through the looper. Only the first error reaches events until
   * createPeerConnectionFactoryInternal clears isError.
   */
  private void reportError(final String errorMessage) {
    Log.e(TAG, "Peerconnection error: " + errorMessage);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (!isError) {
          events.onPeerConnectionError(errorMessage);
          isError = true;
        }
      }
    });
  }

  /**
   * Replaces the videoSource field, which stopVideoSource, startVideoSource and closeInternal act
   * on, and attaches the local renderer to the new track.
   */
  private VideoTrack createVideoTrack(VideoCapturerAndroid capturer) {
    videoSource = factory.createVideoSource(capturer, pcParameters.getVideoConstraints());

    VideoTrack videoTrack =
      factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
    videoTrack.setEnabled(true);
    videoTrack.addRenderer(new VideoRenderer(localRender));
    return videoTrack;
  }


  // Switch camera between front and back.
  private void switchCameraInternal() {
    // Switching requires a video track on the active connection, at least two cameras, no reported
    // error and an open capturer.
    if (!peerConnection.hasVideoTrack() || numberOfCameras < 2 || isError || videoCapturer == null) {
      Log.e(TAG, "Failed to switch camera. Video: " + peerConnection.hasVideoTrack() + ". Error : " + isError + ". Number of cameras: " + numberOfCameras);
      return;  // No video is sent or only one camera is available or error happened.
    }
    Log.d(TAG, "Switch camera");
    videoCapturer.switchCamera(null);
  }

  public void switchCamera() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        switchCameraInternal();
      }
    });
  }

  /**
   * Reports the enabled flag of the active connection's first-stream video track. It returns false
   * when there is no connection, stream or video track.
   */
  public boolean hasVideoActive() {
    if (peerConnection != null) {
      MediaStream stream = peerConnection.getFirstStream();
      if (stream != null && stream.hasVideoTrack()) {
        return stream.getVideoTrack().enabled();
      }
    }
    return false;
  }

  /**
   * Sets LOCAL_HOLD both when holding and when resuming. When holding, it sends a media-off offer
   * and mutes the stream only after the LOCAL_HOLD signal, which onSetRemoteSuccess triggers once
   * the answer is applied. When resuming, it unmutes first and then offers media. The queued hold
   * task acts on whichever connection is active when it runs.
   */
  public void initCallHold(final boolean on) {
    if (peerConnection != null && !isError) {
      Log.d(TAG, "Setting hold on:" + on);
      peerConnection.setCallState(PeerConnection.CallState.LOCAL_HOLD);
      if (on) {
        createOffer(false);
        executor.executeOnSignal(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "After Hold remove media stream for PC");
            peerConnection.holdStream(true);
          }
        });
      } else {
        peerConnection.holdStream(false);
        createOffer(true);
      }
    }
  }

  /**
   * Marks the active call as re-inviting and sends an offer with IceRestart set.
   */
  public void initCallReConnect(boolean mediaOn) {
    if (peerConnection != null && !isError) {
      peerConnection.setCallState(PeerConnection.CallState.SENDING_REINVITE);
      if (mediaOn) {
        createOffer(false, true);
      } else {
        createOffer(true, true);
      }
    }
  }

  /**
   * Builds the held-call connection with its own local stream, which carries the shared
   * localAudioTrack. initVideo returns the shared localVideoTrack, so disabling it here affects
   * that single track object wherever it is attached.
   */
  private void createSecondPeerConnectionInternal(PeerConnection.CallState initialState, PeerConnection.RTCConfiguration rtcConfig,
                                                  boolean videoRequested, int type) {
    Log.d(TAG, "Create second peer connection");

    peerSecondConnection = factory.createPeerConnection(
      rtcConfig, pcConstraints, new PCObserver(), initialState, new SDPObserver());
    MediaStream mediaStream = factory.createLocalMediaStream("ARDAMS1");

    if (videoRequested && (type == ISipCall.Type.OUTGOING || type == ISipCall.Type.PUSH)) {
      //init video, then disable
      VideoTrack localVideoTrack = initVideo();
      localVideoTrack.setEnabled(false);
      mediaStream.addTrack(localVideoTrack);
    }

    mediaStream.addTrack(localAudioTrack);
    peerSecondConnection.addStream(mediaStream);

    Log.d(TAG, "Peer second connection created.");
  }

  /**
   * Plain swap of the active and held slots. The hold, accept, move and switch flows all rely on
   * it to change which call the other methods act on.
   */
  private void switchPeerConnection() {
    PeerConnection tmp = peerConnection;
    peerConnection = peerSecondConnection;
    peerSecondConnection = tmp;
  }

  /**
   * With two calls, it holds the active one, then after LOCAL_HOLD swaps the slots and resumes the
   * other call. With only a held call left, it swaps that call into the active slot and resumes it
   * at once. Both checks read isError on the caller's thread.
   */
  public void switchCall() {
    if (peerSecondConnection != null && peerConnection != null && !isError) {
      //put the main call on hold first
      initCallHold(true);
      executor.executeOnSignal(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
        @Override
        public void run() {
          switchPeerConnection();

          //after switching resume the other call
          initCallHold(false);
        }
      });
    } else if (peerConnection == null && !isError) {
      //resume after hangup
      switchPeerConnection();
      initCallHold(false);
    }
  }

  /**
   * Returns false when no connection matches callId (after the id-binding side effect of
   * getPeerConnection).
   */
  public boolean setCallState(int callId, PeerConnection.CallState state) {
    Log.d(TAG, "PC set state:" + state + " for callId:" + callId);

    PeerConnection pc = getPeerConnection(callId);
    if (pc != null) {
      pc.setCallState(state);
      return true;
    }

    return false;
  }

  /**
   * The runnable waits until triggerState is called with that name. Names triggered here include
   * LOCAL_HOLD, the ICE gathering states and ACTION_DISCONNECT.
   */
  public void postExecutor(String afterState, Runnable runnable) {
    executor.executeOnSignal(afterState, runnable);
  }

  /**
   * Accepting the active call answers it directly. Accepting the held call first puts the active
   * one on hold, then after LOCAL_HOLD swaps the slots and answers. Any other id is ignored.
   */
  public void onCallAccept(final int callId, final boolean video) {
    executor.execute(new Runnable() {
      @Override
      public void run() {

        if (peerConnection != null) {
          if (peerConnection.getCallId() == callId) {
            createAnswer(callId, video);
          } else if (peerSecondConnection != null && peerSecondConnection.getCallId() == callId) {
            initCallHold(true);
            executor.executeOnSignal(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
              @Override
              public void run() {
                switchPeerConnection();
                createAnswer(callId, video);
              }
            });
          }
        }
      }
    });
  }

  /**
   * Compares the audio fingerprints of the current and new remote SDP, using "" when there is no
   * audio section. The first remote description never counts as a new session. On a change, the
   * connection is disposed and the SDP is handed to events.delegateToNewPeerConnection.
   */
  private boolean isNewSdpSession(int callId, PeerConnection pc, SessionDescriptionParser newSdp) {
    SessionDescription currentSdp = pc.getRemoteDescription();
    if (currentSdp != null) {
      SessionDescriptionParser cSdp = SessionDescriptionParser.parseSdp(currentSdp.description);

      MediaSdp cAudio = cSdp.getAudioSdp();
      String cFingerprint = "";
      if (cAudio != null) {
        cFingerprint = cAudio.getFingerprint();
      }
      MediaSdp nAudio = newSdp.getAudioSdp();
      String nFingerprint = "";
      if (nAudio != null) {
        nFingerprint = nAudio.getFingerprint();
      }
      if (!cFingerprint.equals(nFingerprint)) {
        Log.d(TAG, "Fingerprint changed. Create new session");
        if (pc.hasAnyStreams()) {
          pc.removeStream(pc.getFirstStream());
        }
        pc.dispose();
        events.delegateToNewPeerConnection(callId, newSdp);
        return true;
      }
    }
    return false;
  }

  /**
   * Drops the main reference without disposing it, moves the second connection into the main slot,
   * leaves the second slot empty, and binds callId if that connection's id is still -1.
   */
  public void moveSession(final int callId) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        peerConnection = null;
        switchPeerConnection();
        assignCallId(callId);
      }
    });
  }

  public void sendDtmf(final String tones) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "SendDtmf tones:" + tones);
        // Goes only to the active connection.
        peerConnection.sendDtmf(tones);
      }
    });
  }

  /**
   * -1 means there is no active connection.
   */
  public int getActiveCallId() {
    return peerConnection != null ? peerConnection.getCallId() : -1;
  }

  /**
   * Returns the active call id right away, before the queued work runs. Enabling an existing track
   * after a rejection re-offers with ICE restart; enabling without a rejection just unmutes. With
   * no track, it adds one and sends a re-invite offer. Disabling only mutes the track and sends no
   * offer.
   */
  public int initEnableVideo(final boolean enable) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (peerConnection == null || isError) {
          return;
        }
        MediaStream stream = peerConnection.getFirstStream();

        if (enable) {
          if (stream.hasVideoTrack()) {
            //in case we initially rejected video and we turn it on again
            if (mRejectedVideoState) {
              localVideoTrack.setEnabled(true);
              peerConnection.setCallState(PeerConnection.CallState.SENDING_REINVITE);
              MediaConstraints sdpConstraints = createSdpConstraints(true, true);
              sdpConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(ICE_RESTART_CONSTRAINT, "true"));
              peerConnection.createOffer(sdpConstraints);
              mRejectedVideoState = false;
            } else {
              localVideoTrack.setEnabled(true);
            }
          } else {
            stream.addTrack(initVideo());
            peerConnection.setCallState(PeerConnection.CallState.SENDING_REINVITE);
            peerConnection.createOffer(createSdpConstraints(true, true));
          }
        } else {
          if (stream.hasVideoTrack()) {
            localVideoTrack.setEnabled(false);
          }
        }
      }
    });
    return getActiveCallId();
  }


  /**
   * Each run fetches stats and queues the next run under the same key one second later, until
   * enableStatsEvents(false) clears the queue.
   */
  private class GetStats implements Runnable {
    private static final int STAT_CALLBACK_PERIOD = 1000;


    @Override
    public void run() {
      getStats();
      executor.execute(GetStats.class.getSimpleName(), STAT_CALLBACK_PERIOD, new GetStats());
    }
  }


  /**
   * One instance per connection, bound to that connection through setPeerConnection. The callbacks
   * map WebRTC state changes onto call state and events.
   */
  private class PCObserver implements PeerConnection.Observer {

    private PeerConnection peerConnectionInternal;

    /**
     * Runs on the callback thread without going through the looper. In STABLE, the session state
     * comes from our local audio direction: sendrecv is active, sendonly is local hold and
     * recvonly is remote hold. Other directions report nothing, and any non-STABLE state reports
     * inactive.
     */
    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
      if (PeerConnection.SignalingState.CLOSED.equals(newState)) {
        peerConnectionInternal.setCallState(PeerConnection.CallState.CLOSED);
      } else {
        if (peerConnectionInternal.getLocalDescription() != null) {
          SessionDescriptionParser sdp = SessionDescriptionParser.parseSdp(peerConnectionInternal.getLocalDescription().description);
          if (PeerConnection.SignalingState.STABLE.equals(newState)) {
            //if both parties on hold - don't report state changed
            if (MediaSdp.MediaState.SENDRECV.equals(sdp.getAudioSdp().getMediaState())) {
              events.onSessionStateChanged(true, peerConnectionInternal.getCallId(), false, false);
            } else if (MediaSdp.MediaState.SENDONLY.equals(sdp.getAudioSdp().getMediaState())) {
              events.onSessionStateChanged(true, peerConnectionInternal.getCallId(), true, false);
            } else if (MediaSdp.MediaState.RECVONLY.equals(sdp.getAudioSdp().getMediaState())) {
              events.onSessionStateChanged(true, peerConnectionInternal.getCallId(), false, true);
            }
          } else {
            events.onSessionStateChanged(false, peerConnectionInternal.getCallId(), false, false);
          }
        }
      }
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          Log.d(TAG, "IceConnectionState: " + newState);
          // CONNECTED reports whether the active connection is sending video, FAILED is reported
          // as an error, and other states are only logged.
          if (newState == PeerConnection.IceConnectionState.CONNECTED) {
            events.onIceConnected(hasVideoActive());
          } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
            // DISCONNECTED is not treated as an error

          } else if (newState == PeerConnection.IceConnectionState.FAILED) {
            reportError("ICE connection failed.");
          }
        }
      });
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
      Log.d(TAG, "IceGatheringState: " + newState);

      // Shared across both connections. The triggered name releases tasks waiting for that state,
      // such as local SDP delivery waiting for COMPLETE.
      iceGatheringState = newState;
      executor.triggerState(newState.name());
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
      Log.d(TAG, "IceConnectionReceiving changed to " + receiving);
    }

    /**
     * Candidates reach the peer inside the local SDP, which onSetLocalSuccess delivers only after
     * gathering completes.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
      // Local ICE candidates are not signalled.
    }

    @Override
    public void onAddStream(final MediaStream stream) {
      Log.d(TAG, "onAddStream " + stream);
      executor.execute(new Runnable() {
        @Override
        public void run() {
          // More than one audio or video track is treated as an error. Exactly one remote video
          // track is shown in remoteRender. A stream without video causes local video on this
          // connection to be disabled.
          if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
            reportError("Weird-looking stream: " + stream);
            return;
          }
          if (stream.videoTracks.size() == 1) {
            VideoTrack remoteVideoTrack = stream.videoTracks.get(0);
            remoteVideoTrack.setEnabled(true);
            remoteVideoTrack.addRenderer(new VideoRenderer(remoteRender));
          } else {
            //no remote video, stop sending local video
            if (peerConnectionInternal.hasVideoTrack()) {
              localVideoTrack.setEnabled(false);
            }
          }
        }
      });
    }

    @Override
    public void onRemoveStream(final MediaStream stream) {
      Log.d(TAG, "onRemoveStream " + stream);
    }

    @Override
    public void onDataChannel(final DataChannel dc) {
      // Any incoming data channel is treated as an error.
      reportError("AppRTC doesn't use data channels, but got: " + dc.label() + " anyway!");
    }

    @Override
    public void onRenegotiationNeeded() {
      // No need to do anything; renegotiation is started explicitly.
    }

    @Override
    public void setPeerConnection(PeerConnection pc) {
      this.peerConnectionInternal = pc;
    }
  }


  // Observes SDP creation and setting for a peer connection.
  public class SDPObserver implements SdpObserver {
    /**
     * Bound through setPeerConnection; until then, onCreateSuccess returns without acting.
     */
    private PeerConnection peerConnectionInternal;

    // Sets the created SDP as local description, stripping fingerprints if the remote side sent none.
    @Override
    public void onCreateSuccess(final SessionDescription origSdp) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          // SDP created after the connection closed or after an error is dropped.
          if (peerConnectionInternal == null || isError || PeerConnection.CallState.CLOSED.equals(peerConnectionInternal.getCallState())) {
            return;
          }
          Log.d(TAG, "Set local SDP from " + origSdp.type + " sdp:" + origSdp.description);

          if (SessionDescription.Type.ANSWER.equals(origSdp.type)) {
            SessionDescriptionParser parsedSdp = SessionDescriptionParser.parseSdp(origSdp.description);
            // Our own answer declining video (port 0) sets the rejected flag, so a later
            // initEnableVideo re-offers with ICE restart.
            if (parsedSdp.getVideoSdp() != null && parsedSdp.getVideoSdp().getPort() == 0) {
              mRejectedVideoState = true;
            }
          } else if (SessionDescription.Type.OFFER.equals(origSdp.type) && peerConnectionInternal.hasParameter(MEDIA_PARAM_NO_FINGERPRINT)) {
            SessionDescriptionParser parsedSdp = SessionDescriptionParser.parseSdp(origSdp.description);
            SessionDescriptionParser.FilterBuilder filterBuilder = parsedSdp.getFilterBuilder();
            if (filterBuilder.getAudioFilter() != null) {
              filterBuilder.getAudioFilter().addFilterOutAttr("fingerprint");
            }
            if (filterBuilder.getVideoFilter() != null) {
              filterBuilder.getVideoFilter().addFilterOutAttr("fingerprint");
            }

            filterBuilder.build();

            // Overwrites the description on the created SDP object, which is then passed to
            // setLocalDescription.
            origSdp.description = parsedSdp.getModifiedDescription().description;
          }

          peerConnectionInternal.setLocalDescription(origSdp);
        }
      });
    }

    @Override
    public void onSetLocalSuccess() {
      // Delivers the local SDP only once ICE gathering is COMPLETE, so it carries the gathered
      // candidates. The task rechecks error and CLOSED state when it finally runs.
      Runnable handleLocalAnswer = new Runnable() {
        @Override
        public void run() {
          if (!isError && peerConnectionInternal != null && !PeerConnection.CallState.CLOSED.equals(peerConnectionInternal.getCallState())) {
            events.onLocalDescription(peerConnectionInternal.getCallId(), peerConnectionInternal.getCallState(), peerConnectionInternal.getLocalDescription());
          }
        }
      };

      if (PeerConnection.IceGatheringState.COMPLETE.equals(iceGatheringState)) {
        Log.d(TAG, "Local SDP set succesfully");
        executor.execute(handleLocalAnswer);
      } else {
        Log.d(TAG, "Local SDP set succesfully. Waiting for gathering ICE candidates");
        executor.executeOnSignal(PeerConnection.IceGatheringState.COMPLETE.name(), handleLocalAnswer);
      }
    }

    @Override
    public void onSetRemoteSuccess() {
      Log.d(TAG, "Remote SDP set succesfully");

      // Triggers LOCAL_HOLD once the remote answer is applied to a connection in that state,
      // releasing the tasks queued by initCallHold, switchCall and onCallAccept.
      executor.execute(new Runnable() {
        @Override
        public void run() {
          if (peerConnectionInternal != null && !isError) {
            switch (peerConnectionInternal.getCallState()) {
              case LOCAL_HOLD:
                executor.triggerState(PeerConnection.CallState.LOCAL_HOLD.name());
                break;
              default:
                break;
            }
          }
        }
      });
    }

    @Override
    public void onCreateFailure(final String error) {
      reportError("createSDP error: " + error);
    }

    @Override
    public void onSetFailure(final String error) {
      // The error is queued on the looper, while onSetSdpFailure is called directly on the
      // callback thread.
      reportError("setSDP error: " + error);
      events.onSetSdpFailure();
    }

    @Override
    public void setPeerConnection(PeerConnection peerConnection) {
      this.peerConnectionInternal = peerConnection;
    }
  }


}
