/*
 * Callbacks reporting call changes: session activity and hold, calls added, removed or relocated
 * to a new id, per-call state, and video and speaker state.
 */
package unique.packagename.calling;

import com.jalvatra.sip.ISipCall;

public interface IOnCallChanged {

    void onCallsSessionChanged(boolean sessionActive, int callId, boolean hold);

    void onCallAdded(ISipCall call);

    void onCallStateChanged(int callId, int callState);

    void onCallRelocated(int oldId, int callId);

    void onCallRemoved(ISipCall call);

    void onVideoSessionChanged(boolean localVideoEnabled, boolean remoteVideoEnabled);

    void onSpeakerChanged(boolean isSpeakerOn);
}
