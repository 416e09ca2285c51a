/*
 * Stand-in for org.ksoap2.SoapFault of ksoap2-android (not served): the Fault a SOAP server
 * answered with (SOAP 1.1 faultcode/faultstring or SOAP 1.2 Code/Reason).
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
