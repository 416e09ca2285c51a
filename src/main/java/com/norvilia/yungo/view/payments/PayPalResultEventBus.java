/*
 * Immutable event carrying the message that PayPalActivity posts when its page reports a result.
 */
package com.norvilia.yungo.view.payments;

public class PayPalResultEventBus {

    private final String message;

    public PayPalResultEventBus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
