/*
 * Checked exception that carries a message about a blocked call.
 */
package unique.packagename.sip.ex;

public class CallBlockedException extends Exception {

	public CallBlockedException(String detailMessage) {
		super(detailMessage);
	}

}
