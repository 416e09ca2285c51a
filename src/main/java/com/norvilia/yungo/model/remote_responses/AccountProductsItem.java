/*
 * Gson data holder for one product owned by the account: its name, type, status, description,
 * price, billing settings, balances and a list of country strings. Each field is filled from the
 * JSON key named in its annotation and read back through getters. toString renders all of the
 * fields for logging.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccountProductsItem{

	/**
	 * airTime, billingPeriod, balance and balanceMinutes are ints. A JSON value with a fraction
	 * fails to parse rather than being rounded, and an absent key leaves 0.
	 */
	@SerializedName("airTime")
	private int airTime;

	@SerializedName("billingPeriod")
	private int billingPeriod;

	@SerializedName("activatedAt")
	private String activatedAt;

	@SerializedName("description")
	private String description;

	@SerializedName("type")
	private String type;

	@SerializedName("balance")
	private int balance;

	/**
	 * The getter returns the same list reference Gson created, with no copy, so a caller that
	 * edits the returned list changes this object. The field is null when the key is absent.
	 */
	@SerializedName("countries")
	private List<String> countries;

	@SerializedName("price")
	private double price;

	@SerializedName("ownedProductId")
	private int ownedProductId;

	@SerializedName("balanceMinutes")
	private int balanceMinutes;

	@SerializedName("name")
	private String name;

	/**
	 * activatedAt and validUntil are kept as unparsed strings, so callers do their own date
	 * handling and null checks.
	 */
	@SerializedName("validUntil")
	private String validUntil;

	@SerializedName("status")
	private String status;

	@SerializedName("billingUnit")
	private String billingUnit;

	public void setAirTime(int airTime){
		this.airTime = airTime;
	}

	public int getAirTime(){
		return airTime;
	}

	public void setBillingPeriod(int billingPeriod){
		this.billingPeriod = billingPeriod;
	}

	public int getBillingPeriod(){
		return billingPeriod;
	}

	public void setActivatedAt(String activatedAt){
		this.activatedAt = activatedAt;
	}

	public String getActivatedAt(){
		return activatedAt;
	}

	public void setDescription(String description){
		this.description = description;
	}

	public String getDescription(){
		return description;
	}

	public void setType(String type){
		this.type = type;
	}

	public String getType(){
		return type;
	}

	public void setBalance(int balance){
		this.balance = balance;
	}

	public int getBalance(){
		return balance;
	}

	public List<String> getCountries() {
		return countries;
	}

	public void setCountries(List<String> countries) {
		this.countries = countries;
	}

	public void setPrice(double price){
		this.price = price;
	}

	public double getPrice(){
		return price;
	}

	public void setOwnedProductId(int ownedProductId){
		this.ownedProductId = ownedProductId;
	}

	public int getOwnedProductId(){
		return ownedProductId;
	}

	public void setBalanceMinutes(int balanceMinutes){
		this.balanceMinutes = balanceMinutes;
	}

	public int getBalanceMinutes(){
		return balanceMinutes;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	public void setValidUntil(String validUntil){
		this.validUntil = validUntil;
	}

	public String getValidUntil(){
		return validUntil;
	}

	public void setStatus(String status){
		this.status = status;
	}

	public String getStatus(){
		return status;
	}

	public void setBillingUnit(String billingUnit){
		this.billingUnit = billingUnit;
	}

	public String getBillingUnit(){
		return billingUnit;
	}

	@Override
 	public String toString(){
		// countries is printed through List.toString, which gives bracketed, comma-separated
		// values. Only this entry has a space after its leading comma.
		return 
			"AccountProductsItem{" + 
			"airTime = '" + airTime + '\'' + 
			",billingPeriod = '" + billingPeriod + '\'' + 
			",activatedAt = '" + activatedAt + '\'' + 
			",description = '" + description + '\'' + 
			",type = '" + type + '\'' +
			",balance = '" + balance + '\''  +
			", countries = '" + countries + '\'' +
			",price = '" + price + '\'' + 
			",ownedProductId = '" + ownedProductId + '\'' + 
			",balanceMinutes = '" + balanceMinutes + '\'' + 
			",name = '" + name + '\'' + 
			",validUntil = '" + validUntil + '\'' + 
			",status = '" + status + '\'' + 
			",billingUnit = '" + billingUnit + '\'' + 
			"}";
		}
}
