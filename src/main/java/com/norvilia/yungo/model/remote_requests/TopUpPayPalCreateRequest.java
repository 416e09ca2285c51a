/*
 * Gson body with a single field. The amount is text, so the caller formats the number before
 * setting it.
 */
package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

/**
 * The top-up amount in dollars, as text.
 */
public class TopUpPayPalCreateRequest {

    @SerializedName("amount")
    private String amount;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }
}
