/*
 * Shows the incoming conference call screen and forwards its answer and hang-up gestures to the
 * hosting activity. The call travels in the fragment arguments under "call". onCreateView
 * registers it with the base class through onCallAdded and binds the ScreenLock listener to it,
 * while onAttach supplies the ICallControllingEvents target, so the host must implement that
 * interface. Later state updates are applied to the stored call, looked up by id.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatra.sip.ISipCall;

import java.util.Arrays;

import unique.packagename.R;
import unique.packagename.dialer.widget.ScreenLock;

public class IncomingCallFragment extends CallBaseFragment {

    private static final String TAG = IncomingCallFragment.class.getSimpleName();

    private ICallControllingEvents mCallEvents;
    private ScreenLock viewScreenLock;


    /**
     * With a null call no arguments are set, and onCreateView then shows the screen without
     * registering a call or a listener.
     */
    public static IncomingCallFragment newInstance(final ISipCall call) {
        IncomingCallFragment fragment = new IncomingCallFragment();
        if (call != null) {
            Bundle args = new Bundle();
            args.putParcelable("call", call);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View controlView = inflater.inflate(R.layout.incoming_conf_call_fragment, container, false);
        viewScreenLock = (ScreenLock) controlView.findViewById(R.id.screen_lock);
        viewScreenLock.setVideoEnabled(false); // incoming conference calls are answered without video

        final ISipCall call = getArguments() != null ? (ISipCall) getArguments().getParcelable("call") : null;

        if (call != null) {
            onCallAdded(call);
            // Each gesture acts on the call captured here by its id: hang up, accept with video,
            // or accept with audio only.
            viewScreenLock.setScreenLockListener(new ScreenLock.ScreenLockListener() {

                @Override
                public void endCall() {
                    mCallEvents.onCallHangUp(call.getId());
                }

                @Override
                public void acceptVideo() {
                    mCallEvents.onCallAccept(call.getId(), true);
                }

                @Override
                public void acceptCall() {
                    mCallEvents.onCallAccept(call.getId(), false);
                }
            });
        }
        return controlView;
    }


    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // ICallControllingEvents.
        mCallEvents = (ICallControllingEvents) activity;
    }

    @Override
    protected void onCallsMapChanged() {

        Log.d(TAG, "onCallsMapChanged map:" + Arrays.toString(getCallsMap().values().toArray()));
    }

    @Override
    public void onCallStateChanged(final int callId, final int state) {
        Log.d(TAG, "onCallStateChanged id:" + callId + " state:" + state);

        // Ids not in the base class map are ignored; for a known call only its stored state is
        // updated.
        final ISipCall call = getCallsMap().get(callId);

        if (call != null) {
            call.setState(state);
            if (call.getUri().getUser().startsWith(CallGroupChatActivity.CALL_USER_ID)) {
            }
        }
    }

    @Override
    public void onSpeakerChanged(boolean isSpeakerOn) {

    }

    @Override
    public void onVideoSessionChanged(boolean localVideoEnabled, boolean remoteVideoEnabled) {

    }
}
