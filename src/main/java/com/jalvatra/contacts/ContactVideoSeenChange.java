package com.jalvatra.contacts;

/**
 * Event posted on the default EventBus when a video's seen state flips.
 */
public class ContactVideoSeenChange {
    private String filleId = "";

    public ContactVideoSeenChange(String fillepath){
        this.filleId = fillepath;
    }
    public String getFilleId() {
        return filleId;
    }
}
