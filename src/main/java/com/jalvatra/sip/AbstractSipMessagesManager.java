/*
 * Base messages manager that keeps its parent SIP manager between open and close; getSipManager
 * returns null outside that window.
 */
package com.jalvatra.sip;

public abstract class AbstractSipMessagesManager implements
        ISipMessagesManager {

    /**
     * reference to parent manager
     */
    private ISipManager mSipManager;

    protected AbstractSipMessagesManager() {}

    protected void open(ISipManager sipManager) {
        mSipManager = sipManager;
    }

    protected void close() {
        mSipManager = null;
    }

    protected ISipManager getSipManager() {
        return mSipManager;
    }

}
