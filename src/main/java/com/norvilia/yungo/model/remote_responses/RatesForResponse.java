package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

/**
 * Per-minute price of a destination. id -1 means a Yungo number, which is free to call.
 */
public class RatesForResponse {

	@SerializedName("id")
	private int id;

	@SerializedName("price")
	private double price;

	@SerializedName("description")
	private String description;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getPrice() {
		return price;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
