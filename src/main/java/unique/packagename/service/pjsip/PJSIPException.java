/*
 * Checked exception for the pjsip service, created with or without a message.
 */
package unique.packagename.service.pjsip;

public class PJSIPException extends Exception {

    private static final long serialVersionUID = 6834103837700138412L;

    public PJSIPException() {

    }

    public PJSIPException(String message) {

        super(message);
    }

}
