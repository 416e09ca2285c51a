/*
 * Stand-in for org.ksoap2.SoapEnvelope of ksoap2-android (SOAP client library, not served on Maven
 * Central): a SOAP envelope of version 1.0, 1.1 or 1.2 holding the outgoing body (bodyOut) and,
 * after a call, the incoming one (bodyIn). It writes itself as XML and reads a response.
 */
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public abstract class SoapEnvelope {

    public static final int VER10 = 100;
    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String ENC2003 = "http://www.w3.org/2003/05/soap-encoding";
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;
    /** Namespace of the Envelope, Header and Body elements. */
    public final String env;
    public final String enc;

    /** The body to send. */
    public Object bodyOut;
    /** The body received: the response element, or a SoapFault. */
    public Object bodyIn;

    protected SoapEnvelope(int version) {
        this.version = version;
        if (version == VER12) {
            env = ENV2003;
            enc = ENC2003;
        } else {
            env = ENV;
            enc = ENC;
        }
    }

    /** The whole request document. */
    public abstract String toXml();

    /** Reads a response document; the parser is namespace aware and not yet started. */
    public abstract void parse(XmlPullParser parser) throws IOException, XmlPullParserException;
}
