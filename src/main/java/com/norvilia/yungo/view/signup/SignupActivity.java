package com.norvilia.yungo.view.signup;

import android.os.Bundle;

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
    }
}
