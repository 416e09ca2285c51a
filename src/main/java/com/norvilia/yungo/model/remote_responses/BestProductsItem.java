package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A plan: airTime in seconds, price in dollars, savings as the server words it.
 */
public class BestProductsItem {

	@SerializedName("id")
	private int id;

	@SerializedName("name")
	private String name;

	@SerializedName("airTime")
	private int airTime;

	@SerializedName("price")
	private double price;

	@SerializedName("savings")
	private String savings;

	@SerializedName("countries")
	private List<String> countries;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAirTime(int airTime) {
		this.airTime = airTime;
	}

	public int getAirTime() {
		return airTime;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getPrice() {
		return price;
	}

	public void setSavings(String savings) {
		this.savings = savings;
	}

	public String getSavings() {
		return savings;
	}

	public void setCountries(List<String> countries) {
		this.countries = countries;
	}

	public List<String> getCountries() {
		return countries;
	}
}
