/*
 * One country entry that Gson deserializes. Every field, including the id and the starting price,
 * is a string, so callers read them as text.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

public class BestDidCountriesItem {

	/**
	 * The id comes as a string, unlike the int id in ProductsItem, so compare it with equals, not
	 * ==.
	 */
	@SerializedName("countryId")
	private String countryId;

	@SerializedName("countryCode")
	private String countryCode;

	@SerializedName("countryName")
	private String countryName;

	/**
	 * Kept as the server's text, not a number, so comparing or sorting by price needs parsing
	 * first.
	 */
	@SerializedName("priceStartsAt")
	private String priceStartsAt;

	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}

	public String getCountryId() {
		return countryId;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setPriceStartsAt(String priceStartsAt) {
		this.priceStartsAt = priceStartsAt;
	}

	public String getPriceStartsAt() {
		return priceStartsAt;
	}
}
