/*
 * Wires the fragment's annotated fields and click handler to a given view tree. The constructor
 * looks up each required view by id, casts it into the fragment's field, and gives the two buttons
 * debouncing click listeners that forward to onClick. unbind clears those fields and listeners; it
 * may run once, and a second call throws IllegalStateException.
 */
package com.norvilia.yungo.view.signup;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvilia.yungo.R;
import com.norvilia.yungo.custom_view.dot_loading.DotLoadingView;
import com.google.android.material.textfield.TextInputLayout;

public class VerificationFragment_ViewBinding implements Unbinder {
  private VerificationFragment target;

  /**
   * Kept so unbind can remove the listener it set.
   */
  private View resendView;

  private View completeRegistrationView;

  @UiThread
  public VerificationFragment_ViewBinding(final VerificationFragment target, View source) {
    this.target = target;

    View view;
    // Lookup fails when the id is absent, and the description string names the field and method in
    // that error.
    view = Utils.findRequiredView(source, R.id.resend_btn, "field 'mResendButton' and method 'onClick'");
    target.mResendButton = Utils.castView(view, R.id.resend_btn, "field 'mResendButton'", Button.class);
    resendView = view;
    // The debouncing listener drops rapid repeat clicks, so one press yields one onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.complete_registration_btn, "field 'mCompleteRegistrationBtn' and method 'onClick'");
    target.mCompleteRegistrationBtn = Utils.castView(view, R.id.complete_registration_btn, "field 'mCompleteRegistrationBtn'", Button.class);
    completeRegistrationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mCodeInputGroup = Utils.findRequiredViewAsType(source, R.id.code_input_group, "field 'mCodeInputGroup'", Group.class);
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.dot_progress_bar, "field 'mLoadingView'", DotLoadingView.class);
    target.mCodeTextInputLayout = Utils.findRequiredViewAsType(source, R.id.code_input_layout, "field 'mCodeTextInputLayout'", TextInputLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VerificationFragment target = this.target;
    // A null target means the binding was already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mResendButton = null;
    target.mCompleteRegistrationBtn = null;
    target.mCodeInputGroup = null;
    target.mLoadingView = null;
    target.mCodeTextInputLayout = null;

    // Removing the listeners stops clicks on the old views from reaching the fragment.
    resendView.setOnClickListener(null);
    resendView = null;
    completeRegistrationView.setOnClickListener(null);
    completeRegistrationView = null;
  }
}
