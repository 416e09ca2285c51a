package unique.packagename.registration.signup.action;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.util.StringUtils;

/**
 * Asks the web API for the delivery state of the registration SMS sent to the device (by its
 * udid) and reports it. check() blocks on the request, so it runs on a worker thread.
 */
public class RegistrationSmsStateChecker {

    private static final String WS_SMS_STATE_LINK = "/smsstate.ashx";

    /**
     * A state code of the SMS gateway: 0 delivered, 4 and 6 not delivered, 9, 11 and 15 a wrong
     * number; any other code (UNKNOWN included) is still in progress.
     */
    public static class RegistrationSmsState {
        public static final int UNKNOWN = -1;

        public final int code;

        public RegistrationSmsState(int code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return "RegistrationSmsState{code=" + code + "}";
        }
    }

    private final IRegistrationSmsStateChecker mListener;

    public RegistrationSmsStateChecker(IRegistrationSmsStateChecker listener) {
        mListener = listener;
    }

    /**
     * An empty or non-numeric reply and a failed request give UNKNOWN, so the caller polls again.
     */
    public void check(String udid) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("os", "and"));
        nameValuePairs.add(new BasicNameValuePair("udid", udid));
        int code = RegistrationSmsState.UNKNOWN;
        try {
            String response = new FastPostHttp().request(nameValuePairs,
                    VippieApplication.getWAServersProvider().createUri(WS_SMS_STATE_LINK));
            if (!StringUtils.isNullOrEmpty(response)) {
                code = Integer.parseInt(response.trim());
            }
        } catch (Exception e) {
            Log.e("RegistrationSmsStateChecker: error checking sms state ", e);
        }
        mListener.onSmsState(udid, new RegistrationSmsState(code));
    }
}
