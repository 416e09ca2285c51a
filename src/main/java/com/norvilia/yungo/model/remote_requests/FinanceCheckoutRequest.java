/*
 * Collects one checkout into a flat Gson object: topUpAmounts, didReservations and products as
 * Integer lists, a paymentMethodId string, an int paymentSource and an autoRenew flag. Callers set
 * only the parts they need. The lists and the string stay null and are left out of the JSON by
 * Gson's default, while paymentSource and autoRenew are always written, as 0 and false when unset.
 */
package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FinanceCheckoutRequest {

    @SerializedName("topUpAmounts")
    private List<Integer> topUpAmounts;

    @SerializedName("paymentMethodId")
    private String paymentMethodId;

    @SerializedName("paymentSource")
    private int paymentSource;

    @SerializedName("autoRenew")
    private boolean autoRenew;

    @SerializedName("didReservations")
    private List<Integer> didReservations;

    @SerializedName("products")
    private List<Integer> products;

    /**
     * The list setters store the caller's list with no copy, so later edits to that list show up
     * in the serialized body. An empty list is written as [], whereas a null list is omitted.
     */
    public void setTopUpAmounts(List<Integer> topUpAmounts) {
        this.topUpAmounts = topUpAmounts;
    }

    public List<Integer> getTopUpAmounts() {
        return topUpAmounts;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentSource(int paymentSource) {
        this.paymentSource = paymentSource;
    }

    public int getPaymentSource() {
        return paymentSource;
    }

    public void setAutoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    public boolean isAutoRenew() {
        return autoRenew;
    }

    public void setDidReservations(List<Integer> didReservations) {
        this.didReservations = didReservations;
    }

    public List<Integer> getDidReservations() {
        return didReservations;
    }

    public void setProducts(List<Integer> products) {
        this.products = products;
    }

    public List<Integer> getProducts() {
        return products;
    }

    /**
     * Lists print through List.toString, for example [10, 20], and are wrapped in quotes like the
     * scalar fields.
     */
    @Override
    public String toString() {
        return
                "FinanceCheckoutRequest{" +
                        "topUpAmounts = '" + topUpAmounts + '\'' +
                        ",paymentMethodId = '" + paymentMethodId + '\'' +
                        ",paymentSource = '" + paymentSource + '\'' +
                        ",autoRenew = '" + autoRenew + '\'' +
                        ",didReservations = '" + didReservations + '\'' +
                        ",products = '" + products + '\'' +
                        "}";
    }
}
