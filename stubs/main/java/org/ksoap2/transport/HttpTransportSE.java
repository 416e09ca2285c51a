/*
 * Stand-in for org.ksoap2.transport.HttpTransportSE of ksoap2-android (not served): posts a SOAP
 * envelope to a URL over HttpURLConnection and parses the answer into the envelope. SOAP 1.2 goes
 * as application/soap+xml with the action in the content type, older versions as text/xml with a
 * SOAPAction header. An HTTP error answer that is no SOAP Fault is an IOException.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

    private static final int DEFAULT_TIMEOUT = 20000;

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, DEFAULT_TIMEOUT);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = envelope.toXml().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            // This stub wraps the action in quotes itself, so a null action goes out as "null",
            // and for SOAP 1.2 it adds the action to the content type. ksoap2-android instead
            // sends the action as given, with an empty quoted pair for null, in a SOAPAction
            // header only for versions before 1.2. For 1.2 it sends a plain application/soap+xml
            // content type, and it also asks for gzip.
            if (envelope.version == SoapEnvelope.VER12) {
                connection.setRequestProperty("Content-Type",
                        "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
            } else {
                connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
                connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            }
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] response = in == null ? new byte[0] : readAll(in);
            try {
                parseResponse(envelope, response);
            } catch (XmlPullParserException e) {
                if (status >= 300) {
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                }
                throw e;
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void parseResponse(SoapEnvelope envelope, byte[] response) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(response), null);
        envelope.parse(parser);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
