/*
 * Immutable event object holding a call-state string that is set once in the constructor and read
 * through getCallState.
 */
package com.norvilia.yungo.view.call;

public class CallStateCloseEventBus {
    private final String callState;

    public CallStateCloseEventBus(String callState) {
        this.callState = callState;
    }

    public String getCallState() {
        return this.callState;
    }
}
