/*
 * Gson wrapper holding the didRegions list of DidRegionsItem entries. The list is returned by
 * reference and is null when the key is missing.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DidRegionsResponse{

	@SerializedName("didRegions")
	private List<DidRegionsItem> didRegions;

	public void setDidRegions(List<DidRegionsItem> didRegions){
		this.didRegions = didRegions;
	}

	public List<DidRegionsItem> getDidRegions(){
		return didRegions;
	}

	@Override
 	public String toString(){
		return 
			"DidRegionsResponse{" + 
			"didRegions = '" + didRegions + '\'' + 
			"}";
		}
}
