/*
 * Three states: no buttons shown, only the left ones visible, or only the right ones visible.
 */
package com.norvilia.yungo.view.shoppingCart;

enum ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
