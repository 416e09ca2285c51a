/*
 * Gson target for a body whose "rates" array fills the list; without that key getRates returns
 * null.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RatesListResponse {

	@SerializedName("rates")
	private List<RatesItem> rates;

	public void setRates(List<RatesItem> rates) {
		this.rates = rates;
	}

	public List<RatesItem> getRates() {
		return rates;
	}
}
