/*
 * Checked exception that carries a message about a blocked message.
 */
package unique.packagename.sip.ex;

public class MsgBlockedException extends Exception {

	public MsgBlockedException(String detailMessage) {
		super(detailMessage);
	}

}
