package com.norvilia.yungo;

import android.preference.PreferenceManager;

import com.norvilia.yungo.data.local_sp.UserPreference;
import com.norvilia.yungo.data.remote.RetrofitClient;
import com.norvilia.yungo.service.PortSipService;
import com.norvilia.yungo.stub.YungoApiServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The API stand-in for a Robolectric test: started on a free localhost port, the app pointed at it,
 * API calls run on the test's thread (their results still come through the main looper).
 */
public class ApiRule extends ExternalResource {

    public YungoApiServer server;

    @Override
    protected void before() {
        server = YungoApiServer.start();
        pointAppAt(server.baseUrl());
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @Override
    protected void after() {
        RxJavaPlugins.reset();
        server.stop();
    }

    /** Points the app's API calls at this base URL (the setting RetrofitClient reads). */
    public static void pointAppAt(String baseUrl) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RetrofitClient.BASE_URL_KEY, baseUrl).commit();
    }

    /** Stores the tokens of a customer of the stand-in, as a finished sign-up does. */
    public void signIn(String phone) {
        String[] tokens = server.issueTokens(phone);
        UserPreference.setToken(tokens[0], tokens[1]);
    }

    /** Stores the customer's SIP user where the SIP service keeps it once registered. */
    public void storeSipUser(String phone) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PortSipService.USER_NAME, server.customerState(phone).get("sipUsername").getAsString()).commit();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
