/*
 * Gson wrapper whose only content is the bestDidCountries list of BestDidCountriesItem entries.
 * The list is stored and returned as is, is null when the key is missing, and toString prints it
 * through List.toString.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DidBestCountriesResponse{

	@SerializedName("bestDidCountries")
	private List<BestDidCountriesItem> bestDidCountries;

	public void setBestDidCountries(List<BestDidCountriesItem> bestDidCountries){
		this.bestDidCountries = bestDidCountries;
	}

	public List<BestDidCountriesItem> getBestDidCountries(){
		return bestDidCountries;
	}

	@Override
 	public String toString(){
		return 
			"DidBestCountriesResponse{" + 
			"bestDidCountries = '" + bestDidCountries + '\'' + 
			"}";
		}
}
