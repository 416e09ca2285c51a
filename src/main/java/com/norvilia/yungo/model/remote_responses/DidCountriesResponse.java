/*
 * Gson wrapper holding the didCountries list of DidCountriesItem entries. The getter hands back
 * the stored list itself, which is null when the key is absent.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DidCountriesResponse{

	@SerializedName("didCountries")
	private List<DidCountriesItem> didCountries;

	public void setDidCountries(List<DidCountriesItem> didCountries){
		this.didCountries = didCountries;
	}

	public List<DidCountriesItem> getDidCountries(){
		return didCountries;
	}

	@Override
 	public String toString(){
		return 
			"DidCountriesResponse{" + 
			"didCountries = '" + didCountries + '\'' + 
			"}";
		}
}
