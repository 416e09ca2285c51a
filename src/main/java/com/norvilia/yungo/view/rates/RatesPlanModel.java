package com.norvilia.yungo.view.rates;

/**
 * One row of the rates and plans lists: the row type the adapter picks
 * its layout by, and the card with its data.
 */
public class RatesPlanModel {

    private final int type;
    private final RatesPlanCard data;

    public RatesPlanModel(int type, RatesPlanCard data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public RatesPlanCard getData() {
        return data;
    }
}
