/*
 * Gson holder for a single validationToken string read from the JSON key of that name. toString
 * includes the token in full.
 */
package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

public class ChallengeResponse{

	@SerializedName("validationToken")
	private String validationToken;

	public void setValidationToken(String validationToken){
		this.validationToken = validationToken;
	}

	public String getValidationToken(){
		return validationToken;
	}

	@Override
 	public String toString(){
		return 
			"ChallengeResponse{" + 
			"validationToken = '" + validationToken + '\'' + 
			"}";
		}
}
