/*
 * Turns a parsed RLMI notification into presence entries keyed by the user part of each entry's
 * SIP URI. parse offers every non-null chunk to each registered parser whose content type prefixes
 * the chunk's type, and keeps the non-null results. A later entry for the same user replaces an
 * earlier one. Objects built by parse report fullState false and version 1.
 */
package unique.packagename.rlmi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.sip.PresenceInfo;

public class RlmiPresenceInfo {
    /**
     * Parsers consulted by parse, filled once in the static block below; it holds a single
     * PidfPresenceInfo.
     */
    private static List<IPresenceInfoParser> PRESENCE_INFO_TYPES = new ArrayList<IPresenceInfoParser>();

    static {
        PRESENCE_INFO_TYPES.add(new PidfPresenceInfo());
    }

    private boolean mFullState;
    private int mVersion;
    private Map<String, PresenceInfo> mPresences;

    public RlmiPresenceInfo(boolean fullState, int version, Map<String, PresenceInfo> presences) {
        mFullState = fullState;
        mVersion = version;
        mPresences = presences;
    }

    public boolean isFullState() {
        return mFullState;
    }

    public int getVersion() {
        return mVersion;
    }

    public Map<String, PresenceInfo> getPresenceInfoMap() {
        return mPresences;
    }

    public static RlmiPresenceInfo parse(RlmiNotify rlmiNotify) {
        boolean fullState = false;
        int version = 1;
        Map<String, PresenceInfo> presences = new HashMap<String, PresenceInfo>();
        for (int i = 0; i < rlmiNotify.getChunksCount(); i++) {
            RlmiNotify.Chunk chunk = rlmiNotify.getChunk(i);
            if (chunk == null) {
                // A chunk that failed to parse leaves a null slot; the other chunks still count.
                continue;
            }
            for (IPresenceInfoParser infoParser : PRESENCE_INFO_TYPES) {
                if (chunk.getContentType().startsWith(infoParser.getContentType())) {
                    PresenceInfo presence = infoParser.parse(chunk);
                    if (presence != null) {
                        presences.put(presence.getUri().getUser(), presence);
                    }
                }
            }
        }
        return new RlmiPresenceInfo(fullState, version, presences);
    }
}
