/*
 * Shows the screen where the user enters the four-character activation code sent to the chosen
 * number, and forwards it, or a resend or call request, to the host SignUpActivity. The
 * RegistrationNumber travels in the fragment arguments and is read back when the view is created,
 * before any listener can use it. While resumed, an SMS broadcast receiver fills the code field
 * from incoming messages; on resume the inbox is also scanned if the activity reports an SMS
 * already sent to this number. The receiver is registered in onResume and unregistered in onPause.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.activation.ActivationCodeFromSms;
import unique.packagename.activation.ActivationCodeFromSmsBroadcastReceiver;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class SignUpCodeFragment extends Fragment {

    private RegistrationNumber registrationNumber;
    private PinEntryEditText codeEditText;

    private static final String KEY_REGISTRATION_NUMBER = "KEY_REGISTRATION_NUMBER";

    /**
     * Storing the number as a parcelable argument lets it survive the system recreating the
     * fragment, since onViewCreated reads it from the arguments rather than from a field.
     */
    public static SignUpCodeFragment newInstance(RegistrationNumber registrationNumber) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_REGISTRATION_NUMBER, registrationNumber);
        SignUpCodeFragment fragment = new SignUpCodeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up_code_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before the listeners and description are set up, because they all use
        // registrationNumber.
        registrationNumber = getArguments().getParcelable(KEY_REGISTRATION_NUMBER);
        setupListeners(view);
        setupDescription(view);

        codeEditText = (PinEntryEditText) view.findViewById(R.id.code);
        codeEditText.focus();
        codeEditText.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
            @Override
            public void onPinEntered(CharSequence str) {
                // Sends automatically only when exactly four characters are entered; for any other
                // length the user must use the keyboard send action.
                if(str.length() == 4) {
                    sendCode(registrationNumber);
                }
            }
        });
        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The send action submits whatever is in the field, without the four-character
                // check; other actions return false so the default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_SEND) {
                    sendCode(registrationNumber);
                    return true;
                }
                return false;
            }
        });
    }

    private void setupDescription(View view) {
        // Prefixes a plus sign to the prepared number, so a prepared "48123456789" is shown as
        // "+48123456789".
        String phoneNumber = "+" + registrationNumber.preparedNumber;
        TextView description = (TextView) view.findViewById(R.id.description);
        description.setText(getString(R.string.sign_up_a_text_message_has_sent_to, phoneNumber));
    }

    private void setupListeners(View view) {
        // Change number goes back through the host to the number-entry screen, while resend reuses
        // the same number without checking its length again.
        view.findViewById(R.id.change_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ((SignUpActivity) getActivity()).openSignUpByNumberFragment();
            }
        });
        view.findViewById(R.id.request_a_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = null;
                mFirebaseAnalytics.logEvent(getString(R.string.firebase_request_call), bundle);
                registrationCall(registrationNumber);
            }
        });
        view.findViewById(R.id.resend_a_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = null;
                mFirebaseAnalytics.logEvent(getString(R.string.firebase_resend_code), bundle);
                fireSendSms(registrationNumber);
            }
        });
    }

    /**
     * Register receiver that is receiving incoming activation code SMS messages
     */
    @Override
    public void onResume(){
        super.onResume();

        // The inbox is checked only when the host confirms that an SMS went to this raw number,
        // which covers a code that arrived while the screen was paused.
        if(getActivity() instanceof SignUpActivity) {
            if(((SignUpActivity) getActivity()).wasSmsSent(registrationNumber.rawNumber)) {
                readActivationCodeFromInbox();
            }
        }
        // Registration happens on every resume and is paired with the unregister in onPause, so
        // the receiver listens only while the screen is in the foreground.
        registerActivationCodeReceiver();
    }

    /**
     * Unregister receiver that is receiving incoming activation code SMS messages
     */
    @Override
    public void onPause() {
        super.onPause();
        unRegisterActivationCodeReceiver();
    }

    /**
     * Reads activation code from inbox and automatically puts it in the code editText
     */
    private void readActivationCodeFromInbox() {
        // A null result leaves the field unchanged and shows no toast.
        String activationCode = new ActivationCodeFromSms().readActivationCodeFromInbox(getActivity());
        if(activationCode != null) {
            codeEditText.setText(activationCode);
            Toast.makeText(getActivity(), getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates receiver and registers it for <i>android.provider.Telephony.SMS_RECEIVED</i> intent filter
     */
    private void registerActivationCodeReceiver(){
        try {
            // A fresh receiver is created each time, and any failure while registering is only
            // logged, leaving the screen without automatic code capture.
            mActivationSMSReceiver = new ActivationCodeReceiver();
            IntentFilter SMSfilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            SMSfilter.setPriority(4);// TODO: What priority to set, and check if it's not to late for a apperiod in GUI!
            getActivity().registerReceiver(mActivationSMSReceiver, SMSfilter);
        } catch (Exception e) {
            Log.w("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
        }
    }

    /**
     * Unregisters the receiver
     */
    private void unRegisterActivationCodeReceiver(){
        try {
            getActivity().unregisterReceiver(mActivationSMSReceiver);
            // If unregistering throws, this line is skipped, the reference is kept and the error
            // is only logged.
            mActivationSMSReceiver = null;
        } catch (Exception e) {
            Log.w("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
        }
    }

    private ActivationCodeReceiver mActivationSMSReceiver;
    /**
     * An inner class, so it can write straight into codeEditText and show toasts through the
     * fragment.
     */
    class ActivationCodeReceiver extends  ActivationCodeFromSmsBroadcastReceiver {
        @Override
        protected String onIncomingSms(Context context, SmsMessage[] sms) {
            // Parsing is left to the base receiver; this override only reacts to a non-empty code
            // and returns the result unchanged.
            String activationCode = super.onIncomingSms(context, sms);
            if(activationCode != null && !"".equals(activationCode)) {

                codeEditText.setText(activationCode);

                Toast.makeText(getActivity(),
                        getResources().getText(R.string.account_activation_sms_received),
                        Toast.LENGTH_SHORT).show();
            }

            return activationCode;
        }
    }

    /**
     * The code sent is the field's current text, whatever its length.
     */
    private void sendCode(RegistrationNumber registrationNumber) {
        if(getActivity() instanceof SignUpActivity) {
            ((SignUpActivity) getActivity()).sendCode(registrationNumber, codeEditText.getText().toString());
        }
    }

    private void registrationCall(RegistrationNumber registrationNumber) {
        if(getActivity() instanceof SignUpActivity) {
            ((SignUpActivity) getActivity()).registrationCall(registrationNumber);
        }
    }

    private void fireSendSms(RegistrationNumber registrationNumber) {
        if(getActivity() instanceof SignUpActivity) {
            ((SignUpActivity) getActivity()).fireSendSms(registrationNumber);
        }
    }
}
