/*
 * Part of the PortSIP VoIP SDK stand-in (no vendor counterpart): the other party of the app's calls
 * and the SIP server's routing, for the start run and the tests. It acts on the device's engine (the
 * last PortSipSdk made). Its callbacks reach the app on the main thread like the engine's own; under
 * Robolectric, idle the main looper after each step.
 */
package com.portsip;

public final class FarEnd {

    private FarEnd() {
    }

    /**
     * Sends an INVITE from caller (a number, or a sip: URI) to the app: onInviteIncoming follows.
     * Returns the session id, or -1 when the engine is not registered, forwards the call
     * (onInviteBeginingForward) or has no free line (486).
     */
    public static long invite(String caller) {
        PortSipSdk engine = PortSipSdk.device();
        return engine == null ? -1 : engine.farInvite(caller);
    }

    /** Answers the newest outgoing call still ringing: onInviteAnswered, then onInviteConnected. */
    public static boolean answer() {
        PortSipSdk engine = PortSipSdk.device();
        return engine != null && engine.farAnswer();
    }

    /** Hangs up the newest connected call, or withdraws an incoming one not answered yet: onInviteClosed. */
    public static boolean hangUp() {
        PortSipSdk engine = PortSipSdk.device();
        return engine != null && engine.farHangUp();
    }

    /** The last SIP message the app's engine sent here (INVITE with its extra headers, BYE, 486...). */
    public static String lastMessage() {
        PortSipSdk engine = PortSipSdk.device();
        return engine == null ? "" : engine.lastMessage();
    }

    /** The DTMF digits received on the newest connected call. */
    public static String digits() {
        PortSipSdk engine = PortSipSdk.device();
        return engine == null ? "" : engine.farDigits();
    }
}
