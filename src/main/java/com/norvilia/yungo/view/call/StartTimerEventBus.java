/*
 * Carries no data; an instance acts purely as a signal through its type.
 */
package com.norvilia.yungo.view.call;

public class StartTimerEventBus {
    public StartTimerEventBus() {
    }
}
