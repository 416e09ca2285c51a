package com.norvilia.yungo.data.local_sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvilia.yungo.YungoApp;

/**
 * The signed-in user's stored data (tokens), in the app's "user" preferences.
 */
public class UserPreference {

    private static final String PREFS = "user";
    private static final String TOKEN = "token";
    private static final String REFRESH_TOKEN = "refreshToken";

    private static SharedPreferences prefs() {
        return YungoApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getToken() {
        return prefs().getString(TOKEN, null);
    }

    public static String getRefreshToken() {
        return prefs().getString(REFRESH_TOKEN, null);
    }

    public static void setToken(String token, String refreshToken) {
        prefs().edit().putString(TOKEN, token).putString(REFRESH_TOKEN, refreshToken).apply();
    }
}
