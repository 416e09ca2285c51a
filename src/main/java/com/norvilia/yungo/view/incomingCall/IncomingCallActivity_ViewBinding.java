/*
 * Connects IncomingCallActivity's annotated view fields and its callActionClicks handler to the
 * layout. The constructor looks each required view up by id, casts it to the field's type and
 * stores it in the activity. It also gives each of the five call buttons a
 * DebouncingOnClickListener that forwards to callActionClicks, and keeps those views. unbind
 * clears every field and listener, and it can succeed only once.
 */
package com.norvilia.yungo.view.incomingCall;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvilia.yungo.R;

public class IncomingCallActivity_ViewBinding implements Unbinder {
    /**
     * The activity being bound. unbind sets it to null and uses that to refuse a second call.
     */
    private IncomingCallActivity target;

    /**
     * These five button views are kept only so unbind can remove their click listeners.
     */
    private View muteView;
    private View speakerView;
    private View hangUpView;
    private View hideDialpadView;
    private View keypadView;

    /**
     * Binds against the window's decor view, so the activity's content view must already be set.
     */
    public IncomingCallActivity_ViewBinding(IncomingCallActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public IncomingCallActivity_ViewBinding(final IncomingCallActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws with the quoted description when the id is not in the layout,
        // and castView throws the same way when the view is not an ImageButton.
        view = Utils.findRequiredView(source, R.id.call_action_mute, "field 'mMuteButton' and method 'callActionClicks'");
        target.mMuteButton = Utils.castView(view, R.id.call_action_mute, "field 'mMuteButton'", ImageButton.class);
        muteView = view;
        // The debouncing listener ignores repeat clicks that arrive before the previous one has
        // been handled, so a fast double tap runs callActionClicks once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.callActionClicks(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.call_action_speaker, "field 'mSpeakerButton' and method 'callActionClicks'");
        target.mSpeakerButton = Utils.castView(view, R.id.call_action_speaker, "field 'mSpeakerButton'", ImageButton.class);
        speakerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.callActionClicks(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.hang_up, "field 'mHangUpButton' and method 'callActionClicks'");
        target.mHangUpButton = Utils.castView(view, R.id.hang_up, "field 'mHangUpButton'", ImageButton.class);
        hangUpView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.callActionClicks(p0);
            }
        });
        // Layouts with no click handler are looked up and cast in one step and are not kept for
        // unbind.
        target.mKeypadView = Utils.findRequiredViewAsType(source, R.id.keypad_view, "field 'mKeypadView'", ConstraintLayout.class);
        target.mEmbeddedConstraintLayout = Utils.findRequiredViewAsType(source, R.id.embedded_constraint_layout, "field 'mEmbeddedConstraintLayout'", ConstraintLayout.class);
        view = Utils.findRequiredView(source, R.id.hide_dialpad_button, "field 'hideDialpadButton' and method 'callActionClicks'");
        target.hideDialpadButton = Utils.castView(view, R.id.hide_dialpad_button, "field 'hideDialpadButton'", Button.class);
        hideDialpadView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.callActionClicks(p0);
            }
        });
        target.mEmbeddedLinearLayout = Utils.findRequiredViewAsType(source, R.id.embedded_linear_layout, "field 'mEmbeddedLinearLayout'", LinearLayout.class);
        target.callProximityScreen = Utils.findRequiredView(source, R.id.call_proximity_screen, "field 'callProximityScreen'");
        // The keypad toggle has a click handler but no field, so only the view is kept, for
        // unbind.
        view = Utils.findRequiredView(source, R.id.call_action_keypad, "method 'callActionClicks'");
        keypadView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.callActionClicks(p0);
            }
        });
    }

    @Override
    public void unbind() {
        IncomingCallActivity target = this.target;
        // A second unbind throws here instead of touching views that were already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mMuteButton = null;
        target.mSpeakerButton = null;
        target.mHangUpButton = null;
        target.mKeypadView = null;
        target.mEmbeddedConstraintLayout = null;
        target.hideDialpadButton = null;
        target.mEmbeddedLinearLayout = null;
        target.callProximityScreen = null;

        // Removing the listeners stops the views from holding a reference to the activity through
        // the forwarding callbacks.
        muteView.setOnClickListener(null);
        muteView = null;
        speakerView.setOnClickListener(null);
        speakerView = null;
        hangUpView.setOnClickListener(null);
        hangUpView = null;
        hideDialpadView.setOnClickListener(null);
        hideDialpadView = null;
        keypadView.setOnClickListener(null);
        keypadView = null;
    }


}
