/*
 * Handles incoming SMS for activation by sending the first message part's body through the
 * duplicate-filtering parser. A new code is stored in settings and returned, and in every other
 * case it returns an empty string.
 */
package unique.packagename.activation;

import android.content.Context;
import android.telephony.SmsMessage;

import com.jalvatra.util.Log;

import unique.packagename.sms.SmsBroadcastReceiver;

public class ActivationCodeFromSmsBroadcastReceiver extends SmsBroadcastReceiver {
    @Override
    protected String onIncomingSms(Context context, SmsMessage[] messages) {
        if (null != messages) {
            // Only the first part is read, so a phrase or code that falls in a later part of a
            // multipart message is not found.
            String smsBody = messages[0].getDisplayMessageBody();
            String activationCode = ActivationCodeFromSms.getActivationCode(smsBody);
            Log.d(String.format("Found followed activation code: %s", null != activationCode));

            if (null != activationCode) {
                ActivationCodeFromSms.storeActivationCode(activationCode);
                return activationCode;
            }
        }
        return "";
    }
}
