/*
 * Gson request body for paying a reservation. The caller fills its three fields through the
 * setters, and each field is written under the JSON key named in its @SerializedName.
 */
package com.norvilia.yungo.data.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Pays a reserved local number. paymentSource 1 takes the balance first and the card (paymentMethodId)
 * for the rest.
 */
public class FinanceCheckoutDidRequest {

    /**
     * An int code. The class comment explains the value 1; no other value is given a meaning in
     * this class.
     */
    @SerializedName("paymentSource")
    private int paymentSource;

    /**
     * The card's id, kept as a string. It stays null if the setter is never called.
     */
    @SerializedName("paymentMethodId")
    private String paymentMethodId;

    /**
     * A primitive int, so it is sent as 0 when never set rather than being left out.
     */
    @SerializedName("reservationId")
    private int reservationId;

    public void setPaymentSource(int paymentSource) {
        this.paymentSource = paymentSource;
    }

    public int getPaymentSource() {
        return paymentSource;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setReservationId(int reservationId) {
        this.reservationId = reservationId;
    }

    public int getReservationId() {
        return reservationId;
    }
}
