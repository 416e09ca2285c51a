/*
 * Gson wrapper for a list of CitiesItem, or null if the key is absent. The items are Parcelable,
 * so they can be put in a Bundle.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DidCitiesResponse {

	@SerializedName("cities")
	private List<CitiesItem> cities;

	public void setCities(List<CitiesItem> cities) {
		this.cities = cities;
	}

	public List<CitiesItem> getCities() {
		return cities;
	}
}
