/*
 * Immutable event object holding one int index, returned unchanged by getIndex.
 */
package com.norvilia.yungo.view.payments;

public class PayPalPaymentEventBus {

    private final int index;

    public PayPalPaymentEventBus(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
