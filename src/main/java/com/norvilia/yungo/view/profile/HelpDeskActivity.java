/*
 * Collects a support request (name, email, subject and message) and sends it to the server. On
 * start, the name and email fields are prefilled from the customer profile, and the user types the
 * rest. The toolbar action checks every field and marks each one that is invalid. It clears the
 * marks on fields that are now valid and calls supportMakeRequest only when all of them pass.
 * dispatchTouchEvent hides the soft keyboard when a touch lands outside the focused text field.
 */
package com.norvilia.yungo.view.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_requests.SupportMakeRequest;
import com.norvilia.yungo.utils.EAuth;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class HelpDeskActivity extends BaseActivity {

    private TextInputEditText firstName, lastName, email, subject, message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_desk);

        Toolbar toolbar = findViewById(R.id.toolbar_help_desk);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        // The listener does not look at which item was tapped, so any menu item runs the checks
        // and the send.
        toolbar.setOnMenuItemClickListener(item -> {

            TextInputLayout firstNameLayout = findViewById(R.id.edit_layout_first_name);
            TextInputLayout lastNameLayout = findViewById(R.id.edit_layout_last_name);
            TextInputLayout emailLayout = findViewById(R.id.edit_layout_email);
            TextInputLayout subjectLayout = findViewById(R.id.edit_layout_subject);
            TextInputLayout messageLayout = findViewById(R.id.edit_layout_message);

            // Every field is checked even after one fails, so all errors show at once and stale
            // errors on now-valid fields are cleared.
            boolean allFieldsFilled = true;

            // Only an exactly empty string counts as missing, so a field holding only spaces
            // passes.
            if (firstName.getText().toString().equals("")) {
                allFieldsFilled = false;
                firstNameLayout.setError(getResources().getString(R.string.field_is_required));
            } else {
                firstNameLayout.setError(null);
            }

            if (lastName.getText().toString().equals("")) {
                allFieldsFilled = false;
                lastNameLayout.setError(getResources().getString(R.string.field_is_required));
            } else {
                lastNameLayout.setError(null);
            }

            // Email has two distinct errors. An empty field gets the required-field message.
            // Non-empty text that fails the platform EMAIL_ADDRESS pattern gets the invalid-email
            // message.
            if (email.getText().toString().equals("")) {
                allFieldsFilled = false;
                emailLayout.setError(getResources().getString(R.string.field_is_required));
            } else if (isEmailValid(email.getText().toString())) {
                emailLayout.setError(null);
            } else {
                allFieldsFilled = false;
                emailLayout.setError(getResources().getString(R.string.email_not_valid));
            }

            if (subject.getText().toString().equals("")) {
                allFieldsFilled = false;
                subjectLayout.setError(getResources().getString(R.string.field_is_required));
            } else {
                subjectLayout.setError(null);
            }

            if (message.getText().toString().equals("")) {
                allFieldsFilled = false;
                messageLayout.setError(getResources().getString(R.string.field_is_required));
            } else {
                messageLayout.setError(null);
            }

            // The screen closes once the request succeeds. On a failure the user is told and the
            // form stays open.
            if (allFieldsFilled) {

                supportMakeRequest();
            }

            return true;
        });

        firstName = findViewById(R.id.edit_text_first_name);
        lastName = findViewById(R.id.edit_text_last_name);
        email = findViewById(R.id.edit_text_email);
        subject = findViewById(R.id.edit_text_subject);
        message = findViewById(R.id.edit_text_message);

        // Prefills only first name, last name and email, replacing any text already typed there.
        // On failure the fields are left alone and a stack trace is printed.
        getCustomerProfile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private boolean isEmailValid(CharSequence email) {

        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        View v = getCurrentFocus();

        // Only UP and MOVE events are checked, and only while a text field has focus. DOWN events
        // pass straight through.
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText) {

            int[] sourceCoordinates = new int[2];
            v.getLocationOnScreen(sourceCoordinates);

            // Converts the raw screen point into the coordinates of the focused view's parent, the
            // space that getLeft and getTop use. Example: a view at screen x 100 with left 20,
            // touched at raw x 50, gives 50 + 20 - 100 = -30. That is left of 20, so the keyboard
            // hides.
            float x = event.getRawX() + v.getLeft() - sourceCoordinates[0];
            float y = event.getRawY() + v.getTop() - sourceCoordinates[1];

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {

                hideKeyboard(this);
            }
        }
        // The event is always passed on, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Uses the decor view's window token, so it works whichever view holds focus. Nothing happens
     * if the activity or its window is null.
     */
    public static void hideKeyboard(Activity activity) {

        if (activity != null && activity.getWindow() != null) {

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Builds the request from the field texts as they stood when every check passed.
     */
    private void supportMakeRequest() {

        SupportMakeRequest supportMakeRequest = new SupportMakeRequest();
        supportMakeRequest.setFirstName(firstName.getText().toString());
        supportMakeRequest.setLastName(lastName.getText().toString());
        supportMakeRequest.setEmail(email.getText().toString());
        supportMakeRequest.setSubject(subject.getText().toString());
        supportMakeRequest.setMessage(message.getText().toString());

        YungoApi.Provider.getApi().supportMakeRequest(EAuth.AUTHORIZE.get(), supportMakeRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBodyResponse -> {

                    finish();
                }, throwable -> {
                    throwable.printStackTrace();
                    Toast.makeText(this, "The request could not be sent. Please try again.", Toast.LENGTH_LONG).show();
                });
    }

    private void getCustomerProfile() {

        YungoApi.Provider.getApi().getCustomerProfile(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customerProfileResponse -> {

                    firstName.setText(customerProfileResponse.getFirstName());
                    lastName.setText(customerProfileResponse.getLastName());
                    email.setText(customerProfileResponse.getEmail());

                }, throwable -> {
                    throwable.printStackTrace();

                });
    }
}
