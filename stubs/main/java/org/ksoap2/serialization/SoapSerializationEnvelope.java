/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of ksoap2-android (not served):
 * writes a SoapObject request as a SOAP envelope and reads the response body back into
 * SoapObjects. With dotNet set, the request's children are qualified by the request element's
 * namespace and carry no xsi types (what .NET services expect).
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String XML = "http://www.w3.org/XML/1998/namespace";

    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The first child of the response element (the "...Result" of a .NET service), or null when it
     * has none. A Fault answer is thrown.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    @Override
    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:c=\"").append(enc).append("\" xmlns:v=\"").append(env).append("\">");
        xml.append("<v:Header />");
        xml.append("<v:Body>");
        if (bodyOut instanceof SoapObject) {
            SoapObject request = (SoapObject) bodyOut;
            if (dotNet) {
                xml.append('<').append(request.getName()).append(" xmlns=\"")
                        .append(escape(request.getNamespace())).append("\">");
                writeProperties(xml, request);
                xml.append("</").append(request.getName()).append('>');
            } else {
                xml.append("<n0:").append(request.getName()).append(" xmlns:n0=\"")
                        .append(escape(request.getNamespace())).append("\">");
                writeProperties(xml, request);
                xml.append("</n0:").append(request.getName()).append('>');
            }
        }
        xml.append("</v:Body>");
        xml.append("</v:Envelope>");
        return xml.toString();
    }

    private void writeProperties(StringBuilder xml, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            Object value = object.getProperty(i);
            xml.append('<').append(name);
            if (value == null) {
                xml.append(" i:nil=\"true\" />");
                continue;
            }
            if (value instanceof SoapObject) {
                xml.append('>');
                writeProperties(xml, (SoapObject) value);
            } else {
                if (!dotNet) {
                    xml.append(" i:type=\"d:").append(xsdType(value)).append('"');
                }
                xml.append('>').append(escape(String.valueOf(value)));
            }
            xml.append("</").append(name).append('>');
        }
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return "int";
        } else if (value instanceof Long) {
            return "long";
        } else if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof Double) {
            return "double";
        } else if (value instanceof Float) {
            return "float";
        }
        return "string";
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, env, "Envelope");
        bodyIn = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("Body".equals(parser.getName()) && env.equals(parser.getNamespace())) {
                if (parser.nextTag() == XmlPullParser.START_TAG) {
                    if ("Fault".equals(parser.getName()) && env.equals(parser.getNamespace())) {
                        bodyIn = readFault(parser);
                    } else {
                        bodyIn = readObject(parser);
                    }
                    skipRest(parser);
                }
            } else {
                skipElement(parser);
            }
        }
        if (bodyIn == null) {
            throw new XmlPullParserException("SOAP response without a Body element", parser, null);
        }
    }

    /** Reads the element the parser is on, up to and including its end tag. */
    private static Object readObject(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        boolean nil = false;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (XSI.equals(parser.getAttributeNamespace(i))) {
                nil |= "nil".equals(parser.getAttributeName(i)) && "true".equals(parser.getAttributeValue(i));
                continue;
            }
            if (XML.equals(parser.getAttributeNamespace(i))) {
                continue; // xml:lang and the like describe the text, they are no data
            }
            object.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                object.addProperty(parser.getName(), readObject(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        if (object.getPropertyCount() > 0 || object.getAttributeCount() > 0) {
            return object;
        }
        // A text-only element comes back as a plain String here, and so does the first child that
        // getResponse returns. ksoap2-android wraps such a value in a SoapPrimitive instead, so
        // code that casts a response to SoapPrimitive fails against this stub.
        return nil ? null : text.toString();
    }

    private SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        Object fault = readObject(parser);
        String code = null;
        String reason = null;
        if (fault instanceof SoapObject) {
            SoapObject f = (SoapObject) fault;
            for (int i = 0; i < f.getPropertyCount(); i++) {
                String name = f.getPropertyName(i);
                Object value = f.getProperty(i);
                if ("faultcode".equals(name) || "Code".equals(name)) {
                    code = firstText(value);
                } else if ("faultstring".equals(name) || "Reason".equals(name)) {
                    reason = firstText(value);
                }
            }
        }
        return new SoapFault(code, reason);
    }

    /** The text of a leaf, or of the first leaf below (SOAP 1.2 Code/Value, Reason/Text). */
    private static String firstText(Object value) {
        while (value instanceof SoapObject && ((SoapObject) value).getPropertyCount() > 0) {
            value = ((SoapObject) value).getProperty(0);
        }
        return value instanceof String ? (String) value : null;
    }

    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
    }

    /** Skips what follows the first body child, up to the Body's end tag. */
    private static void skipRest(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            skipElement(parser);
        }
    }
}
