package com.norvilia.yungo.model.remote_responses;

/**
 * A new access token and refresh token, in the fields of ChallengeValidateResponse.
 */
public class RefreshTokenResponse extends ChallengeValidateResponse {
}
