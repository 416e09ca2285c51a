/*
 * Describes a top-up as an amount plus an int paymentSource, a paymentSourceId string and a
 * receipt string, serialized by Gson under the field names. amount is a double and paymentSource
 * an int, so both are always written, as 0.0 and 0 when unset. The two strings appear only once
 * they are set.
 */
package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

public class FinanceTopUpRequest {

    /**
     * Because amount is a double, fractional amounts such as 12.5 are kept as they are.
     * TopUpStripeRequest uses an int amount instead.
     */
    @SerializedName("amount")
    private double amount;

    @SerializedName("paymentSource")
    private int paymentSource;

    @SerializedName("paymentSourceId")
    private String paymentSourceId;

    @SerializedName("receipt")
    private String receipt;

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }

    public void setPaymentSource(int paymentSource) {
        this.paymentSource = paymentSource;
    }

    public int getPaymentSource() {
        return paymentSource;
    }

    public void setPaymentSourceId(String paymentSourceId) {
        this.paymentSourceId = paymentSourceId;
    }

    public String getPaymentSourceId() {
        return paymentSourceId;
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
                "FinanceTopUpRequest{" +
                        "amount = '" + amount + '\'' +
                        ",paymentSource = '" + paymentSource + '\'' +
                        ",paymentSourceId = '" + paymentSourceId + '\'' +
                        ",receipt = '" + receipt + '\'' +
                        "}";
    }
}
