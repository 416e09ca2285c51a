/*
 * Gson reads the JSON array under the key rates into productIdRates. Because the mapping follows
 * the annotation, renaming the field leaves the JSON key unchanged.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductIdRatesResponse{

	@SerializedName("rates")
	private List<ProductIdRatesItem> productIdRates;

	public void setProductIdRates(List<ProductIdRatesItem> productIdRates){
		this.productIdRates = productIdRates;
	}

	public List<ProductIdRatesItem> getProductIdRates(){
		return productIdRates;
	}

	@Override
 	public String toString(){
		return 
			"ProductIdRatesResponse{" + 
			"productIdRates = '" + productIdRates + '\'' + 
			"}";
		}
}
