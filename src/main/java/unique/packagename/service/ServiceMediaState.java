/*
 * Integer codes for media states: none, active, local hold, remote hold, error.
 */
package unique.packagename.service;

public class ServiceMediaState {

	public static final int NONE = 0;
	public static final int ACTIVE = 1;
	public static final int LOCAL_HOLD = 2;
	public static final int REMOTE_HOLD = 3;
	public static final int ERROR = 4;
}
