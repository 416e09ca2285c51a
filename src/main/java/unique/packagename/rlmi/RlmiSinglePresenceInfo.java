/*
 * Presence value set through the base-class setters, either from a status alone (as for the
 * offline placeholder) or from status, text and avatar change time.
 */
package unique.packagename.rlmi;

import unique.packagename.sip.PresenceInfo;

public class RlmiSinglePresenceInfo extends PresenceInfo {
    public RlmiSinglePresenceInfo(int status) {
        setPresenceStatus(status);
    }

    public RlmiSinglePresenceInfo(int status, String presenceText,
            long avatarLastChange) {
        setPresenceStatus(status);
        setPresenceText(presenceText);
        setAvatarLastChange(avatarLastChange);
    }
}
