/*
 * Event posted through EventBus carrying the file id of a video whose seen state changed.
 */
package com.jalvatra.contacts;

public class ContactVideoSeenChange {
    private String filleId = "";

    public ContactVideoSeenChange(String fileId){
        this.filleId = fileId;
    }
    public String getFilleId() {
        return filleId;
    }
}
