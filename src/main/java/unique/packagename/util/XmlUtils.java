/*
 * Turns XML text into a DOM Document through a freshly created namespace-aware factory; the class
 * keeps no state between calls.
 */
package unique.packagename.util;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class XmlUtils {

	/**
	 * Parses the text as an XML document (namespace aware).
	 */
	public static Document createDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With namespace awareness on, elements and attributes carry their namespace URIs, so
		// namespace-qualified lookups such as getElementsByTagNameNS can match.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
