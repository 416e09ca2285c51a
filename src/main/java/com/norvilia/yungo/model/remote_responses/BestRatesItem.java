/*
 * Gson data holder for one rate entry read from the JSON keys in the annotations. It carries a
 * number prefix, country code, description, price, surcharge, connection charge and two interval
 * values, and toString prints all nine fields.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

public class BestRatesItem{

	/**
	 * Money amounts arrive as doubles. A missing key leaves 0.0, which cannot be told apart from a
	 * real zero charge.
	 */
	@SerializedName("surcharge")
	private double surcharge;

	@SerializedName("numberPrefix")
	private String numberPrefix;

	@SerializedName("connectionCharge")
	private double connectionCharge;

	@SerializedName("countryCode")
	private String countryCode;

	@SerializedName("price")
	private double price;

	/**
	 * minimumInterval and interval are ints and default to 0 when absent. Nothing here checks that
	 * minimumInterval is at most interval or that either value is positive.
	 */
	@SerializedName("minimumInterval")
	private int minimumInterval;

	@SerializedName("description")
	private String description;

	@SerializedName("interval")
	private int interval;

	/**
	 * id is an int here, while AvailableDidsItem and DidCountriesItem keep their id as a string.
	 */
	@SerializedName("id")
	private int id;

	public void setSurcharge(double surcharge){
		this.surcharge = surcharge;
	}

	public double getSurcharge(){
		return surcharge;
	}

	public void setNumberPrefix(String numberPrefix){
		this.numberPrefix = numberPrefix;
	}

	public String getNumberPrefix(){
		return numberPrefix;
	}

	public void setConnectionCharge(double connectionCharge){
		this.connectionCharge = connectionCharge;
	}

	public double getConnectionCharge(){
		return connectionCharge;
	}

	public void setCountryCode(String countryCode){
		this.countryCode = countryCode;
	}

	public String getCountryCode(){
		return countryCode;
	}

	public void setPrice(double price){
		this.price = price;
	}

	public double getPrice(){
		return price;
	}

	public void setMinimumInterval(int minimumInterval){
		this.minimumInterval = minimumInterval;
	}

	public int getMinimumInterval(){
		return minimumInterval;
	}

	public void setDescription(String description){
		this.description = description;
	}

	public String getDescription(){
		return description;
	}

	public void setInterval(int interval){
		this.interval = interval;
	}

	public int getInterval(){
		return interval;
	}

	public void setId(int id){
		this.id = id;
	}

	public int getId(){
		return id;
	}

	@Override
 	public String toString(){
		return 
			"BestRatesItem{" + 
			"surcharge = '" + surcharge + '\'' + 
			",numberPrefix = '" + numberPrefix + '\'' + 
			",connectionCharge = '" + connectionCharge + '\'' + 
			",countryCode = '" + countryCode + '\'' + 
			",price = '" + price + '\'' + 
			",minimumInterval = '" + minimumInterval + '\'' + 
			",description = '" + description + '\'' + 
			",interval = '" + interval + '\'' + 
			",id = '" + id + '\'' + 
			"}";
		}
}
