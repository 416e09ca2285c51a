/*
 * Gson maps the rechargeAmount, threshold and enabled keys onto three primitive fields that
 * callers read through the getters. Because all three are primitives, a key missing from the JSON
 * leaves 0 or false, not null, so an absent setting reads as disabled with zero amounts.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

public class GetFinanceAutoRechargeResponse{

	@SerializedName("rechargeAmount")
	private int rechargeAmount;

	@SerializedName("threshold")
	private int threshold;

	@SerializedName("enabled")
	private boolean enabled;

	public void setRechargeAmount(int rechargeAmount){
		this.rechargeAmount = rechargeAmount;
	}

	public int getRechargeAmount(){
		return rechargeAmount;
	}

	public void setThreshold(int threshold){
		this.threshold = threshold;
	}

	public int getThreshold(){
		return threshold;
	}

	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

	public boolean isEnabled(){
		return enabled;
	}

	@Override
 	public String toString(){
		return 
			"GetFinanceAutoRechargeResponse{" + 
			"rechargeAmount = '" + rechargeAmount + '\'' + 
			",threshold = '" + threshold + '\'' + 
			",enabled = '" + enabled + '\'' + 
			"}";
		}
}
