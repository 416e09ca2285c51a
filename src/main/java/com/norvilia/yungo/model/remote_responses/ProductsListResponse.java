/*
 * Gson target for a body whose "products" array fills the list; an absent key leaves getProducts
 * returning null.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductsListResponse {

	@SerializedName("products")
	private List<ProductsItem> products;

	public void setProducts(List<ProductsItem> products) {
		this.products = products;
	}

	public List<ProductsItem> getProducts() {
		return products;
	}
}
