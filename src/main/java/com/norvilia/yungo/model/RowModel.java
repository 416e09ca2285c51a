package com.norvilia.yungo.model;

/**
 * One row of a card list: the row type the adapter picks its layout by, and the card with its
 * data.
 */
public class RowModel<C> {

    private final int type;
    private final C data;

    public RowModel(int type, C data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public C getData() {
        return data;
    }
}
