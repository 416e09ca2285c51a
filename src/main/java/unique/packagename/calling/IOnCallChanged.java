package unique.packagename.calling;

import com.jalvatra.sip.ISipCall;

/**
 * Call list changes and audio/video session state reported to a call screen.
 */
public interface IOnCallChanged {

    void onCallsSessionChanged(boolean hasVideoCalls, int calls, boolean isMainVideo);

    void onCallAdded(ISipCall call);

    void onCallStateChanged(int callId, int callState);

    void onCallRelocated(int oldId, int callId);

    void onCallRemoved(ISipCall call);

    void onVideoSessionChanged(boolean isMainVideo, boolean hasFullScreenVideo);

    void onSpeakerChanged(boolean isSpeakerOn);
}
