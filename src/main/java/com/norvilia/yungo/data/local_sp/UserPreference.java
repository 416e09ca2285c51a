package com.norvilia.yungo.data.local_sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.norvilia.yungo.YungoApp;
import com.norvilia.yungo.data.local_sp.model.Token;
import com.norvilia.yungo.data.local_sp.model.User;

/**
 * The signed-in user (phone, device, country, validation token and tokens), kept as one Gson JSON
 * in the app's "user" preferences.
 */
public class UserPreference {

    private static final String PREFS = "user";
    private static final String USER = "user";

    private static SharedPreferences prefs() {
        return YungoApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored user, or a new empty one when none is stored yet. Changes to it are kept only
     * through setUser.
     */
    public static User getUser() {
        User user = new Gson().fromJson(prefs().getString(USER, null), User.class);
        return user != null ? user : new User();
    }

    public static void setUser(User user) {
        prefs().edit().putString(USER, new Gson().toJson(user)).apply();
    }

    public static String getPhone() {
        return getUser().getPhone();
    }

    /** Keeps the token of the sign-up challenge, which the code confirmation sends back. */
    public static void setValidationToken(String validationToken) {
        User user = getUser();
        user.setValidationToken(validationToken);
        setUser(user);
    }

    /** The access token, or null before sign-in. */
    public static String getToken() {
        Token token = getUser().getToken();
        return token != null ? token.getToken() : null;
    }

    public static String getRefreshToken() {
        Token token = getUser().getToken();
        return token != null ? token.getRefreshToken() : null;
    }

    public static void setToken(String token, String refreshToken) {
        User user = getUser();
        user.setToken(new Token(token, refreshToken));
        setUser(user);
    }
}
