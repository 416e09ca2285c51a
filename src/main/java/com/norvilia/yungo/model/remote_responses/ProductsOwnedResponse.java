/*
 * Gson decodes the accountProducts array into a list of AccountProductsItem. When that key is
 * missing, the field stays null, and the getter returns the stored list itself.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductsOwnedResponse{

	@SerializedName("accountProducts")
	private List<AccountProductsItem> accountProducts;

	public void setAccountProducts(List<AccountProductsItem> accountProducts){
		this.accountProducts = accountProducts;
	}

	public List<AccountProductsItem> getAccountProducts(){
		return accountProducts;
	}

	@Override
 	public String toString(){
		return 
			"ProductsOwnedResponse{" + 
			"accountProducts = '" + accountProducts + '\'' + 
			"}";
		}
}
