/*
 * Connects the views of a CallActivity's layout to its fields and sends clicks from five buttons
 * to callActionClicks, following ButterKnife's Unbinder contract. The constructor finds each id
 * under the source view, casts it into the matching target field and, for clickable views, keeps a
 * private reference so unbind can later detach the listener. unbind clears the fields and
 * listeners and may run only once per binding.
 */
package com.norvilia.yungo.view.call;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvilia.yungo.R;

public class CallActivity_ViewBinding implements Unbinder {
    private CallActivity target;

    private View muteView;

    private View speakerView;

    private View hangUpView;

    private View hideDialpadView;

    private View keypadView;

    public CallActivity_ViewBinding(CallActivity target) {
        // The search root is the window's decor view, so the activity's layout must already be
        // set, or the required lookups below fail.
        this(target, target.getWindow().getDecorView());
    }

    public CallActivity_ViewBinding(final CallActivity target, View source) {
        this.target = target;

        View view;
        // The description string only appears in the exception thrown when the id is missing or
        // the view has the wrong type.
        view = Utils.findRequiredView(source, R.id.call_action_mute, "field 'mMuteButton' and method 'callActionClicks'");
        target.mMuteButton = Utils.castView(view, R.id.call_action_mute, "field 'mMuteButton'", ImageButton.class);
        // Keeping the view here lets unbind remove its listener after the target field has been
        // set to null.
        muteView = view;
        // ButterKnife's debouncing listener ignores further clicks until the main thread
        // re-enables it, so a quick double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // All five buttons share this handler, so callActionClicks must tell them apart by
                // the view passed in.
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
        // Views with no click handling are looked up and cast in one step, and no private
        // reference is kept for them.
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
        // This button has a listener but no field in the activity, so unbind only detaches it.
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
        CallActivity target = this.target;
        // A second unbind call throws here because target was set to null by the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first is what makes a repeated unbind call detectable.
        this.target = null;

        target.mMuteButton = null;
        target.mSpeakerButton = null;
        target.mHangUpButton = null;
        target.mKeypadView = null;
        target.mEmbeddedConstraintLayout = null;
        target.hideDialpadButton = null;
        target.mEmbeddedLinearLayout = null;
        target.callProximityScreen = null;

        // Removing the listeners drops the anonymous listeners, which each hold a reference to the
        // activity.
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
