package com.norvilia.yungo.utils.sip;

/**
 * A SIP presence contact: who subscribed to this account's presence, and what was decided.
 */
public class Contact {

    public enum SUBSCRIBE_STATE_FLAG {
        UNSETTLLED,
        ACCEPTED,
        REJECTED,
        UNSUBSCRIBE
    }

    public String SipAddr;
    /** The subject of the contact's subscribe request. */
    public String SubRequestDescription;
    /** The contact's presence text, "Offline" when gone. */
    public String SubDescription;
    public long SubId;
    public SUBSCRIBE_STATE_FLAG state = SUBSCRIBE_STATE_FLAG.UNSETTLLED;
}
