package com.norvilia.yungo.view.signup;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;

/**
 * Hosts the sign-up steps: phone number, its confirmation and the code check.
 */
public class SignupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SignupFragment())
                    .commit();
        }
    }

    /** Shows the next step in place of the current one; Back returns to the one before. */
    void showStep(Fragment step) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, step)
                .addToBackStack(null)
                .commit();
    }
}
