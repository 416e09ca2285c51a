/*
 * Holds a paymentIntentId string and an amount as a flat Gson object. amount is a primitive
 * double, so an unset amount is still written as 0.0, whereas a null paymentIntentId is left out.
 */
package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

public class ConfirmTopupRequest {

    @SerializedName("paymentIntentId")
    private String paymentIntentId;

    @SerializedName("amount")
    private double amount;

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }

    public void setPaymentIntentId(String paymentIntentId) {
        this.paymentIntentId = paymentIntentId;
    }

    public String getPaymentIntentId() {
        return paymentIntentId;
    }
}
