/*
 * Gson reads the bestProducts array into a list of BestProductsItem. If the key is absent, the
 * list stays null, and the getter returns this same list, not a copy.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductsBestResponse{

	@SerializedName("bestProducts")
	private List<BestProductsItem> bestProducts;

	public void setBestProducts(List<BestProductsItem> bestProducts){
		this.bestProducts = bestProducts;
	}

	public List<BestProductsItem> getBestProducts(){
		return bestProducts;
	}

	@Override
 	public String toString(){
		return 
			"ProductsBestResponse{" + 
			"bestProducts = '" + bestProducts + '\'' + 
			"}";
		}
}
