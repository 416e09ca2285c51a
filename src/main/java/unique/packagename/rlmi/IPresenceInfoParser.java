/*
 * Turns one notify chunk of the content type it reports into presence info.
 */
package unique.packagename.rlmi;

import unique.packagename.sip.PresenceInfo;

public interface IPresenceInfoParser {

	String getContentType();

	PresenceInfo parse(RlmiNotify.Chunk chunk);
}
