package com.norvilia.yungo.utils.sip;

/**
 * One call line: the PortSIP session on it and what the screens show of it. A line is idle when
 * its call failed or closed; Reset returns it to idle with no session.
 */
public class Session {

    public static final long INVALID_SESSION_ID = -1;

    public enum CALL_STATE_FLAG {
        INCOMING,
        TRYING,
        CONNECTED,
        FAILED,
        CLOSED
    }

    public long SessionID;
    /** The other party as "sip:user@host". */
    public String Remote;
    public String DisplayName;
    public String LineName;
    public boolean HasVideo;
    public boolean Mute;
    public CALL_STATE_FLAG state;

    public Session() {
        Reset();
    }

    public boolean IsIdle() {
        return state == CALL_STATE_FLAG.FAILED || state == CALL_STATE_FLAG.CLOSED;
    }

    /** Clears the call; LineName stays. */
    public void Reset() {
        SessionID = INVALID_SESSION_ID;
        Remote = null;
        DisplayName = null;
        HasVideo = false;
        Mute = false;
        state = CALL_STATE_FLAG.CLOSED;
    }
}
