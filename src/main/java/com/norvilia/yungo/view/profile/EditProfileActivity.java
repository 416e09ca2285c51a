/*
 * Shows the signed-in user's profile for editing and saves it back to the server. onCreate sets up
 * the toolbar, binds the fields and starts two independent requests. One fills the name, email,
 * city and country fields. The other sets the auto-recharge switch and only then attaches its
 * listener. The toolbar action checks the email and sends a PATCH built from the current field
 * texts, closing the screen on success. Turning auto-recharge on with no stored Stripe source
 * opens the Stripe payment-method picker instead, and onActivityResult turns the switch back on
 * when a method is picked.
 */
package com.norvilia.yungo.view.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.local_sp.UserPreference;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.data.requests.AppRequests;
import com.norvilia.yungo.model.remote_requests.CustomerProfileRequest;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.utils.HideKeyboard;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.stripe.android.view.PaymentMethodsActivityStarter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class EditProfileActivity extends BaseActivity {

    private TextInputEditText firstName, lastName, email, city, country;
    private Switch autoRecharge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        Toolbar toolbar = findViewById(R.id.toolbar_edit_profile);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> {
            HideKeyboard.hideSoftKeyboard(this);
            finish();
        });

        toolbar.setOnMenuItemClickListener(item -> {

            TextInputLayout emailLayout = findViewById(R.id.text_layout_email);

            // An invalid email marks the email layout and sends nothing. The check uses the
            // platform EMAIL_ADDRESS pattern, so an empty field also fails.
            if (isEmailValid(email.getText().toString())) {

                patchCustomerProfile();

                HideKeyboard.hideSoftKeyboard(this);

                // The screen closes once the PATCH succeeds. On failure it stays open with the
                // edits and the user is told.

            } else {

                emailLayout.setError(getResources().getString(R.string.email_not_valid));
            }

            return true;
        });

        firstName = findViewById(R.id.edit_text_first_name);
        lastName = findViewById(R.id.edit_text_last_name);
        email = findViewById(R.id.edit_text_email);
        city = findViewById(R.id.edit_text_city);
        country = findViewById(R.id.edit_text_country);

        autoRecharge = findViewById(R.id.auto_recharge_view);

        // The phone number comes from local preferences and the field is disabled, so it is never
        // part of the PATCH request.
        TextInputEditText number = findViewById(R.id.edit_text_number);
        number.setText(UserPreference.getPhone());
        number.setEnabled(false);

        // Both requests run independently. Each view keeps its layout default until its own
        // response arrives, and a failure only prints a stack trace.
        getCustomerProfile();
        getBalanceAutoRecharge();
    }

    private boolean isEmailValid(CharSequence email) {

        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void getCustomerProfile() {

        YungoApi.Provider.getApi().getCustomerProfile(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customerProfileResponse -> {

                    // Overwrites the fields with the server values, so anything typed before this
                    // response arrives is replaced.
                    firstName.setText(customerProfileResponse.getFirstName());
                    lastName.setText(customerProfileResponse.getLastName());
                    email.setText(customerProfileResponse.getEmail());
                    city.setText(customerProfileResponse.getCity());
                    country.setText(customerProfileResponse.getCountry());

                }, throwable -> {
                    throwable.printStackTrace();

                });
    }


    /**
     * Sends every editable field as it reads at tap time. On success it stores the email returned
     * by the server, not the typed one, before closing.
     */
    private void patchCustomerProfile() {

        CustomerProfileRequest customerProfileRequest = new CustomerProfileRequest();
        customerProfileRequest.setFirstName(firstName.getText().toString());
        customerProfileRequest.setLastName(lastName.getText().toString());
        customerProfileRequest.setEmail(email.getText().toString());
        customerProfileRequest.setCity(city.getText().toString());
        customerProfileRequest.setCountry(country.getText().toString());

        YungoApi.Provider.getApi().patchCustomerProfile(EAuth.AUTHORIZE.get(), customerProfileRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customerProfileResponse -> {

                    SharedPreferencesHelper.setUserEmail(customerProfileResponse.getEmail());

                    finish();

                }, throwable -> {
                    throwable.printStackTrace();
                    Toast.makeText(this, "Profile could not be saved", Toast.LENGTH_SHORT).show();
                });
    }

    private void getBalanceAutoRecharge() {

        YungoApi.Provider.getApi().getFinanceAutoRecharge(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getFinanceAutoRechargeResponse -> {

                    boolean isAutoRecharge = getFinanceAutoRechargeResponse.isEnabled();

                    // The switch state is set before the listener is attached, so this first
                    // setChecked does not send a request.
                    autoRecharge.setChecked(isAutoRecharge);

                    autoRecharge.setOnCheckedChangeListener((buttonView, isChecked) -> {

                        // Turning the switch on with no stored Stripe source undoes the toggle and
                        // opens the Stripe payment-method screen. The setChecked(false) call fires
                        // this listener again with isChecked false, which takes the else branch
                        // and sends a disable request.
                        if (SharedPreferencesHelper.getStripeSource() == null && isChecked) {

                            autoRecharge.setChecked(false);

                            new PaymentMethodsActivityStarter(this).startForResult(new PaymentMethodsActivityStarter.Args.Builder().build());

                        } else {

                            // Any other change, on or off, is sent to the server straight away.
                            AppRequests.enableBalanceAutoRecharge(isChecked);
                        }
                    });

                }, throwable -> {
                    throwable.printStackTrace();
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stripe data is updated first, so the listener fired by setChecked(true) checks the
        // stored source after the update. If the auto-recharge request failed earlier, no listener
        // is attached and setChecked only changes the switch.
        SharedPreferencesHelper.updateStripeData(requestCode, resultCode, data);

        if (requestCode == PaymentMethodsActivityStarter.REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            autoRecharge.setChecked(true);
        }
    }
}
