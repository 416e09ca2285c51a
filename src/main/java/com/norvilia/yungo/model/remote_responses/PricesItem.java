/*
 * Gson fills these six fields from one JSON object by their @SerializedName keys, and the getters
 * hand them back unchanged. Nothing here combines price, setupFee or discountPercents into a
 * total. Missing numeric keys read as 0, and a missing billingUnit reads as null.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

public class PricesItem{

	@SerializedName("billingPeriod")
	private int billingPeriod;

	/**
	 * price and setupFee are doubles while discountPercents is an int, so a discount sent as 12.5
	 * makes Gson fail the parse rather than truncate it.
	 */
	@SerializedName("price")
	private double price;

	@SerializedName("priceTierId")
	private int priceTierId;

	@SerializedName("setupFee")
	private double setupFee;

	@SerializedName("discountPercents")
	private int discountPercents;

	@SerializedName("billingUnit")
	private String billingUnit;

	public void setBillingPeriod(int billingPeriod){
		this.billingPeriod = billingPeriod;
	}

	public int getBillingPeriod(){
		return billingPeriod;
	}

	public void setPrice(double price){
		this.price = price;
	}

	public double getPrice(){
		return price;
	}

	public void setPriceTierId(int priceTierId){
		this.priceTierId = priceTierId;
	}

	public int getPriceTierId(){
		return priceTierId;
	}

	public void setSetupFee(double setupFee){
		this.setupFee = setupFee;
	}

	public double getSetupFee(){
		return setupFee;
	}

	public void setDiscountPercents(int discountPercents){
		this.discountPercents = discountPercents;
	}

	public int getDiscountPercents(){
		return discountPercents;
	}

	public void setBillingUnit(String billingUnit){
		this.billingUnit = billingUnit;
	}

	public String getBillingUnit(){
		return billingUnit;
	}

	@Override
 	public String toString(){
		// Every value is wrapped in single quotes, so price 9.99 prints as price = '9.99'.
		return 
			"PricesItem{" + 
			"billingPeriod = '" + billingPeriod + '\'' + 
			",price = '" + price + '\'' + 
			",priceTierId = '" + priceTierId + '\'' + 
			",setupFee = '" + setupFee + '\'' + 
			",discountPercents = '" + discountPercents + '\'' + 
			",billingUnit = '" + billingUnit + '\'' + 
			"}";
		}
}
