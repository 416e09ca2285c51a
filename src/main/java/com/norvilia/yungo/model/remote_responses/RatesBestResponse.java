/*
 * Gson fills bestRates from the array under the same key. A body without it leaves the field null,
 * and callers get the stored list reference back.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RatesBestResponse{

	@SerializedName("bestRates")
	private List<BestRatesItem> bestRates;

	public void setBestRates(List<BestRatesItem> bestRates){
		this.bestRates = bestRates;
	}

	public List<BestRatesItem> getBestRates(){
		return bestRates;
	}

	@Override
 	public String toString(){
		return 
			"RatesBestResponse{" + 
			"bestRates = '" + bestRates + '\'' + 
			"}";
		}
}
