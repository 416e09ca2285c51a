package com.norvilia.yungo.model.remote_responses;

/**
 * A plan of the best-products list: the same fields as ProductsItem.
 */
public class BestProductsItem extends ProductsItem {
}
