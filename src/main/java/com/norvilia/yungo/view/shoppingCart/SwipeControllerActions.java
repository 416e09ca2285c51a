package com.norvilia.yungo.view.shoppingCart;

/**
 * What the buttons revealed by swiping a row do. The right button removes the row.
 */
public interface SwipeControllerActions {

    void onRightClicked(int position);
}
