/*
 * Delivers the XML part of SIP INFO bodies to registered listeners. The receiver reads the body
 * and URI from the broadcast, cuts out the XML, and passes it through the application's messages
 * manager to every listener. Listeners are held in a copy-on-write set, so adding or removing one
 * during a notification does not disturb the loop, and a listener added twice is held once.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.sip.AbstractSipMessagesManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;

public class SipMessagesManager extends AbstractSipMessagesManager {

	private final CopyOnWriteArraySet<IOnSipInfoListener> mListeners = new CopyOnWriteArraySet<IOnSipInfoListener>();

	protected SipMessagesManager() {
	}

	@Override
	public void addInfoListener(final IOnSipInfoListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeInfoListener(final IOnSipInfoListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void notifyOnSipInfo(final SipUri sipUri, final String body) {
		for (final IOnSipInfoListener l : mListeners) {
			l.onSipInfo(sipUri, body);
		}
	}
	
	/**
	 * Returns the text from the first "<?xml" through the next "</info>"; for example,
	 * "x<?xml?><info>1</info>y" gives "<?xml?><info>1</info>". If either marker is missing, the
	 * check fails because start is -1 or end is 6, and an empty string is returned. A null body
	 * throws, is logged and also gives an empty string.
	 */
	public static String getXmlFromSipInfo(final String body) {
		try {
			final int start = body.indexOf("<?xml");
			final int end = body.indexOf("</info>", start) + 7;
			if (start >= 0 && end >= 7) {
				return body.substring(start, end);
			}
		} catch (Exception ignore) {
			Log.e("SipMessagesManager: error parsing sipinfo: " + body, ignore);
		}
		return "";
	}

	@Override
	protected void open(ISipManager manager) {
		super.open(manager);
	}
	
	@Override
	protected void close() {
		super.close();
	}
	
	public static class MessagesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Other actions are ignored, and a body with no XML is not delivered.
			if ("com.norvilia.yungo.SIP_INFO_MSG".equals(action)) {
				final String body = intent.getStringExtra("EXTRA_SIP_INFO_BODY");
				final SipUri sipUri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
				final String xml = getXmlFromSipInfo(body);
				if (!"".equals(xml)) {
					VippieApplication.getSipManager().getMassagesManager().notifyOnSipInfo(sipUri, xml);
				}
			}
		}
	}
}
