/*
 * Immutable event pairing a selected button code, one of the three BUTTON_ constants, with a rate
 * string; both values are only stored and returned.
 */
package com.norvilia.yungo.view.payments;

public class InsufficientFundsEventBus {

    private final int selectedButton;
    private final String rate;

    public static final int BUTTON_DISMISS = 0;
    public static final int BUTTON_SUBSCRIPTION = 1;
    public static final int BUTTON_TOP_UP = 2;

    public InsufficientFundsEventBus(int selectedButton, String rate) {
        this.selectedButton = selectedButton;
        this.rate = rate;
    }

    public int getSelectedButton() {
        return selectedButton;
    }

    public String getRate() {
        return rate;
    }
}
