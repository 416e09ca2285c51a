package com.norvilia.yungo.view.shoppingCart;

/**
 * One row of the cart and payment lists: the row type the adapter picks
 * its layout by, and the card with its data.
 */
public class ShoppingItemModel {

    private final int type;
    private final ShoppingItemCard data;

    public ShoppingItemModel(int type, ShoppingItemCard data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public ShoppingItemCard getData() {
        return data;
    }
}
