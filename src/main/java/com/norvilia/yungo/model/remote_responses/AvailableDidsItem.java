/*
 * Gson data holder for one listed number offer: a string id, the number text, and its list of
 * PricesItem entries, each bound to the JSON key in its annotation.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AvailableDidsItem{

	@SerializedName("id")
	private String id;

	@SerializedName("didNumber")
	private String didNumber;

	/**
	 * The getter returns this list by reference, and it is null when the key is absent.
	 */
	@SerializedName("prices")
	private List<PricesItem> prices;

	public void setId(String id){
		this.id = id;
	}

	public String getId(){
		return id;
	}

	public void setDidNumber(String didNumber){
		this.didNumber = didNumber;
	}

	public String getDidNumber(){
		return didNumber;
	}

	public void setPrices(List<PricesItem> prices){
		this.prices = prices;
	}

	public List<PricesItem> getPrices(){
		return prices;
	}

	@Override
 	public String toString(){
		return 
			"AvailableDidsItem{" + 
			"id = '" + id + '\'' + 
			",didNumber = '" + didNumber + '\'' + 
			",prices = '" + prices + '\'' + 
			"}";
		}
}
