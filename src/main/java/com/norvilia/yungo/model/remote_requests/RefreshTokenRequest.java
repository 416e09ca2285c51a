package com.norvilia.yungo.model.remote_requests;

import com.google.gson.annotations.SerializedName;

/**
 * Sent to api/auth/token/refresh with the refresh token stored at sign-in.
 */
public class RefreshTokenRequest {

    @SerializedName("refreshToken")
    private String refreshToken;

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
