/*
 * Parses a PIDF presence XML chunk into a PresenceInfo for the contact named in the entity
 * attribute. If the first XML parse fails with a SAX error, the body is parsed again with its note
 * text wrapped in CDATA. The presence element can yield two results: a tuple, which gives online
 * or offline from its basic status, and a dm:person, which gives away or busy from its activities.
 * The person result wins, but takes the tuple's status when it has none of its own. Any exception
 * during parsing is logged and null is returned.
 */
package unique.packagename.rlmi;

import android.util.Log;

import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import java.text.ParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.VersionManager;
import unique.packagename.util.XmlUtils;

public class PidfPresenceInfo implements IPresenceInfoParser {

	private static final String TAG = PidfPresenceInfo.class.getSimpleName();

	public static final String CONTENT_TYPE_PIDF_XML = "application/pidf+xml";

	@Override
	public String getContentType() {
		return CONTENT_TYPE_PIDF_XML;
	}

	@Override
	public PresenceInfo parse(RlmiNotify.Chunk chunk) {

		Document document;
		try {
			try {
				document = XmlUtils.createDocument(chunk.getBody());
			} catch (SAXException e1) {
				// Looks like note text is not wrapped in CDATA tag, which causes parsing to fail. Lets fix it
				// and try again
				document = XmlUtils.createDocument(wrapNoteTextInCDATA(chunk.getBody()));
			}
			// Only the first child of the document is parsed, since the loop returns on its first
			// pass; an empty document falls through to null.
			NodeList presenceList = document.getChildNodes();
			for (int i = 0; i < presenceList.getLength(); ++i) {
				return this.parsePresence(presenceList.item(i));
			}
		} catch (Exception e) {
			Log.w(TAG, "Error while parsing instance node: ", e);
		}
		return null;
	}

	/**
	 * Wraps the content between the first <text> and the first </text> in CDATA, so that
	 * characters such as & or < in a note no longer break XML parsing.
	 */
	private static String wrapNoteTextInCDATA(String body) {
		String beginTag = "<text>";
		String endTag = "</text>";

		int beginTagIndex = body.indexOf(beginTag);
		beginTagIndex += beginTag.length();
		int endTagIndex = body.indexOf(endTag);

		// With neither tag present, the begin index is -1 + 6 = 5 and the end index is -1, so the
		// body is returned unchanged. The same happens when </text> comes before the end of
		// <text>.
		if (beginTagIndex > endTagIndex) {
			return body;
		}

		StringBuilder sb = new StringBuilder(body);
		// The end marker is inserted first, at the higher index, so the earlier begin index still
		// points at the right place.
		sb.insert(endTagIndex, "]]>");
		sb.insert(beginTagIndex, "<![CDATA[");

		return sb.toString();
	}

	private PresenceInfo parsePresence(Node presenceElement) {
		// A missing entity attribute throws here; the exception is caught in parse, which returns
		// null.
		Node entityAttribute = presenceElement.getAttributes().getNamedItem("entity");
		SipUri contactUri = SipUri.parse(entityAttribute.getNodeValue());

		PresenceInfo tuple = null;
		PresenceInfo p = null;
		NodeList presenceChilds = presenceElement.getChildNodes();
		for (int i = 0; i < presenceChilds.getLength(); ++i) {
			Node child = presenceChilds.item(i);
			// Element names are compared literally, namespace prefix included. When several tuples
			// occur, the last one parsed is kept.
			if (child.getNodeName().equals("tuple")) {
				tuple = parseTuple(child, contactUri);
				Log.d(TAG, "PidfPresenceInfo: after parse tuple:" + tuple);
			} else if (child.getNodeName().equals("dm:person")) {
				p = parseRpid(child, contactUri);
				Log.d(TAG, "PidfPresenceInfo: after parse rpid:" + p);
			}
		}

		// For example, a person with no activities plus a tuple whose basic status is open returns
		// the person's text and date with online status.
		if (p != null) {
			// Status 0 means no away or busy activity was found, so the tuple's status is used
			// instead when a tuple exists.
			if (p.getPresenceStatus() == 0 && tuple != null) {
				p.setPresenceStatus(tuple.getPresenceStatus());
			}
			return p;
		}
		return tuple;
	}

	private PresenceInfo parseTuple(Node tupleElement, SipUri contactUri) {
		// Stays offline unless a basic element reads exactly open; any other text, such as closed,
		// gives offline.
		int presence = ISipPresenceManager.PRESENCE_STATUS_OFFLINE;
		String text = null;
		long date = 0;
		NodeList childs = tupleElement.getChildNodes();
		for (int i = 0; i < childs.getLength(); ++i) {
			Node child = childs.item(i);
			if (child.getNodeName().equals("status")) {
				NodeList statusChilds = child.getChildNodes();
				for (int j = 0; j < statusChilds.getLength(); ++j) {
					Node statusChild = statusChilds.item(j);
					if (statusChild.getNodeName().equals("basic")) {
						if ("open".equals(statusChild.getTextContent())) {
							presence = ISipPresenceManager.PRESENCE_STATUS_ONLINE;
						} else {
							presence = ISipPresenceManager.PRESENCE_STATUS_OFFLINE;
						}
					}
				}
			} else if (child.getNodeName().equals("note")) {
				NodeList noteChilds = child.getChildNodes();
				for (int j = 0; j < noteChilds.getLength(); ++j) {
					Node noteNode = noteChilds.item(j);
					if (noteNode.getNodeName().equals("alc")) {
						try {
							// The alc date is tried with SDF, then with SDF2; if both fail, the
							// date stays 0 and parsing continues.
							date = VersionManager.SDF.parse(noteNode.getTextContent()).getTime();
						} catch (ParseException e) {
							try {
								date = VersionManager.SDF2.parse(noteNode.getTextContent()).getTime();
							} catch (ParseException e1) {
								Log.w(RlmiPresenceManager.TAG, "RlmiPresenceInfo cannot parse date", e1);
							}
						}
					} else if (noteNode.getNodeName().equals("text")) {
						// A later text element overwrites an earlier one.
						text = noteNode.getTextContent();
					}
				}
			}
		}

		return new PresenceInfo(contactUri, presence, text, date);

	}

	private PresenceInfo parseRpid(Node personElement, SipUri contactUri) {
		// 0 marks that no away or busy activity was found, and parsePresence then replaces it with
		// the tuple's status.
		int presence = 0;
		long date = 0;
		String text = null;

		NodeList childs = personElement.getChildNodes();
		for (int i = 0; i < childs.getLength(); ++i) {
			Node child = childs.item(i);
			if (child.getNodeName().equals("rpid:activities")) {
				NodeList activityChilds = child.getChildNodes();
				for (int j = 0; j < activityChilds.getLength(); ++j) {
					Node activityChild = activityChilds.item(j);
					if (activityChild.getNodeName().equals("rpid:away")) {
						// If both away and busy appear, the one later in the document wins.
						presence = ISipPresenceManager.PRESENCE_STATUS_AWAY;
					} else if (activityChild.getNodeName().equals("rpid:busy")) {
						presence = ISipPresenceManager.PRESENCE_STATUS_BUSY;
					}
				}
			} else if (child.getNodeName().equals("dm:note")) {
				// Notes here are named dm:note, but their alc and text children are read the same
				// way as in a tuple.
				NodeList noteChilds = child.getChildNodes();
				for (int j = 0; j < noteChilds.getLength(); ++j) {
					Node noteNode = noteChilds.item(j);
					if (noteNode.getNodeName().equals("alc")) {
						try {
							date = VersionManager.SDF.parse(noteNode.getTextContent()).getTime();
						} catch (ParseException e) {
							try {
								date = VersionManager.SDF2.parse(noteNode.getTextContent()).getTime();
							} catch (ParseException e1) {
								Log.w(RlmiPresenceManager.TAG, "RlmiPresenceInfo cannot parse date", e1);
							}
						}
					} else if (noteNode.getNodeName().equals("text")) {
						text = noteNode.getTextContent();
					}
				}
			}
		}

		return new PresenceInfo(contactUri, presence, text, date);

	}
}
