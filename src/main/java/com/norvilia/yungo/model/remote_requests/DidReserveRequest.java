/*
 * Pairs an availableDidId string with an integer priceTierId for Gson serialization. priceTierId
 * is a primitive int, so a tier that was never set is written as 0 and cannot be told apart from
 * tier 0 in the JSON. The id is dropped while it is null.
 */
package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

public class DidReserveRequest {

    @SerializedName("availableDidId")
    private String availableDidId;
    @SerializedName("priceTierId")
    private int priceTierId;

    public void setAvailableDidId(String availableDidId) {
        this.availableDidId = availableDidId;
    }

    public String getAvailableDidId() {
        return availableDidId;
    }

    public void setPriceTierId(int priceTierId) {
        this.priceTierId = priceTierId;
    }

    public int getPriceTierId() {
        return priceTierId;
    }

    @Override
    public String toString() {
        return
                "DidReserveRequest{" +
                        "availableDidId = '" + availableDidId + '\'' +
                        ",priceTierId = '" + priceTierId + '\'' +
                        "}";
    }
}
