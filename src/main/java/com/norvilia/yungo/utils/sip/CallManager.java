package com.norvilia.yungo.utils.sip;

import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;

/**
 * The app's call lines: a fixed array of sessions, the registration flag and the speaker state.
 * Line 0 is the current line: the outgoing call screen dials on it, and an incoming call takes the
 * first idle line, which is line 0 while no other call is up.
 */
public class CallManager {

    public static final int MAX_LINES = 8;

    private static CallManager mInstance;

    /** True from onRegisterSuccess until a failure or an unregister. */
    public boolean regist;

    private final Session[] sessions = new Session[MAX_LINES];
    private int currentLine = 0;
    private boolean speakerOn = false;

    private CallManager() {
        for (int i = 0; i < MAX_LINES; i++) {
            sessions[i] = new Session();
            sessions[i].LineName = "line " + i;
        }
    }

    public static synchronized CallManager Instance() {
        if (mInstance == null) {
            mInstance = new CallManager();
        }
        return mInstance;
    }

    public Session getCurrentSession() {
        return sessions[currentLine];
    }

    /** The line holding this session, or null (also for INVALID_SESSION_ID). */
    public Session findSessionBySessionID(long sessionID) {
        if (sessionID == Session.INVALID_SESSION_ID) {
            return null;
        }
        for (Session session : sessions) {
            if (session.SessionID == sessionID) {
                return session;
            }
        }
        return null;
    }

    /** The first line with a call ringing in, or null. */
    public Session findIncomingCall() {
        for (Session session : sessions) {
            if (session.state == Session.CALL_STATE_FLAG.INCOMING) {
                return session;
            }
        }
        return null;
    }

    /** The first idle line, or null when every line is busy. */
    public Session findIdleSession() {
        for (Session session : sessions) {
            if (session.IsIdle()) {
                return session;
            }
        }
        return null;
    }

    public void resetAll() {
        for (Session session : sessions) {
            session.Reset();
        }
    }

    /**
     * Routes the audio to the speaker or the earpiece. Returns the speaker state afterwards, which
     * is unchanged when the engine refuses the device.
     */
    public boolean setSpeakerOn(PortSipSdk sdk, boolean on) {
        int result = sdk.setAudioDevice(on ? PortSipEnumDefine.AudioDevice.SPEAKER_PHONE
                : PortSipEnumDefine.AudioDevice.EARPIECE);
        if (result == 0) {
            speakerOn = on;
        }
        return speakerOn;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    /** Back to the earpiece when a call screen closes; a screen that never dialled has no engine. */
    public void resetSpreaker(PortSipSdk sdk) {
        if (sdk != null) {
            sdk.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
        }
        speakerOn = false;
    }
}
