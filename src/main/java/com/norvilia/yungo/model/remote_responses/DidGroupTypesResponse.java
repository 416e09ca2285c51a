/*
 * Gson wrapper for the didGroupTypes list of DidGroupTypesItem entries. The list is kept by
 * reference, is null if the key is missing, and is printed through List.toString.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DidGroupTypesResponse{

	@SerializedName("didGroupTypes")
	private List<DidGroupTypesItem> didGroupTypes;

	public void setDidGroupTypes(List<DidGroupTypesItem> didGroupTypes){
		this.didGroupTypes = didGroupTypes;
	}

	public List<DidGroupTypesItem> getDidGroupTypes(){
		return didGroupTypes;
	}

	@Override
 	public String toString(){
		return 
			"DidGroupTypesResponse{" + 
			"didGroupTypes = '" + didGroupTypes + '\'' + 
			"}";
		}
}
