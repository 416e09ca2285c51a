/*
 * Contract for placing a callback call with destination, caller identity and a connection mode,
 * stopping it through end or hangUp, checking login, and telling registered listeners of errors,
 * start, end, hang-up and status changes.
 */
package unique.packagename.features.callback;

public interface ICallbackHandler {

	void call(String dst_number, String callerIDAuth, String callerIDNumber, String callerName, int connectionMode);
	void end();
	
	void hangUp();
	
	void	 registerListener(ICallbackListener listner);
	void	 unregisterListener(ICallbackListener listner);
	public boolean isLogedin();
	
	
	public interface ICallbackListener {

		public abstract void onCallError(String error);

		public abstract void onCallEnd();

		public abstract void onCallHangUp();

		public abstract void onCallStarted();

		public abstract void onStatusChanged(int state, String profile);
	}	
}
