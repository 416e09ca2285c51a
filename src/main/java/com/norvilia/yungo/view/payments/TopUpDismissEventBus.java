/*
 * An instance holds no state; only its class distinguishes it from other events.
 */
package com.norvilia.yungo.view.payments;

public class TopUpDismissEventBus {

    public TopUpDismissEventBus() {
    }
}
