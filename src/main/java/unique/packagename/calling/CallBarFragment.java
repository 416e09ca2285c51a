/*
 * Shows a call bar with two panels: a main panel for a call whose URI user starts with "88881",
 * and a second panel for any other call, each with a timer and speaker and mute buttons. The base
 * class keeps the calls map and the active id, and calls onCallsMapChanged after each change. That
 * method rebinds listeners and timers and sets which panels are visible, while onCallStateChanged
 * refreshes a single call's status. User actions go to the host activity, which onAttach casts to
 * ICallControllingEvents and the merge button also casts to CallGroupChatActivity.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.sip.ISipCall;

import java.util.Arrays;
import java.util.Iterator;

import unique.packagename.R;

public class CallBarFragment extends CallBaseFragment {

	private static final String TAG = CallBarFragment.class.getSimpleName();

	/**
	 * Passing null leaves the fragment without arguments, so onCreateView adds no call at start.
	 */
	public static CallBarFragment newInstance(ISipCall call) {
		CallBarFragment fragment = new CallBarFragment();
		if (call != null) {
			Bundle args = new Bundle();
			args.putParcelable("call", call);
			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * Set in onAttach, which the fragment lifecycle runs before onCreateView, so view setup can
	 * already query the speaker state through it.
	 */
	private ICallControllingEvents mCallEvents;

	private ImageView mergeCalls;
	private ViewCallPanel viewMainPanel = new ViewCallPanel();
	private ViewSecondCallPanel viewSecondPanel = new ViewSecondCallPanel();

	/**
	 * Views of the main panel; every field stays null until onCreateView binds it.
	 */
	private class ViewCallPanel {
		private View panel;

		private ImageView speaker;
		private ImageView mic;
		private ImageView reject;
		private Chronometer callTime;
	}

	/**
	 * Views of the panel for a call without the "88881" prefix; its accept buttons appear only
	 * while that call rings in.
	 */
	private class ViewSecondCallPanel {
		private View panel;
		private View controlPanel;
		private TextView displayName;

		private ImageView avatar;

		private ImageView acceptAudioBtn;
		private ImageView acceptVideoBtn;
		private ImageView rejectBtn;

		private ImageView speaker;
		private ImageView mic;
		private Chronometer callTime;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View controlView = inflater.inflate(R.layout.call_bar_fragment,
				container, false);

		viewMainPanel.panel = controlView.findViewById(R.id.call_panel);
		viewMainPanel.mic = (ImageView) controlView
				.findViewById(R.id.call_mute_btn);
		viewMainPanel.speaker = (ImageView) controlView
				.findViewById(R.id.call_speaker_btn);
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallEvents.changeSpeaker();
			}
		};

		viewMainPanel.speaker.setOnClickListener(listener);
		
		viewMainPanel.reject = (ImageView) controlView
				.findViewById(R.id.call_end_btn);
		viewMainPanel.callTime = (Chronometer) controlView
				.findViewById(R.id.call_time);
		viewMainPanel.callTime.setText("");

		viewSecondPanel.panel = controlView
				.findViewById(R.id.call_second_container);
		viewSecondPanel.controlPanel = controlView
				.findViewById(R.id.control_panel);
		viewSecondPanel.displayName = (TextView) controlView
				.findViewById(R.id.call_second_uri);

		viewSecondPanel.acceptAudioBtn = (ImageView) controlView
				.findViewById(R.id.call_second_audio_btn);
		viewSecondPanel.acceptVideoBtn = (ImageView) controlView
				.findViewById(R.id.call_second_video_btn);
		viewSecondPanel.avatar = (ImageView) controlView
				.findViewById(R.id.call_second_avatar);

		viewSecondPanel.mic = (ImageView) controlView.findViewById(R.id.mute_btn);
		viewSecondPanel.speaker = (ImageView) controlView.findViewById(R.id.speaker_btn);
		viewSecondPanel.rejectBtn = (ImageView) controlView
				.findViewById(R.id.call_second_end_btn);
		viewSecondPanel.callTime = (Chronometer) controlView
				.findViewById(R.id.call_second_time);
		
		// Stays disabled until updateSecondCallState finds the other call past ringing while a
		// group call exists.
		mergeCalls = (ImageView) controlView.findViewById(R.id.merge_btn);
		mergeCalls.setEnabled(false);
		mergeCalls.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs at least two calls. The last "88881" call found becomes the target and the
				// last other call is the one merged into it. For example, with calls {1: user
				// 88881..., 2: user 555...}, call 2 is merged into call 1's URI. HashMap iteration
				// order decides which call wins when several share a kind.
				if (getCallsMap().values().size() > 1) {
					ISipCall groupChatCall = null;
					ISipCall callToTransfer = null;

					for (ISipCall call : getCallsMap().values()) {
						if (call.getUri().getUser().startsWith("88881")) {
							groupChatCall = call;
						} else {
							callToTransfer = call;
						}
					}

					if (callToTransfer != null && groupChatCall != null) {
						((CallGroupChatActivity) (getActivity()))
								.mergeToGroupChat(callToTransfer.getId(),
										callToTransfer.getUri(),
										groupChatCall.getUri());
					}
				}
			}
		});

		// One speaker handler is attached to both panels, so either button toggles the single
		// speaker state held by the activity.
		listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallEvents.changeSpeaker();
			}
		};

		viewMainPanel.speaker.setOnClickListener(listener);
		viewSecondPanel.speaker.setOnClickListener(listener);

		// The first selection copies the activity's current speaker state; later changes arrive
		// through onSpeakerChanged.
		if (mCallEvents.isSpeakerOn()) {
			viewMainPanel.speaker.setSelected(true);
			viewSecondPanel.speaker.setSelected(true);
		} else {
			viewMainPanel.speaker.setSelected(false);
			viewSecondPanel.speaker.setSelected(false);
		}

		listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mute flips the activity's current state, not the button's, and both mic buttons
				// are set together so they show the same state.
				boolean mute = !mCallEvents.isMicrophoneMute();
				mCallEvents.setMicrophoneMute(mute);
				viewMainPanel.mic.setSelected(mute);
				viewSecondPanel.mic.setSelected(mute);
			}
		};
		viewMainPanel.mic.setOnClickListener(listener);
		viewSecondPanel.mic.setOnClickListener(listener);

		// Runs last because onCallAdded triggers onCallsMapChanged, which touches every view bound
		// above.
		if (getArguments() != null) {
			ISipCall call = getArguments().getParcelable("call");
			if (call != null)
				onCallAdded(call);

		}

		return controlView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallEvents = (ICallControllingEvents) activity;
	}

	@Override
	public void onSpeakerChanged(boolean on){
		viewMainPanel.speaker.setSelected(on);
		viewSecondPanel.speaker.setSelected(on);
	}

	@Override
	public void onVideoSessionChanged(boolean videoLocalEnable,
			boolean videoRemoteEnable) {
	}

	@Override
	protected void onCallsMapChanged() {

		Log.d(TAG, "onCallsMapChanged map:"+Arrays.toString(getCallsMap().values().toArray()));
		boolean isConferenceCall = false;
		boolean isSecondCall = false;

		// Each call goes to one panel by its URI prefix. If several calls map to the same panel,
		// the last one iterated sets its listeners and timer.
		for (final ISipCall call : getCallsMap().values()) {
			// Group chat calls go to users starting with "88881" and use the main panel
			if (call.getUri().getUser().startsWith("88881")) {
				updateCallStatus(call, viewMainPanel.callTime);
				viewMainPanel.reject.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCallEvents.onCallHangUpAndChangeActive(call.getId());
					}
				});
				updateOnClickPanel(call.getId(), viewMainPanel.panel);
				isConferenceCall = true;

			} else {
				Log.d(TAG, "second call:"+call.getId());
				initSecondCallViews(call);
				updateSecondCallState(call);
				updateCallStatus(call, viewSecondPanel.callTime);
				updateOnClickPanel(call.getId(), viewSecondPanel.panel);
				isSecondCall = true;
			}
		}

		// When both kinds are present, the main panel hides its speaker and mic so only the second
		// panel's controls show, and merge keeps the state updateSecondCallState gave it. With
		// only a group call, the second panel is hidden and merge is disabled. Otherwise,
		// including an empty map, the main panel is hidden and the second panel is shown.
		if (isConferenceCall && isSecondCall){
			viewMainPanel.panel.setVisibility(View.VISIBLE);
			viewMainPanel.speaker.setVisibility(View.GONE);
			viewMainPanel.mic.setVisibility(View.GONE);
			
			viewSecondPanel.panel.setVisibility(View.VISIBLE);
			viewSecondPanel.controlPanel.setVisibility(View.VISIBLE);
		} else if (isConferenceCall) {
			viewMainPanel.panel.setVisibility(View.VISIBLE);
			viewMainPanel.speaker.setVisibility(View.VISIBLE);
			viewMainPanel.mic.setVisibility(View.VISIBLE);
			
			viewSecondPanel.panel.setVisibility(View.GONE);
			viewSecondPanel.controlPanel.setVisibility(View.GONE);
			mergeCalls.setEnabled(false);
		} else {
			viewMainPanel.panel.setVisibility(View.GONE);
			viewSecondPanel.panel.setVisibility(View.VISIBLE);
			viewSecondPanel.controlPanel.setVisibility(View.VISIBLE);
			mergeCalls.setEnabled(false);
		}

	}

	@Override
	public void onCallStateChanged(int callId, int state) {
		Log.d(TAG, "onCallStateChanged id:"+callId+" state:"+state);
		// Unknown ids are ignored. The state is stored on the call before redrawing, so the update
		// methods below read the new value.
		ISipCall call = getCallsMap().get(callId);
		if (call != null) {
			call.setState(state);
			if (call.getUri().getUser().startsWith("88881")) {
				updateCallStatus(call, viewMainPanel.callTime);
			} else {
				updateSecondCallState(call);
				updateCallStatus(call, viewSecondPanel.callTime);
			}
		}
	}

	/**
	 * Binds the second panel's name, avatar and button listeners to this call, capturing it so
	 * each button acts on its id.
	 */
	private void initSecondCallViews(final ISipCall secondCall) {
		updateDisplayName(secondCall, viewSecondPanel.displayName, false);

		updateAvatar(secondCall, viewSecondPanel.avatar);

		viewSecondPanel.acceptAudioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallEvents.onCallAccept(secondCall.getId(), false);
			}
		});
		viewSecondPanel.acceptVideoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallEvents.onCallAccept(secondCall.getId(), true);
			}
		});
		viewSecondPanel.rejectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallEvents.onCallHangUpAndChangeActive(secondCall.getId());
			}
		});
	}

	/**
	 * The active call's panel is not clickable. Tapping any other panel first drops ended calls
	 * from the shared map and then asks the activity to switch calls; that removal does not call
	 * onCallsMapChanged.
	 */
	private void updateOnClickPanel(final int callId, View panel){
		if (callId == getActiveCallId())
			panel.setOnClickListener(null);
		else
			panel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View panel) {
					Iterator<ISipCall> iterator = getCallsMap().values().iterator();
					while (iterator.hasNext()) {
						ISipCall call = iterator.next();
						if (call.isEnded()) {
							iterator.remove();
						}
					}
					mCallEvents.switchCall();
				}
			});
	}

	/**
	 * Accept buttons appear only for a ringing incoming call, and the video one only if video was
	 * requested. Otherwise both are hidden and merge is enabled only if a group call is present.
	 */
	private void updateSecondCallState(ISipCall secondCall) {
		if (secondCall.isIncomingCall() && secondCall.isRinging()) {
			viewSecondPanel.acceptAudioBtn.setVisibility(View.VISIBLE);

			if (secondCall.isVideoRequested())
				viewSecondPanel.acceptVideoBtn.setVisibility(View.VISIBLE);
			else
				viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);

		} else {
			viewSecondPanel.acceptAudioBtn.setVisibility(View.GONE);
			viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
			mergeCalls.setEnabled(hasGroupCall());
		}

	}

	/**
	 * True if any call's URI user has the "88881" prefix; false for an empty map.
	 */
	private boolean hasGroupCall() {
		for (ISipCall call : getCallsMap().values()) {
			if (call.getUri().getUser().startsWith("88881"))
				return true;
		}
		return false;
	}

	@Override
	public void onConferenceStatusChanged(ISipCall call) {
	}

}
