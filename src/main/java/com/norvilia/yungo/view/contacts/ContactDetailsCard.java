/*
 * Plain mutable holder with no logic: nothing is validated or derived, every field starts as null,
 * 0 or false until its setter runs, and prices, times and durations are kept as text.
 */
package com.norvilia.yungo.view.contacts;

/**
 * Data of one contact details row: a number with its type, country and call price (and whether it
 * is a Yungo number, called free), or a call history entry with its time and duration.
 */
public class ContactDetailsCard {

    /**
     * Held as text; the class never formats or parses it, so any currency sign or rounding is
     * applied by the caller.
     */
    private String callPrice;
    private String contactNumber;
    private String contactType;
    private String contactCountry;
    private String contactName;
    private String destinationNumber;
    private String callTime;
    /**
     * Text too, not seconds, so a numeric duration such as RecordsItem's must be turned into a
     * string before it is set here.
     */
    private String callDuration;
    /**
     * Defaults to 0 when never set, which nothing here tells apart from a real id 0.
     */
    private int contactId;
    /**
     * Left false unless set, so a row counts as a paid destination by default.
     */
    private boolean yungoNumber;

    public String getCallPrice() {
        return callPrice;
    }

    public void setCallPrice(String callPrice) {
        this.callPrice = callPrice;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getContactCountry() {
        return contactCountry;
    }

    public void setContactCountry(String contactCountry) {
        this.contactCountry = contactCountry;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getDestinationNumber() {
        return destinationNumber;
    }

    public void setDestinationNumber(String destinationNumber) {
        this.destinationNumber = destinationNumber;
    }

    public String getCallTime() {
        return callTime;
    }

    public void setCallTime(String callTime) {
        this.callTime = callTime;
    }

    public String getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(String callDuration) {
        this.callDuration = callDuration;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public boolean isYungoNumber() {
        return yungoNumber;
    }

    public void setYungoNumber(boolean yungoNumber) {
        this.yungoNumber = yungoNumber;
    }
}
