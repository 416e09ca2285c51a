/*
 * The second sign-up step: shows the number given in its arguments and offers two ways on. Going
 * on uses SignupActivity.showStep, so this step stays on the back stack. Changing the number pops
 * back to the number step.
 */
package com.norvilia.yungo.view.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvilia.yungo.R;

/**
 * Shows the number to verify: "correct" goes on to VerificationFragment, which sends the code;
 * "change number" goes back to the number field.
 */
public class ConfirmationFragment extends Fragment {

    /**
     * The arguments key. The number lives in the arguments, so it survives the fragment being
     * recreated.
     */
    private static final String PHONE = "phone";

    /**
     * The only way to create this step; SignupFragment passes the number in international format,
     * ready to show.
     */
    static ConfirmationFragment newInstance(String phone) {
        Bundle args = new Bundle();
        args.putString(PHONE, phone);
        ConfirmationFragment fragment = new ConfirmationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirmation, container, false);
        ((TextView) view.findViewById(R.id.phoneTextView)).setText(requireArguments().getString(PHONE));
        view.findViewById(R.id.number_is_correct).setOnClickListener(v ->
                ((SignupActivity) requireActivity()).showStep(new VerificationFragment()));
        // Pops the transaction that showed this step, bringing back the number step.
        view.findViewById(R.id.changeNumber).setOnClickListener(v -> getParentFragmentManager().popBackStack());
        return view;
    }
}
