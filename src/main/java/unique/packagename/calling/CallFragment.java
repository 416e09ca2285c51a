/*
 * Drives the in-call screen for one or two SIP calls: it binds the inflated layout into small
 * view-holder classes, then redraws those views whenever the base class reports that the calls map
 * or a call state changed. Each refresh takes the active call from the base class, rebinds every
 * button listener to that call and shows the answer controls, the lock-screen slider or the
 * regular in-call controls. User actions go out through the hosting activity, cast to
 * ICallControllingEvents in onAttach, which must run before any button is pressed. Audio, video,
 * hold and speaker results come back through the session callbacks at the bottom of the class.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.Arrays;
import java.util.Iterator;

import org.webrtc.RendererCommon;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.dialer.widget.ScreenLock;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.notification.CallNotificationBuilder;
import unique.packagename.util.KeyguardUtil;

/**
 * Fragment for calling UI.
 */
public class CallFragment extends CallBaseFragment {
	
	private final static String TAG = CallFragment.class.getSimpleName();
	/**
	 * Set in onAttach and used by every click handler, so it is null until the fragment is
	 * attached to its activity.
	 */
	private ICallControllingEvents mCallEvents;
	/**
	 * Holds the active call's name, avatar and timer; of the ViewCallPanel fields only panel,
	 * avatar, displayName and callTime are bound for this holder in onCreateView.
	 */
	private ViewCallPanel viewActivePanel = new ViewCallPanel();
	/**
	 * Holds the other call when two or more calls exist; its switch, accept and reject buttons are
	 * bound only here.
	 */
	private ViewCallPanel viewSecondPanel = new ViewCallPanel();
	private ViewMainButtons viewMainButtons = new ViewMainButtons();
	private ViewOperationsButtons viewOperationsButtons = new ViewOperationsButtons();
	private ViewBottomButtons viewBottomButtons = new ViewBottomButtons();

	private ViewScreenLock viewScreenLock = new ViewScreenLock();
	
	private Dialpad mDialpad;
	private DialpadListener mDialpadListener = new DialpadListener();

	/**
	 * Plain holder of views looked up once in onCreateView, so the update methods avoid repeated
	 * findViewById calls.
	 */
	private class ViewCallPanel {
		private View panel;
		private ImageView avatar;
		private TextView displayName;
		private Chronometer callTime;
		private ImageView switchBtn;
		private ImageView acceptAudioBtn;
		private ImageView acceptVideoBtn;
		private ImageView rejectBtn;
	}

	private class ViewMainButtons {
		View panel;
		View endCall;
		View acceptCall;
		View acceptVideo;
		View rejectCallContainer;
		View acceptCallContainer;
		View acceptVideoContainer;
		View topSpacer;
		View keypad;
	}

	private class ViewOperationsButtons {
		View panel;
		View panelTwo;
		ImageView hold;
		ImageView mic;
		ImageView speaker;
		ImageView video;
		ImageView videoChangeCamera;
		ImageView videoFullScreenChange;
	}

	private class ViewBottomButtons {
		ImageView chat;
		ImageView addOrMergeCall;
	}

	private class ViewScreenLock {
		View panel;
		ScreenLock callOperations;
	}
	
	private class DialpadListener implements Dialpad.DialpadListener {
		@Override
		public void onKeyPressed(int symbol) {

		}

		@Override
		public void isVippieNumber(boolean isVippie) {

		}

		@Override
		public void onHideDialpad() {
			dialpad(false);
		}

		@Override
		public void onNumberChanged(String number, int action) {
			// A key was pressed, send its digit as DTMF
			if (action == ACTION_INSERT) {
				// Picks the index of the last character, e.g. "123" gives index 2 and sends "3";
				// for an empty string it stays 0, so the substring is empty and an empty string is
				// still passed to sendDTMF.
				int endIndex = number.length() > 0 ? number.length() - 1 : 0;
				String cropNumber = number.substring(endIndex, number.length());
				mCallEvents.sendDTMF(cropNumber);
			}
		}

		@Override
		public void onRateResult(ICheckRateHandler.RateInfo rateInfo) {
		}

		@Override
		public void onVoiceMail() {
		}
	}

	/**
	 * The cast throws ClassCastException when the hosting activity does not implement
	 * ICallControllingEvents, so every host of this fragment must implement it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallEvents = (ICallControllingEvents) activity;
	}

	/**
	 * With a null call no arguments bundle is set, so onCreateView skips the initial onCallAdded
	 * and the screen waits for later calls-map updates.
	 */
	public static CallFragment newInstance(ISipCall call) {
		CallFragment callFragment = new CallFragment();

		if (call != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("call", call);
			callFragment.setArguments(bundle);
		}
		return callFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View controlView = inflater.inflate(R.layout.new_calling_active_call,
				container, false);

		viewActivePanel.panel = controlView.findViewById(R.id.active_call_info_panel);
		viewActivePanel.avatar = (ImageView) controlView.findViewById(R.id.active_call_avatar);
		viewActivePanel.displayName = (TextView) controlView.findViewById(R.id.active_call_uri);
		viewActivePanel.callTime = (Chronometer) controlView.findViewById(R.id.active_call_time);
		// Cleared so no stale timer text shows before updateCallStatus runs for the call.
		viewActivePanel.callTime.setText("");

		viewSecondPanel.panel = controlView.findViewById(R.id.second_call_info_panel);
		viewSecondPanel.avatar = (ImageView) controlView.findViewById(R.id.second_call_avatar);
		viewSecondPanel.displayName = (TextView) controlView
				.findViewById(R.id.second_call_uri);
		viewSecondPanel.callTime = (Chronometer) controlView
				.findViewById(R.id.second_call_time);
		viewSecondPanel.switchBtn = (ImageView) controlView.findViewById(R.id.second_switch_btn);
		viewSecondPanel.acceptAudioBtn = (ImageView) controlView
				.findViewById(R.id.second_call_audio_btn);
		viewSecondPanel.acceptVideoBtn = (ImageView) controlView
				.findViewById(R.id.second_call_video_btn);
		viewSecondPanel.rejectBtn = (ImageView) controlView
				.findViewById(R.id.second_call_end_btn);

		viewOperationsButtons.panel = controlView.findViewById(R.id.active_call_operations_panel);
		viewOperationsButtons.panelTwo = controlView.findViewById(R.id.active_call_operations_panel_two);
		viewOperationsButtons.speaker = (ImageView) controlView
				.findViewById(R.id.active_call_toggle_speaker);
		viewOperationsButtons.mic = (ImageView) controlView.findViewById(R.id.active_call_toggle_mic);
		viewOperationsButtons.hold = (ImageView) controlView.findViewById(R.id.active_call_toggle_hold);
		// Hold and video stay disabled until onCallsSessionChanged reports an existing media
		// session.
		viewOperationsButtons.hold.setEnabled(false);
		viewOperationsButtons.video = (ImageView) controlView.findViewById(R.id.active_call_toggle_video);
		viewOperationsButtons.video.setEnabled(false);
		viewOperationsButtons.videoFullScreenChange = (ImageView) controlView.findViewById(R.id.video_full_screen);
		// Full-screen and camera-switch buttons are hidden until onVideoSessionChanged reports
		// local or remote video.
		viewOperationsButtons.videoFullScreenChange.setVisibility(View.GONE);
		viewOperationsButtons.videoChangeCamera = (ImageView) controlView.findViewById(R.id.video_change_camera);
		viewOperationsButtons.videoChangeCamera.setVisibility(View.GONE);
		viewBottomButtons.chat = (ImageView) controlView.findViewById(R.id.active_call_chat);
		viewBottomButtons.addOrMergeCall = (ImageView) controlView.findViewById(R.id.calling_more_add_call);

		viewMainButtons.panel = controlView.findViewById(R.id.calling_main_buttons_panel);
		viewMainButtons.rejectCallContainer = controlView.findViewById(R.id.reject_call_container);
		viewMainButtons.acceptCallContainer = controlView.findViewById(R.id.accept_call_container);
		viewMainButtons.acceptVideoContainer = controlView.findViewById(R.id.accept_video_container);
		viewMainButtons.acceptCall = controlView.findViewById(R.id.active_main_accept_call);
		viewMainButtons.acceptVideo = controlView.findViewById(R.id.active_main_accept_video);
		viewMainButtons.endCall = controlView.findViewById(R.id.active_main_call_end);
		viewMainButtons.topSpacer = controlView.findViewById(R.id.spacer_for_call_buttons);
		viewMainButtons.keypad = controlView.findViewById(R.id.keypad_button);

		viewScreenLock.panel = controlView.findViewById(R.id.active_call_screenlock_incoming_call_operations_panel);
		viewScreenLock.callOperations = (ScreenLock) controlView.findViewById(R.id.active_call_screenlock_incoming_call_operations);

		mDialpad = (Dialpad) (controlView.findViewById(R.id.calling_dialpad));
		mDialpad.setListener(mDialpadListener);
		// Limits the dialpad to digits because its key presses are sent as DTMF tones through
		// DialpadListener.onNumberChanged.
		mDialpad.setOnlyDigits(true);
		mDialpad.setUpCallingDialpad();

		// Runs last in onCreateView, after every holder field is bound, because the update methods
		// in this class dereference those views without null checks.
		if (getArguments() != null) {
			ISipCall call = getArguments().getParcelable("call");
			if (call != null) {
				onCallAdded(call);
			}
		}

		return controlView;
	}
	
	/**
	 * When the remote user part equals one fixed value or starts with a fixed prefix, hides the
	 * video toggle (INVISIBLE keeps its space in the layout) and disables chat; nothing here
	 * re-enables them for other calls.
	 */
	private void hideButtonsOnGreetings(final ISipCall sipCall){
		SipUri activeCall = sipCall.getUri();
		if (activeCall.getUser().equals("750") ||
				activeCall.getUser().startsWith("950msg")) {
			Log.d(TAG, "recognize call as Greeting or Voicemail");
			viewOperationsButtons.video.setVisibility(View.INVISIBLE);
			viewBottomButtons.chat.setEnabled(false);
		}
	}

	/**
	 * Called on every calls-map change and rebinds all button listeners; the end, accept and
	 * screen-lock listeners capture the given call, so they act on the call from the latest
	 * refresh, not on a call chosen at click time.
	 */
	private void updateActiveCall(final ISipCall call) {

		viewMainButtons.endCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endCall(call);
			}
		});

		viewMainButtons.acceptCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptCall(call, false);
			}
		});

		viewMainButtons.acceptVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptCall(call, true);
			}
		});

		viewScreenLock.callOperations.setScreenLockListener(new ScreenLock.ScreenLockListener() {
			@Override
			public void endCall() {
				CallFragment.this.endCall(call);
			}

			@Override
			public void acceptVideo() {
				CallFragment.this.acceptCall(call, true);
			}

			@Override
			public void acceptCall() {
				CallFragment.this.acceptCall(call, false);
			}
		});

		boolean isVideoCall = call.isVideoRequested();
		Log.v(TAG, "isVideoCall: " + isVideoCall);
		viewScreenLock.callOperations.setVideoEnabled(isVideoCall);

		// Seeds the speaker state from the host; later changes arrive through onSpeakerChanged.
		viewOperationsButtons.speaker.setSelected(mCallEvents.isSpeakerOn());
		viewOperationsButtons.speaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallEvents.changeSpeaker();
			}
		});

		viewOperationsButtons.mic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles mute, then re-reads the host's state instead of trusting the toggle, so
				// the button shows what the host actually applied.
				mCallEvents.setMicrophoneMute(!mCallEvents.isMicrophoneMute());
				updateMicButton(call);
			}
		});

		viewOperationsButtons.hold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button's selected state comes from the host's returned hold result rather
				// than a local flip.
				boolean isHold = mCallEvents.onCallInitHold();
				viewOperationsButtons.hold.setSelected(isHold);
			}
		});

		viewOperationsButtons.video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips the selected state right away; onVideoSessionChanged later sets it again
				// from the real local-video state.
				boolean newEnable = !viewOperationsButtons.video.isSelected();
				mCallEvents.initEnableVideo(newEnable);
				viewOperationsButtons.video.setSelected(newEnable);
			}
		});

		viewOperationsButtons.videoChangeCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallEvents.onCameraSwitch();
			}
		});

		viewOperationsButtons.videoFullScreenChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon follows the scaling type the host switched to: aspect-fill shows the
				// return-from-full-screen icon, any other type shows the full-screen icon.
				RendererCommon.ScalingType scalingType = mCallEvents.onVideoScalingSwitch();
				if (RendererCommon.ScalingType.SCALE_ASPECT_FILL.equals(scalingType)) {
					viewOperationsButtons.videoFullScreenChange.setImageResource(R.drawable.ic_action_return_from_full_screen);
				} else {
					viewOperationsButtons.videoFullScreenChange.setImageResource(R.drawable.ic_action_full_screen);
				}
			}
		});

		viewBottomButtons.addOrMergeCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With two or more calls in the map the button merges them, e.g. size 2 calls
				// mergeCalls; with one call it starts adding a new call.
				if (getCallsMap().size() > 1) {
					mCallEvents.mergeCalls();
				} else {
					mCallEvents.addCall();
				}
			}
		});

		viewBottomButtons.chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the active call at click time, unlike the listeners above that use the
				// captured call.
				mCallEvents.onChatEnter(getActiveCall().getUri(),
						getActiveCall().getContact());
			}
		});

		viewMainButtons.keypad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialpad(true);
			}
		});
	}

	private void acceptCall(ISipCall call, boolean enableVideo) {
		mCallEvents.onCallAccept(call.getId(), enableVideo);
	}

	private void endCall(ISipCall call) {
		mCallEvents.onCallHangUp(call.getId());
	}

	/**
	 * A null call leaves the mic shown as muted; otherwise the selected state mirrors the host's
	 * mute flag.
	 */
	private void updateMicButton(ISipCall call) {
		boolean isMicrophoneMuted = true;
		if (call != null) {
			isMicrophoneMuted = mCallEvents.isMicrophoneMute();
		}
		viewOperationsButtons.mic.setSelected(isMicrophoneMuted);
	}

	private void updateChatButton(ISipCall activeCall) {
		if (activeCall.isConfirmed()) {
			viewBottomButtons.chat.setEnabled(true);
		} else {
			viewBottomButtons.chat.setEnabled(false);
		}
	}

	/**
	 * Confirmed or outgoing calls show only the end button, and the reject container gets new
	 * layout params that centre it in its parent, replacing any rules it had; an unanswered
	 * incoming call shows end and accept, plus accept-video only when video was requested.
	 */
	private void updateMainActionButton(ISipCall activeCall) {

		if (activeCall.isConfirmed() || activeCall.isOutgoingCall()) {

			viewMainButtons.acceptCallContainer.setVisibility(View.GONE);
			viewMainButtons.acceptVideoContainer.setVisibility(View.GONE);
			viewMainButtons.acceptCall.setVisibility(View.GONE);
			viewMainButtons.acceptVideo.setVisibility(View.GONE);
			viewMainButtons.endCall.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Without re-centring, the lone end button would keep its side position meant for
			// sitting next to the accept buttons.
			viewMainButtons.rejectCallContainer.setLayoutParams(params);
		} else {
			viewMainButtons.endCall.setVisibility(View.VISIBLE);
			viewMainButtons.acceptCall.setVisibility(View.VISIBLE);
			viewMainButtons.acceptCallContainer.setVisibility(View.VISIBLE);
			viewMainButtons.acceptVideoContainer.setVisibility(View.VISIBLE);

			if (activeCall.isVideoRequested()) {
				viewMainButtons.acceptVideo.setVisibility(View.VISIBLE);
			} else {
				viewMainButtons.acceptVideo.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Chooses between three layouts: lock-screen slider for an unanswered incoming call while a
	 * screen lock is enabled, answer buttons for the same call without a lock, and the regular
	 * in-call controls for every other case.
	 */
	private void showAnswerCallButtonsIfIncomingCall(ISipCall activeCall) {
		if (activeCall.isIncomingCall() && !activeCall.isConfirmed() && !activeCall.isEnded()) {
			viewOperationsButtons.panel.setVisibility(View.GONE);
			viewOperationsButtons.panelTwo.setVisibility(View.GONE);
			viewMainButtons.topSpacer.setVisibility(View.VISIBLE);

			if (KeyguardUtil.isScreenLockEnabled(getActivity())) {

				// The slider is set up only when it is not yet visible, so repeated state updates
				// do not reset it while the user is answering.
				if (viewScreenLock.panel.getVisibility() != View.VISIBLE) {

					viewOperationsButtons.panel.setVisibility(View.GONE);
					viewOperationsButtons.panelTwo.setVisibility(View.GONE);
					viewMainButtons.panel.setVisibility(View.GONE);
					viewMainButtons.topSpacer.setVisibility(View.VISIBLE);
					viewScreenLock.panel.setVisibility(View.VISIBLE);
					viewScreenLock.callOperations.setVideoEnabled(activeCall.isVideoRequested());
				}
			} else {
				viewScreenLock.panel.setVisibility(View.GONE);
				// In onCallsMapChanged this repeats the earlier updateMainActionButton call;
				// either way, the visibility chosen in this method is applied last.
				updateMainActionButton(activeCall);
			}
		} else {
			viewMainButtons.acceptVideoContainer.setVisibility(View.GONE);
			viewMainButtons.acceptCallContainer.setVisibility(View.GONE);
			viewMainButtons.acceptCall.setVisibility(View.GONE);
			viewMainButtons.acceptVideo.setVisibility(View.GONE);


			viewMainButtons.panel.setVisibility(View.VISIBLE);
			viewMainButtons.topSpacer.setVisibility(View.GONE);
			viewMainButtons.keypad.setVisibility(View.VISIBLE);

			// Hides the slider so it does not linger after the call was answered or ended on the
			// lock screen.
			viewScreenLock.panel.setVisibility(View.GONE);

			viewOperationsButtons.panel.setVisibility(View.VISIBLE);
			viewOperationsButtons.panelTwo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refreshes the whole screen for the active call; the call order matters, e.g.
	 * hideButtonsOnGreetings runs after updateChatButton so its disabling of chat is not
	 * overwritten, and showAnswerCallButtonsIfIncomingCall runs last so its layout choice wins.
	 */
	@Override
	public void onCallsMapChanged() {

		Log.d(TAG, "onCallsMapChanged map:" + Arrays.toString(getCallsMap().values().toArray()));

		// With no active call nothing is redrawn and the views keep their last state.
		ISipCall call = getActiveCall();

		if (call != null) {
			updateActiveCall(call);

			CallNotificationBuilder notifyBuilder = new CallNotificationBuilder();
			// The call notification is rebuilt on every calls-map change, not only when a call is
			// added.
			notifyBuilder.show(getActivity(), call);
			updateDisplayName(call, viewActivePanel.displayName, true);
			updateAvatar(call, viewActivePanel.avatar);
			updateCallStatus(call, viewActivePanel.callTime);

			if (getCallsMap().size() > 1) {
				// Every call whose id differs from the active one is drawn into the single second
				// panel, so with three calls the last one iterated overwrites the others.
				for (final ISipCall secondCall : getCallsMap().values()) {
					if (secondCall.getId() != call.getId()) {
						Log.d(TAG, "second call:" + secondCall.getId());
						initSecondCallViews(secondCall);
						updateSecondCallState(secondCall);
						updateCallStatus(secondCall, viewSecondPanel.callTime);
					}
				}
			} else {
				viewSecondPanel.panel.setVisibility(View.GONE);
			}

			updateMicButton(call);
			updateChatButton(call);
			hideButtonsOnGreetings(call);
			updateMainActionButton(call);
			updateAddCallOption(call, getCallsMap().size() > 1);

			showAnswerCallButtonsIfIncomingCall(call);
		}
	}

	/**
	 * Stores the new state on the call object before redrawing, so the is*() checks below see it;
	 * ids absent from the map are ignored.
	 */
	@Override
	public void onCallStateChanged(int id, int state) {
		Log.d(TAG, "onCallStateChanged id:" + id + " state:" + state);

		ISipCall call = getCallsMap().get(id);
		if (call != null) {

			call.setState(state);

			boolean isActiveCall = id == getActiveCallId();
			if (isActiveCall) {
				updateMainActionButton(call);
				updateAddCallOption(call, getCallsMap().size() > 1);
				updateChatButton(call);

				showAnswerCallButtonsIfIncomingCall(call);
				updateCallStatus(call, viewActivePanel.callTime);

				// The second panel can be tapped to switch only when the active call is ended or
				// confirmed, which keeps a switch from happening during ringing or call setup.
				viewSecondPanel.panel.setClickable(call.isEnded() || call.isConfirmed());

			} else {
				updateSecondCallState(call);
				updateCallStatus(call, viewSecondPanel.callTime);
				viewSecondPanel.panel.setClickable(call.isConfirmed());
			}
		}
	}

	/**
	 * Removal of the active call is not passed to the base class, so only non-active calls are
	 * removed here.
	 */
	@Override
	public void onCallRemoved(final ISipCall call) {
		if (call.getId() != getActiveCallId()) {
			super.onCallRemoved(call);
		}
	}

	/**
	 * A confirmed call enables the button with the merge icon when several calls exist, or the add
	 * icon otherwise; an unconfirmed call only disables it and keeps the previous icon.
	 */
	private void updateAddCallOption(ISipCall call, boolean multiCall) {

		if (call.isConfirmed()) {
			if (multiCall) {
				viewBottomButtons.addOrMergeCall.setImageResource(R.drawable.ic_calling_merge_call_active);
				viewBottomButtons.addOrMergeCall.setEnabled(true);
			} else {
				viewBottomButtons.addOrMergeCall.setImageResource(R.drawable.button_calling_add_call);
				viewBottomButtons.addOrMergeCall.setEnabled(true);
			}
		} else {
			viewBottomButtons.addOrMergeCall.setEnabled(false);
		}
	}

	/**
	 * The accept and reject listeners capture secondCall, so they keep acting on that call until
	 * the next refresh rebinds them.
	 */
	private void initSecondCallViews(final ISipCall secondCall) {
		viewSecondPanel.panel.setVisibility(View.VISIBLE);
		updateDisplayName(secondCall, viewSecondPanel.displayName, false);
		updateAvatar(secondCall, viewSecondPanel.avatar);

		viewSecondPanel.acceptAudioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallEvents.onCallAccept(secondCall.getId(), false);
			}
		});

		viewSecondPanel.acceptVideoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallEvents.onCallAccept(secondCall.getId(), true);
			}
		});

		viewSecondPanel.rejectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallEvents.onCallHangUp(secondCall.getId());
			}
		});
	}

	/**
	 * A ringing incoming second call shows audio accept and reject (video accept stays hidden) and
	 * removes the panel click; any other state shows the switch button and makes the panel a
	 * switch trigger.
	 */
	private void updateSecondCallState(ISipCall secondCall) {
		if (secondCall.isIncomingCall() && secondCall.isRinging()) {
			viewSecondPanel.acceptAudioBtn.setVisibility(View.VISIBLE);
			viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
			viewSecondPanel.rejectBtn.setVisibility(View.VISIBLE);
			viewSecondPanel.switchBtn.setVisibility(View.GONE);
			viewSecondPanel.panel.setOnClickListener(null);

		} else {
			viewSecondPanel.acceptAudioBtn.setVisibility(View.GONE);
			viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
			viewSecondPanel.rejectBtn.setVisibility(View.GONE);
			viewSecondPanel.switchBtn.setVisibility(View.VISIBLE);
			viewSecondPanel.panel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Ended calls are removed from the base class's map through the iterator,
					// which avoids ConcurrentModificationException, before the host is asked to
					// switch.
					Iterator<ISipCall> iterator = getCallsMap().values().iterator();
					while (iterator.hasNext()) {
						ISipCall item = iterator.next();
						if (item.isEnded()) {
							iterator.remove();
						}
					}
					mCallEvents.switchCall();
				}
			});
		}
	}

	public boolean isDialpadVisible() {
		return mDialpad.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hides the name and timer to make room, then reads the vibration and tone settings each time
	 * the dialpad opens, so setting changes apply on the next open.
	 */
	public void showDialpad(boolean animation) {
		if (!isDialpadVisible()) {
			viewActivePanel.displayName.setVisibility(View.GONE);
			viewActivePanel.callTime.setVisibility(View.GONE);

			mDialpad.setVisibility(View.VISIBLE);
			if (animation) {
				Animation animationDial = AnimationUtils.loadAnimation(getActivity(), R.anim.dialpad_animation2);
				mDialpad.startAnimation(animationDial);
			}

			Settings settings = VippieApplication.getSettings();

			mDialpad.setVibration(settings.isButtonsVibrationEnabled());
			mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
		}
	}

	/**
	 * Turns vibration and key tones off first, then starts the closing animation and sets GONE
	 * right away.
	 */
	public void hideDialpad(boolean animation) {
		if (isDialpadVisible()) {
			viewActivePanel.displayName.setVisibility(View.VISIBLE);
			viewActivePanel.callTime.setVisibility(View.VISIBLE);

			mDialpad.setVibration(false);
			mDialpad.setSounds(false);
			if (animation) {
				Animation animationDial = AnimationUtils.loadAnimation(getActivity(), R.anim.dialpad_animation);
				mDialpad.startAnimation(animationDial);
			}
			mDialpad.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles between the two states; used by both the keypad button and the dialpad's own hide
	 * request.
	 */
	private void dialpad(boolean animation) {
		if (isDialpadVisible()) {
			hideDialpad(animation);
		} else {
			showDialpad(animation);
		}
	}


	/**
	 * An existing session enables hold and video for any call id, while a session that ended
	 * disables them only when it belonged to the active call, so a second call ending leaves the
	 * active call's controls usable.
	 */
	@Override
	public void onCallsSessionChanged(boolean exist, int callId, boolean isHold) {
		super.onCallsSessionChanged(exist, callId, isHold);
		if (exist) {
			viewOperationsButtons.hold.setEnabled(true);
			viewOperationsButtons.video.setEnabled(true);
		} else if (callId == getActiveCallId()) {
			viewOperationsButtons.hold.setEnabled(false);
			viewOperationsButtons.video.setEnabled(false);
		}
	}

	/**
	 * Local video shows camera switch and full screen; with only remote video, full screen stays
	 * and camera switch hides, e.g. (false, true) shows full screen only, and (false, false) hides
	 * both.
	 */
	@Override
	public void onVideoSessionChanged(boolean localVideoEnabled, boolean remoteVideoEnabled) {
		if (localVideoEnabled) {
			viewOperationsButtons.video.setSelected(true);
			viewOperationsButtons.videoChangeCamera.setVisibility(View.VISIBLE);
			viewOperationsButtons.videoFullScreenChange.setVisibility(View.VISIBLE);

		} else {
			viewOperationsButtons.video.setSelected(false);
			viewOperationsButtons.videoChangeCamera.setVisibility(View.GONE);

			if (remoteVideoEnabled) {
				viewOperationsButtons.videoFullScreenChange.setVisibility(View.VISIBLE);
			} else {
				viewOperationsButtons.videoFullScreenChange.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Keeps the speaker button in step with speaker changes reported by the host, including ones
	 * not started from this button.
	 */
	@Override
	public void onSpeakerChanged(boolean isOn) {
		viewOperationsButtons.speaker.setSelected(isOn);
	}
}
