package unique.packagename.rlmi;

import java.util.HashSet;
import java.util.Iterator;

import unique.packagename.util.StringUtils;

/**
 * An entry of the resource list. Equality and hash use only the URI.
 */
public class RlmiContact {

	private String mUri;

	private final HashSet<String> mDisplayNames = new HashSet<String>();

	/**
	 * 
	 * @param uri Uri must not be <code>null</code>
	 */
	public RlmiContact(String uri) {
		if (uri == null)
			throw new NullPointerException();

		this.mUri = uri;
	}

	public String getUri() {
		return this.mUri;
	}

	/**
	 * Get size of display names collection
	 */
	public int getDisplayNamesCount() {
		return this.mDisplayNames.size();
	}

	/**
	 * Get iterator over display names collection
	 */
	public Iterator<String> getDisplayNamesIterator() {
		return this.mDisplayNames.iterator();
	}

	/**
	 * Adds display name unless already present in collection or value is null or blank
	 */
	public void addDisplayName(String displayName) {
		// Names that differ only in surrounding whitespace are stored as separate entries.
		if (!StringUtils.isNullOrEmptyWhenTrimmed(displayName) && !mDisplayNames.contains(displayName)) {
			mDisplayNames.add(displayName);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RlmiContact)) {
			return false;
		}

		if (o == this) {
			return true;
		}

		RlmiContact other = (RlmiContact) o;

		return mUri.equals(other.mUri); // Equal if have same URI
	}

	@Override
	public int hashCode() {

		return mUri.hashCode();// Only use URI for hash code
	}

	/**
	 * Builds one list entry. With no display names the URI is used, e.g. <entry
	 * uri="sip:a@b"><display-name>sip:a@b</display-name></entry>. Names follow HashSet order, not
	 * insertion order.
	 */
	public String serialize() {
		StringBuffer buffer = new StringBuffer(64);
		buffer.append("<entry uri=\"").append(StringUtils.escapeXml(mUri)).append("\">");

		int displayNameCount = this.getDisplayNamesCount();
		if (displayNameCount == 0) {
			buffer.append("<display-name>").append(StringUtils.escapeXml(mUri)).append("</display-name>");
		} else {
			Iterator<String> iterator = getDisplayNamesIterator();
			while (iterator.hasNext()) {
				buffer.append("<display-name>").append(StringUtils.escapeXml(iterator.next())).append("</display-name>");
			}
		}

		buffer.append("</entry>");

		return buffer.toString();
	}
}
