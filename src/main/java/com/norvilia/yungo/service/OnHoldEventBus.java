package com.norvilia.yungo.service;

/**
 * Event BUS
 * broadcast hold event when the phone call state changes
 */
public class OnHoldEventBus {

    /**
     * True while a cellular call is off-hook, false once the phone is idle.
     */
    public OnHoldEventBus(boolean onHold) {
        this.onHold = onHold;
    }

    private final boolean onHold;

    public boolean isOnHold() {
        return onHold;
    }
}
