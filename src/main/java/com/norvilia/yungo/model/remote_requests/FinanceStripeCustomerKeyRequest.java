package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

/**
 * The Stripe API version the ephemeral key is made for.
 */
public class FinanceStripeCustomerKeyRequest {

    @SerializedName("apiVersion")
    private String apiVersion;

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getApiVersion() {
        return apiVersion;
    }
}
