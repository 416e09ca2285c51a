package com.norvilia.yungo.model.remote_responses;

import com.google.gson.annotations.SerializedName;

/**
 * The access token and the refresh token given for a confirmed code.
 */
public class ChallengeValidateResponse {

	@SerializedName("token")
	private String token;

	@SerializedName("refreshToken")
	private String refreshToken;

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
