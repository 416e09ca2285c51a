/*
 * Holds a whole-number amount and a receipt string for Gson. Because amount is an int, a value
 * like 12.5 cannot be stored and an unset amount is written as 0, while a null receipt is left
 * out.
 */
package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

public class TopUpStripeRequest {

    @SerializedName("amount")
    private int amount;
    @SerializedName("receipt")
    private String receipt;

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public String getReceipt() {
        return receipt;
    }

    @Override
    public String toString() {
        return
                "TopUpStripeRequest{" +
                        "amount = '" + amount + '\'' +
                        ",receipt = '" + receipt + '\'' +
                        "}";
    }

}
