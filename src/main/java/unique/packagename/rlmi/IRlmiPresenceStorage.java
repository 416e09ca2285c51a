/*
 * Stores presence for many contact URIs at once and looks it up by URI and contact id; release
 * ends its use.
 */
package unique.packagename.rlmi;

import java.util.Map;

import unique.packagename.sip.PresenceInfo;

public interface IRlmiPresenceStorage {

	void release();

	PresenceInfo getPresenceInfo(String uri, long contactId);

	void storePresenceInfo(Map<String, ? extends PresenceInfo> newContactPresence);
	
}
