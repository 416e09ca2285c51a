/*
 * Immutable event object holding one int index, read back through getIndex.
 */
package com.norvilia.yungo.view.payments;

public class InAppPaymentEventBus {

    private final int index;

    public InAppPaymentEventBus(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
