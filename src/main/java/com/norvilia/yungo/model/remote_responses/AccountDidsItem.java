/*
 * Gson data holder for one phone-number entry of an account. Each field is filled from the JSON
 * key named in its @SerializedName annotation and is read and written through plain getters and
 * setters. No setter validates or converts its value, and toString lists every field for logging.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

public class AccountDidsItem{

	/**
	 * When a key is missing from the JSON, Gson leaves the field at its Java default: false for
	 * these booleans, 0 for the int fields and 0.0 for price.
	 */
	@SerializedName("isCancelled")
	private boolean isCancelled;

	@SerializedName("isCallerId")
	private boolean isCallerId;

	@SerializedName("isActive")
	private boolean isActive;

	@SerializedName("billingInterval")
	private int billingInterval;

	/**
	 * Codes, the number and the names are stored exactly as the JSON strings give them, with no
	 * parsing or normalising.
	 */
	@SerializedName("areaCode")
	private String areaCode;

	@SerializedName("phoneNumber")
	private String phoneNumber;

	@SerializedName("areaName")
	private String areaName;

	@SerializedName("price")
	private double price;

	@SerializedName("countryCode")
	private String countryCode;

	/**
	 * validUntil and activeFrom stay raw strings. No date parsing happens here, so callers must
	 * parse them themselves and handle null when the key is absent.
	 */
	@SerializedName("validUntil")
	private String validUntil;

	@SerializedName("id")
	private int id;

	@SerializedName("isExpired")
	private boolean isExpired;

	@SerializedName("activeFrom")
	private String activeFrom;

	public void setIsCancelled(boolean isCancelled){
		this.isCancelled = isCancelled;
	}

	/**
	 * Getter names such as isIsCancelled come from adding the is prefix to a field name that
	 * already starts with is. Any code that looks up a bean property by name must use these exact
	 * names.
	 */
	public boolean isIsCancelled(){
		return isCancelled;
	}

	public void setIsCallerId(boolean isCallerId){
		this.isCallerId = isCallerId;
	}

	public boolean isIsCallerId(){
		return isCallerId;
	}

	public void setIsActive(boolean isActive){
		this.isActive = isActive;
	}

	public boolean isIsActive(){
		return isActive;
	}

	public void setBillingInterval(int billingInterval){
		this.billingInterval = billingInterval;
	}

	public int getBillingInterval(){
		return billingInterval;
	}

	public void setAreaCode(String areaCode){
		this.areaCode = areaCode;
	}

	public String getAreaCode(){
		return areaCode;
	}

	public void setPhoneNumber(String phoneNumber){
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber(){
		return phoneNumber;
	}

	public void setAreaName(String areaName){
		this.areaName = areaName;
	}

	public String getAreaName(){
		return areaName;
	}

	public void setPrice(double price){
		this.price = price;
	}

	public double getPrice(){
		return price;
	}

	public void setCountryCode(String countryCode){
		this.countryCode = countryCode;
	}

	public String getCountryCode(){
		return countryCode;
	}

	public void setValidUntil(String validUntil){
		this.validUntil = validUntil;
	}

	public String getValidUntil(){
		return validUntil;
	}

	public void setId(int id){
		this.id = id;
	}

	public int getId(){
		return id;
	}

	public void setIsExpired(boolean isExpired){
		this.isExpired = isExpired;
	}

	public boolean isIsExpired(){
		return isExpired;
	}

	public void setActiveFrom(String activeFrom){
		this.activeFrom = activeFrom;
	}

	public String getActiveFrom(){
		return activeFrom;
	}

	@Override
 	public String toString(){
		// Each value is wrapped in single quotes, and a null string field prints as the word null.
		return 
			"AccountDidsItem{" + 
			"isCancelled = '" + isCancelled + '\'' + 
			",isCallerId = '" + isCallerId + '\'' + 
			",isActive = '" + isActive + '\'' + 
			",billingInterval = '" + billingInterval + '\'' + 
			",areaCode = '" + areaCode + '\'' + 
			",phoneNumber = '" + phoneNumber + '\'' + 
			",areaName = '" + areaName + '\'' + 
			",price = '" + price + '\'' + 
			",countryCode = '" + countryCode + '\'' + 
			",validUntil = '" + validUntil + '\'' + 
			",id = '" + id + '\'' + 
			",isExpired = '" + isExpired + '\'' + 
			",activeFrom = '" + activeFrom + '\'' + 
			"}";
		}
}
