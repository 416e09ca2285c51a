/*
 * Callback for a SIP INFO message, giving the sender URI and body.
 */
package unique.packagename.sip;

import com.jalvatra.sip.SipUri;

public interface IOnSipInfoListener {
	void onSipInfo(SipUri fromUri, String infoBody);
}
