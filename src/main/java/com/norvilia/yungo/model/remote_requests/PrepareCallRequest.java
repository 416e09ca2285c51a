package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

/**
 * The number about to be dialled, as the dialler sends it ("00..." or "+...").
 */
public class PrepareCallRequest {

    @SerializedName("destination")
    private String destination;

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }
}
