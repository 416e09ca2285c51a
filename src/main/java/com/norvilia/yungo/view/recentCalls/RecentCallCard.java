/*
 * Holds one recent-call row as prepared by the call list fragments and displayed by
 * RecentCallAdapter.
 */
package com.norvilia.yungo.view.recentCalls;

public class RecentCallCard {

    private String callerName;
    private String callType;
    private String callerPhoneNumber;
    /**
     * Already formatted for display: a time, the yesterday string, or a dd/MM/yy date.
     */
    private String callDate;
    /**
     * Holds a drawable resource id for the direction icon, not a direction code.
     */
    private int callDirection;
    /**
     * Set only when contacts permission was granted; otherwise it stays false.
     */
    private boolean yungoContact;

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getCallerPhoneNumber() {
        return callerPhoneNumber;
    }

    public void setCallerPhoneNumber(String callerPhoneNumber) {
        this.callerPhoneNumber = callerPhoneNumber;
    }

    public String getCallDate() {
        return callDate;
    }

    public void setCallDate(String callDate) {
        this.callDate = callDate;
    }

    public int getCallDirection() {
        return callDirection;
    }

    public void setCallDirection(int callDirection) {
        this.callDirection = callDirection;
    }

    public boolean isYungoContact() {
        return yungoContact;
    }

    public void setYungoContact(boolean yungoContact) {
        this.yungoContact = yungoContact;
    }
}
