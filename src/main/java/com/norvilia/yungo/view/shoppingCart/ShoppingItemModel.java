package com.norvilia.yungo.view.shoppingCart;

import com.norvilia.yungo.model.RowModel;

/**
 * One row of the cart and payment lists.
 */
public class ShoppingItemModel extends RowModel<ShoppingItemCard> {

    public ShoppingItemModel(int type, ShoppingItemCard data) {
        super(type, data);
    }
}
