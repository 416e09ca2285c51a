package com.norvilia.yungo.view.rates;

import com.norvilia.yungo.model.RowModel;

/**
 * One row of the rates and plans lists.
 */
public class RatesPlanModel extends RowModel<RatesPlanCard> {

    public RatesPlanModel(int type, RatesPlanCard data) {
        super(type, data);
    }
}
