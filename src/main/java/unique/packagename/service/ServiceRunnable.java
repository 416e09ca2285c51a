/*
 * Runnable tied to a SipService: setService must be called before run, which otherwise throws, and
 * then the service is passed to run(SipService).
 */
package unique.packagename.service;

public abstract class ServiceRunnable implements Runnable {

	private SipService mService;

	@Override
	public void run() {
		if (mService == null) {
			throw new RuntimeException("Required SipService is missing!");
		}

		run(mService);
	}

	public abstract void run(SipService service);

	public void setService(SipService mService) {
		this.mService = mService;
	}
}
