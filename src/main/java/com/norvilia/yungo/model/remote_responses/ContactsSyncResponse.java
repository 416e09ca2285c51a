/*
 * Gson holder for a buddies list of strings. The getter returns the stored list itself, which
 * stays null when the key is missing.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactsSyncResponse {

	@SerializedName("buddies")
	private List<String> buddies;

	public void setBuddies(List<String> buddies){
		this.buddies = buddies;
	}

	public List<String> getBuddies(){
		return buddies;
	}

	@Override
 	public String toString(){
		return 
			"ContactsSyncResponse{" + 
			"buddies = '" + buddies + '\'' + 
			"}";
		}
}
