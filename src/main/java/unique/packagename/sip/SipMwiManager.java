/*
 * Tracks the count of new voicemails from message-waiting broadcasts and starts the events sync
 * service when that count rises. open registers the receiver only when voicemail is enabled in
 * settings. close resets the count and unregisters, logging any failure, for example when open
 * skipped registration.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.jalvatra.settings.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.events.sync.EventsSyncService;

public class SipMwiManager  {

	private static final String TAG = SipMwiManager.class.getSimpleName();

	/**
	 * Captures the two counts of a line such as "Voice-Message: 2/5"; only the first one drives
	 * syncing.
	 */
	private static final String VOICE_MESSAGE_REGEX = "Voice-Message: ([0-9]+)/([0-9]+)";
	
	private static final Pattern VOICE_MESSAGE_PATTERN = Pattern.compile(VOICE_MESSAGE_REGEX);

	/**
	 * Last new-voicemail count seen; each notification is compared with it to detect arrivals.
	 */
	private int mVoiceMessagesCount;
	
	private BroadcastReceiver mMwiReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			onMwiNotify(intent.getStringExtra("EXTRA_MESSAGE_BODY"),context);
		}
	};
	
	protected void open(Context context) {
		final Settings settings = VippieApplication.getSettings();
		final boolean enabled = settings.getVoicemailEnabled();
		if (enabled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// From Android 13 on, a receiver flag is required; this one does not take
				// broadcasts from other apps.
				context.registerReceiver(mMwiReceiver, new IntentFilter("com.norvilia.yungo.MWI"), Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(mMwiReceiver, new IntentFilter("com.norvilia.yungo.MWI"));
			}
		}
	}

	protected void close(Context context) {
		mVoiceMessagesCount = 0;
		try {
			context.unregisterReceiver(mMwiReceiver);
		} catch (Exception ignore) {
			Log.w(TAG, "Cannot unregister receiver" + ignore);
		}
	}

	/**
	 * With 1 stored and a body of "3/0", 3 > 1, so sync starts and 3 is stored; a later "0/3" only
	 * lowers the count. A null body or one without the header changes nothing.
	 */
	protected void onMwiNotify(String body,Context context) {

		Pair<Integer, Integer> voicemailsCount = body == null ? null : parseVoicemails(body);

		if (voicemailsCount != null) {
			Log.d(TAG, "mVoiceMessagesCount=" + voicemailsCount.first + " mVoiceMessagesAll=" + voicemailsCount.second);
			if (voicemailsCount.first > mVoiceMessagesCount) {
				Log.v(TAG, "new voicemails");
				EventsSyncService.startService(context);
			}

			mVoiceMessagesCount = voicemailsCount.first;
		}
	}

	private Pair<Integer, Integer> parseVoicemails(String body) {
		Matcher m = VOICE_MESSAGE_PATTERN.matcher(body);
		if (m.find()) {
			// A number too large for int makes valueOf throw NumberFormatException, which is not
			// caught here.
			return new Pair<Integer, Integer>(Integer.valueOf(m.group(1)), Integer.valueOf(m.group(2)));
		} else {
			return null;
		}
	}
}
