package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson fills the list as an ArrayList, which callers cast to.
 */
public class CountrySearchResponse {

	@SerializedName("countries")
	private List<CountriesItem> countries;

	public void setCountries(List<CountriesItem> countries) {
		this.countries = countries;
	}

	public List<CountriesItem> getCountries() {
		return countries;
	}
}
