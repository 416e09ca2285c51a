package com.norvilia.yungo.data;

import android.text.TextUtils;

import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.local_sp.UserPreference;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_requests.RefreshTokenRequest;
import com.norvilia.yungo.model.remote_responses.RefreshTokenResponse;
import com.norvilia.yungo.utils.EAuth;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * OkHttp calls this on a 401: it buys a new access token with the stored refresh token
 * (api/auth/token/refresh), stores both new tokens and sends the request again with the new one.
 * It gives up (the 401 reaches the caller) on the sign-in endpoints (api/auth/...), on calls sent
 * without a token, without a refresh token, when the refresh fails, and when the retried request is
 * refused again.
 */
public class RefreshTokenInterceptor implements Authenticator {

    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer ";

    @Override
    public Request authenticate(Route route, Response response) {
        Request request = response.request();
        if (request.url().encodedPath().contains("/api/auth/") || request.header(AUTHORIZATION) == null
                || response.priorResponse() != null) {
            return null;
        }
        synchronized (RefreshTokenInterceptor.class) {
            // Another call may have refreshed while this one waited: then retry with its token.
            String token = UserPreference.getToken();
            if (!TextUtils.isEmpty(token) && !(BEARER + token).equals(request.header(AUTHORIZATION))) {
                return withToken(request, token);
            }
            String refreshToken = UserPreference.getRefreshToken();
            if (TextUtils.isEmpty(refreshToken)) {
                return null;
            }
            RefreshTokenRequest refreshRequest = new RefreshTokenRequest();
            refreshRequest.setRefreshToken(refreshToken);
            RefreshTokenResponse tokens;
            try {
                tokens = YungoApi.Provider.getApi()
                        .refreshToken(SharedPreferencesHelper.getApiVersion(), EAuth.AUTHORIZE.get(), refreshRequest)
                        .blockingFirst();
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            }
            UserPreference.setToken(tokens.getToken(), tokens.getRefreshToken());
            return withToken(request, tokens.getToken());
        }
    }

    private static Request withToken(Request request, String token) {
        return request.newBuilder().header(AUTHORIZATION, BEARER + token).build();
    }
}
