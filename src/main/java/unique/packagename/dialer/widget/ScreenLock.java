/*
 * Shows an incoming-call lock screen with draggable buttons to answer by voice, answer with video
 * or reject. Touches on all three buttons go through onTouch. A press shows only that button, with
 * animated arrows. Dragging moves the button sideways, and checkPosition compares its x with the
 * other buttons to fire the matching ScreenLockListener callback. Release snaps the button back
 * and reset() restores the idle layout. The three callback paths share callOperationEnabled, so
 * only the first one reached is delivered.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class ScreenLock extends RelativeLayout implements View.OnTouchListener {

	private View acceptCall, acceptVideo, endCall;
	private ImageView arrowRight, arrowLeft;
	private TextView centerText;
	/**
	 * Offset between the view's x and the finger's raw x, taken at press so the view keeps its
	 * grip point while dragged.
	 */
	private float _xDelta;
	private RelativeLayout rootLayout;
	/**
	 * The dragged view's x at press; the view jumps back here on release or cancel.
	 */
	private float xStart;

	public interface ScreenLockListener {
		public void acceptCall();

		public void acceptVideo();

		public void endCall();
	}

	/**
	 * Read by reset() to decide whether the video button reappears after a drag.
	 */
	private boolean isVideoEnabled = true;
	/**
	 * Starts true and is only ever set false, so at most one of acceptCall, acceptVideo or endCall
	 * reaches the listener for each instance.
	 */
	private boolean callOperationEnabled = true;
	/**
	 * Empty default, so callbacks can fire safely before setScreenLockListener is called.
	 */
	private ScreenLockListener screenLockListener = new ScreenLockListener() {
		@Override
		public void endCall() {
		}

		@Override
		public void acceptVideo() {
		}

		@Override
		public void acceptCall() {

		}
	};

	public ScreenLock(Context context) {
		super(context);
		init();
	}

	public ScreenLock(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Skipped in the layout editor preview; the one-argument constructor inflates
		// unconditionally.
		if (!isInEditMode())
			init();
	}

	public ScreenLock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode())
			init();
	}

	private void init() {
		inflateLayout();
	}

	private void inflateLayout() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.new_calling_screenlock, this);
		centerText = (TextView) findViewById(R.id.screen_lock_text);
		rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
		acceptCall = rootLayout.findViewById(R.id.active_main_accept_call);
		acceptVideo = rootLayout.findViewById(R.id.active_main_accept_video);
		// The video answer button stays hidden until setVideoEnabled(true).
		acceptVideo.setVisibility(View.GONE);
		endCall = rootLayout.findViewById(R.id.active_main_call_end);
		arrowLeft = (ImageView) findViewById(R.id.arrow_left);
		arrowRight = (ImageView) findViewById(R.id.arrow_right);
		// Both arrows stay hidden until a press selects a button.
		arrowRight.setVisibility(View.GONE);
		arrowLeft.setVisibility(View.GONE);
		// All three buttons share this onTouch, and select and checkPosition tell them apart by
		// view id.
		endCall.setOnTouchListener(this);
		acceptCall.setOnTouchListener(this);
		acceptVideo.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch ((event.getAction() & MotionEvent.ACTION_MASK)) {
		case MotionEvent.ACTION_DOWN:
			select(v);
			xStart = v.getX();
			// Example: a view at x 100 pressed at raw x 150 gives a delta of -50, so moving the
			// finger to raw x 400 places the view at 350.
			_xDelta = v.getX() - event.getRawX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A duration of 0 makes the snap back immediate rather than animated.
			v.animate().x(xStart).setDuration(0).start();
			reset();
			break;
		case MotionEvent.ACTION_MOVE:
			v.animate().x(event.getRawX() + _xDelta).setDuration(0).start();
			// Checked on every move, so the action fires mid-drag without waiting for release.
			checkPosition(v, v.getX());
			break;
		}
		rootLayout.invalidate();
		// Returning true consumes the down event, so the following move and up events reach this
		// listener.
		return true;
	}

	private void checkPosition(View v, float x) {
		switch (v.getId()) {
		case R.id.active_main_accept_call:
			// Thresholds scale the other buttons' x: with endCall at 600, answering fires once x
			// passes 540; with acceptCall at 100, ending fires below 110.
			if ((x > endCall.getX() * 0.9)) {
				Log.d("ScreenLock + AcceptCall ");
				acceptAudioCall();
			}
			break;
		case R.id.active_main_accept_video:
			// Video fires when dragged far enough toward either side, past the accept button's
			// threshold on the left or the end button's on the right.
			if ((x < acceptCall.getX() * 1.1) || (x > endCall.getX() * 0.9)) {
				Log.d("ScreenLock + AcceptVideo ");
				acceptVideoCall();
			}
			break;
		case R.id.active_main_call_end:
			if ((x < acceptCall.getX() * 1.1)) {
				Log.d("ScreenLock + EndCall ");
				endCall();
			}
			break;
		}
	}

	public void setScreenLockListener(ScreenLockListener screenLockListener) {
		this.screenLockListener = screenLockListener;
	}

	/**
	 * Only shows the video button; passing false changes just the flag, which reset() applies
	 * after the next drag.
	 */
	public void setVideoEnabled(boolean isVideoEnabled) {
		Log.d("ScreenLock + setVideoEnabled " + isVideoEnabled);
		this.isVideoEnabled = isVideoEnabled;
		if (isVideoEnabled) {
			acceptVideo.setVisibility(View.VISIBLE);
		}
	}

	private void select(View view) {
		switch (view.getId()) {
		case R.id.active_main_accept_call:
			selectAcceptCall();
			break;
		case R.id.active_main_accept_video:
			selectAcceptVideo();
			break;
		case R.id.active_main_call_end:
			selectEndCall();
			break;
		}
	}

	/**
	 * Hides the other buttons so only the dragged one shows, with a right-moving answer arrow.
	 */
	private void selectAcceptCall() {
		centerText.setText(R.string.screen_lock_slide_answer);
		acceptCall.setVisibility(View.VISIBLE);
		acceptVideo.setVisibility(View.GONE);
		endCall.setVisibility(View.GONE);
		arrowRight.setImageResource(R.drawable.lock_answer);
		arrowRight.setVisibility(View.VISIBLE);
		arrowLeft.setVisibility(View.GONE);
		arrowRight.startAnimation(getAnimations(true));
	}

	/**
	 * Both arrows animate because a video drag can complete in either direction.
	 */
	private void selectAcceptVideo() {
		centerText.setText(R.string.screen_lock_slide_answer);
		acceptCall.setVisibility(View.GONE);
		acceptVideo.setVisibility(View.VISIBLE);
		endCall.setVisibility(View.GONE);
		arrowRight.setImageResource(R.drawable.lock_video_right);
		arrowRight.setVisibility(View.VISIBLE);
		arrowLeft.setImageResource(R.drawable.lock_video_left);
		arrowLeft.setVisibility(View.VISIBLE);
		arrowRight.startAnimation(getAnimations(true));
		arrowLeft.startAnimation(getAnimations(false));
	}

	/**
	 * Shows a left-moving reject arrow, the direction that crosses the accept button's threshold.
	 */
	private void selectEndCall() {
		centerText.setText(R.string.screen_lock_slide_reject);
		acceptCall.setVisibility(View.GONE);
		acceptVideo.setVisibility(View.GONE);
		endCall.setVisibility(View.VISIBLE);
		arrowLeft.setImageResource(R.drawable.lock_reject);
		arrowLeft.setVisibility(View.VISIBLE);
		arrowRight.setVisibility(View.GONE);
		arrowLeft.startAnimation(getAnimations(false));
	}

	/**
	 * clearAnimation is needed because the arrow animations repeat forever.
	 */
	private void reset() {
		centerText.setText(R.string.screen_lock_slide_to_answer_or_reject);
		acceptCall.setVisibility(View.VISIBLE);
		if (isVideoEnabled) {
			acceptVideo.setVisibility(View.VISIBLE);
		} else {
			acceptVideo.setVisibility(View.GONE);
		}
		endCall.setVisibility(View.VISIBLE);
		arrowLeft.clearAnimation();
		arrowLeft.setVisibility(View.GONE);
		arrowRight.clearAnimation();
		arrowRight.setVisibility(View.GONE);
	}

	private void acceptAudioCall() {
		Log.d("ScreenLock + acceptAudioCall ");
		if (callOperationEnabled) {
			callOperationEnabled = false;
			screenLockListener.acceptCall();
		}
	}

	private void acceptVideoCall() {
		if (callOperationEnabled) {
			callOperationEnabled = false;
			screenLockListener.acceptVideo();
		}
	}

	private void endCall() {
		if (callOperationEnabled) {
			callOperationEnabled = false;
			screenLockListener.endCall();
		}
	}

	/**
	 * Builds an endlessly repeating 1.5 s hint: the arrow fades in from transparent while sliding
	 * one of its own widths right (isRight) or left, and restarts from its place on each cycle.
	 */
	private AnimationSet getAnimations(boolean isRight) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation
				.setRepeatMode(android.view.animation.Animation.RESTART);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setDuration(1500);
		TranslateAnimation translateAnimation;
		if (isRight) {
			translateAnimation = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1,
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, 0);
		} else {
			translateAnimation = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -1,
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, 0);
		}
		translateAnimation
				.setRepeatMode(android.view.animation.Animation.RESTART);
		translateAnimation.setRepeatCount(Animation.INFINITE);
		translateAnimation.setDuration(1500);
		translateAnimation.setFillAfter(true);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(translateAnimation);

		return animationSet;
	}
}
