package com.norvilia.yungo.data.local_sp.model;

/**
 * The tokens given at sign-in: the access token sent as "Authorization: Bearer ..." and the
 * refresh token that buys a new one when the server answers 401.
 */
public class Token {
    String token;
    String refreshToken;

    public Token() {
    }

    public Token(String token, String refreshToken) {
        this.token = token;
        this.refreshToken = refreshToken;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
