/*
 * Gson model with two string fields, each mapped to the JSON key named in its @SerializedName.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

/**
 * A destination a plan covers: operator description and number prefix.
 */
public class ProductIdRatesItem {

	@SerializedName("description")
	private String description;

	/**
	 * Kept as a string, so any leading zeros that an int would drop are preserved. Matching a
	 * number against it is a text comparison.
	 */
	@SerializedName("numberPrefix")
	private String numberPrefix;

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setNumberPrefix(String numberPrefix) {
		this.numberPrefix = numberPrefix;
	}

	public String getNumberPrefix() {
		return numberPrefix;
	}
}
