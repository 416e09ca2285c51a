package unique.packagename.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.jalvatra.util.Log;

/**
 * Helper class for discovering an incoming SMS message. 
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Intents with any other action are only logged.
	 */
	public final static String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	
	private String mFilterByNumber;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("SmsBroadcastReceiver: " + intent);
		if (SMS_RECEIVED.equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			SmsMessage[] msgs = null;
			if (bundle != null) {
				/* REF TIP: To retrieve the SmsMessage data from the intent action, use the createFromPdu(byte[]) method passing
				 *          into it the byte-array Extra associated with the "pdus" key and then check for a valid message.
				 */
				Object[] pdus = (Object[]) bundle.get("pdus");
				// One SmsMessage is built per PDU, so a long message split into several parts
				// yields several entries.
				msgs = new SmsMessage[pdus.length];
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
				}
				if (msgs.length > 0) {
					// Sender and body are read from the first part only, but every part is passed
					// to onIncomingSms.
					String number = msgs[0].getDisplayOriginatingAddress();
					String message = msgs[0].getMessageBody();
					Log.i(String.format("SmsBroadcastReceiver: Message recieved for number %s : %s", number, message));
					// Suffix match on the trimmed sender, so the filter can omit a leading country
					// prefix. A null filter accepts every sender.
					if(mFilterByNumber != null && !number.trim().endsWith(mFilterByNumber)) {
						Log.i(String.format("SmsBroadcastReceiver: Ignoring sms"));
					} else {
						Log.i(String.format("SmsBroadcastReceiver: Handling sms as activation code sms..."));
						onIncomingSms(context, msgs);
					}
				}
			}
		}
	}

	/**
	 * Hook for subclasses. The default does nothing, and onReceive ignores the returned value.
	 */
	protected String onIncomingSms(Context context, SmsMessage[] msgs) {
		return null;
	}
	
	public interface IncomingSmsLisener {
		public void onIncomingSms(SmsMessage[] msgs);
	}
}
