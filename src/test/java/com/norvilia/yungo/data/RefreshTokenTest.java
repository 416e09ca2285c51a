/*
 * Starts a JDK HttpServer on a free localhost port with three handlers, points the app's API base
 * URL at it, and calls the app's API directly. Every request is logged into seen, so each test
 * asserts both the outcome and the exact order of calls. The balance handler accepts only the
 * refreshed token, which forces exactly one refresh. The challenge handler always refuses with
 * 401.
 */
package com.norvilia.yungo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvilia.yungo.ApiRule;
import com.norvilia.yungo.data.local_sp.UserPreference;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_requests.ChallengeRequest;
import com.norvilia.yungo.utils.EAuth;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** An authorized call carries the stored token; a 401 buys a new one with the refresh token and retries. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTokenTest {

    /**
     * One entry per request in arrival order, such as "balance Bearer old", compared as a whole
     * through List.toString.
     */
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void expiredTokenIsRefreshedAndCallRetried() throws Exception {
        startServer();
        UserPreference.setToken("old", "r1");

        // blockingFirst waits for the first emission, so the refresh and the retry have both
        // finished before the balance is read.
        double balance = YungoApi.Provider.getApi().getCustomerBalance(EAuth.AUTHORIZE.get()).blockingFirst().getBalance();

        assertEquals(7.5, balance, 0);
        // Trace: balance with "old" gets 401, refresh sends the stored r1 and gets token "new" and
        // refresh token "r2", then the retried balance with "new" gets 200 and 7.5.
        assertEquals("[balance Bearer old, refresh {\"refreshToken\":\"r1\"}, balance Bearer new]", seen.toString());
        assertEquals("new", UserPreference.getToken());
        assertEquals("r2", UserPreference.getRefreshToken());
    }

    /** Sign-up tells a refused challenge by "401" in the error: it must get there, not be refreshed. */
    @Test
    public void challengeRefusalReachesCallerWithStatus() throws Exception {
        startServer();
        UserPreference.setToken("old", "r1");

        // materialize wraps the error in a notification, so blockingFirst returns it instead of
        // throwing, and getError reads it.
        Throwable error = YungoApi.Provider.getApi()
                .challengeUser("1.0", new ChallengeRequest(new ChallengeRequest.ChallengeModel()))
                .materialize().blockingFirst().getError();

        assertTrue(error.getMessage(), error.getMessage().contains("401"));
        // Only one request was made, so the challenge's 401 caused neither a refresh nor a retry.
        assertEquals("[challenge]", seen.toString());
    }

    private void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // base URL is built; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/auth/challenge/start", ex -> {
            seen.add("challenge");
            reply(ex, 401, "{}");
        });
        server.createContext("/api/customer/balance", ex -> {
            seen.add("balance " + ex.getRequestHeaders().getFirst("Authorization"));
            boolean fresh = "Bearer new".equals(ex.getRequestHeaders().getFirst("Authorization"));
            reply(ex, fresh ? 200 : 401, fresh ? "{\"balance\":7.5}" : "{}");
        });
        server.createContext("/api/auth/token/refresh", ex -> {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // request body as one token.
            seen.add("refresh " + new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            reply(ex, 200, "{\"token\":\"new\",\"refreshToken\":\"r2\"}");
        });
        server.start();
        ApiRule.pointAppAt("http://localhost:" + server.getAddress().getPort() + "/");
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        // The length given is the byte count of the UTF-8 body, so the declared length matches
        // what is written; closing the stream ends the exchange.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
