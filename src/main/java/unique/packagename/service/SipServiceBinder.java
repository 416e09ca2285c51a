/*
 * Binder that SipService.onBind returns. It gives bound clients the service itself and the Handler
 * of its SIP stack thread, so they can post work onto that thread.
 */
package unique.packagename.service;

import android.os.Binder;
import android.os.Handler;

public class SipServiceBinder extends Binder {

	private final SipService sipService;
	private final Handler handler;

	public SipServiceBinder(SipService sipService, Handler handler) {
		this.sipService = sipService;
		this.handler = handler;
	}

	public SipService getSipService() {
		return sipService;
	}

	public Handler getHandler() {
		return handler;
	}
}
