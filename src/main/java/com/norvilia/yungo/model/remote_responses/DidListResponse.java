/*
 * Gson wrapper for the availableDids list of AvailableDidsItem offers. The getter returns the
 * stored list unchanged, or null when the JSON lacks the key.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DidListResponse{

	@SerializedName("availableDids")
	private List<AvailableDidsItem> availableDids;

	public void setAvailableDids(List<AvailableDidsItem> availableDids){
		this.availableDids = availableDids;
	}

	public List<AvailableDidsItem> getAvailableDids(){
		return availableDids;
	}

	@Override
 	public String toString(){
		return 
			"DidListResponse{" + 
			"availableDids = '" + availableDids + '\'' + 
			"}";
		}
}
