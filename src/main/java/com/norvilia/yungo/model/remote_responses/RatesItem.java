/*
 * Gson fills these nine fields from one JSON object by their @SerializedName keys. The class only
 * stores them, with a getter and setter per field and a toString for logging. The int fields read
 * 0 and the strings null when their keys are absent, so a 0 id may mean the key was not sent.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

public class RatesItem{

	@SerializedName("numberPrefix")
	private String numberPrefix;

	/**
	 * surcharge and connectionCharge are ints while price is a double, so a fractional value under
	 * either of these two keys fails the parse instead of being rounded.
	 */
	@SerializedName("surcharge")
	private int surcharge;

	@SerializedName("connectionCharge")
	private int connectionCharge;

	@SerializedName("countryCode")
	private String countryCode;

	@SerializedName("price")
	private double price;

	/**
	 * minimumInterval and interval are kept as separate raw ints; nothing here checks that one is
	 * at least the other.
	 */
	@SerializedName("minimumInterval")
	private int minimumInterval;

	@SerializedName("description")
	private String description;

	@SerializedName("id")
	private int id;

	@SerializedName("interval")
	private int interval;

	public void setSurcharge(int surcharge){
		this.surcharge = surcharge;
	}

	public int getSurcharge(){
		return surcharge;
	}

	public void setNumberPrefix(String numberPrefix){
		this.numberPrefix = numberPrefix;
	}

	public String getNumberPrefix(){
		return numberPrefix;
	}

	public void setConnectionCharge(int connectionCharge){
		this.connectionCharge = connectionCharge;
	}

	public int getConnectionCharge(){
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
		// surcharge prints before numberPrefix and id prints last, unlike the declaration order.
		// Each value is quoted, so id 7 shows as id = '7'.
		return 
			"RatesItem{" + 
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
