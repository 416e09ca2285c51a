/*
 * Stands in for the Yungo REST API server, the backend that data/remote/YungoApi talks to. A small
 * working replacement on the JDK's com.sun.net.httpserver with in-memory state, seeded from
 * yungo-api-seed.json. Sign-in is a plain stand-in: the challenge code is random, printed and
 * readable through challengeCode(). Card, Play and PayPal top-ups are billing and always answer
 * unpaid.
 */
package com.norvilia.yungo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class YungoApiServer {

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    /** Owned-product status names by the numbers the app sends as "statuses". */
    private static final List<String> STATUSES = List.of("", "Active", "Expired", "Depleted", "Cancelled");
    private static final int MAX_DEVICES = 3;
    private static final int INTERNAL_MAX_DURATION = 7200;
    private static final Duration ACCESS_TOKEN_LIFETIME = Duration.ofHours(1);
    private static final Pattern ID_PATH = Pattern.compile(
            "/api/(products|products/owned|did)/(\\d+)/(rates|cancel-renew|cancel|toggle-callerid)");
    private static final Pattern IMAGE_PATH = Pattern.compile("/api/country/image/([A-Za-z]{2})\\.png");
    private static final Pattern PAYPAL_PATH = Pattern.compile("/paypal/checkout/(\\w+)");

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final JsonObject seed;
    private final Map<String, JsonObject> cities = new HashMap<>();
    private final Map<String, JsonObject> availableDids = new LinkedHashMap<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<Integer, Reservation> reservations = new HashMap<>();
    private final Set<String> payPalPayments = new HashSet<>();
    private final List<JsonObject> supportRequests = new ArrayList<>();
    private int nextId = 1000;

    private static final class Customer {
        final int id;
        final String phone;
        String sipUser;
        String sipPassword;
        double balance;
        boolean suspended;
        final JsonObject profile = new JsonObject();
        final JsonObject autoRecharge = new JsonObject();
        final Set<String> devices = new HashSet<>();
        List<String> phoneBook = new ArrayList<>();
        final List<JsonObject> history = new ArrayList<>();
        final List<JsonObject> ownedProducts = new ArrayList<>();
        final List<JsonObject> ownedDids = new ArrayList<>();
        JsonObject deviceToken;

        Customer(int id, String phone) {
            this.id = id;
            this.phone = phone;
        }
    }

    private record Challenge(String phone, String code, String deviceId, Instant expires) { }

    private record Token(String phone, Instant expires) { }

    private record Reservation(int id, String phone, JsonObject did, JsonObject tier, Instant expires) { }

    private record Reply(int status, String type, byte[] body) { }

    private static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private YungoApiServer() throws IOException {
        try (InputStream in = YungoApiServer.class.getResourceAsStream("/yungo-api-seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
        }
        for (JsonObject p : objects(seed.getAsJsonArray("products")).toList()) {
            // Savings against the dearest pay-as-you-go rate of the plan's first country, in percent.
            double perMinute = num(p, "price") / (num(p, "airTime") / 60);
            String iso = p.getAsJsonArray("countries").get(0).getAsString();
            double rate = objects(seed.getAsJsonArray("rates")).filter(r -> iso.equals(str(r, "countryCode")))
                    .mapToDouble(r -> num(r, "price")).max().orElse(perMinute);
            p.addProperty("savings", Math.max(0, Math.round(100 * (1 - perMinute / rate))));
        }
        for (JsonObject country : objects(seed.getAsJsonArray("didCountries")).toList()) {
            for (JsonObject region : objects(country.getAsJsonArray("regions")).toList()) {
                for (JsonObject city : objects(region.getAsJsonArray("cities")).toList()) {
                    city.addProperty("countryId", str(country, "id"));
                    city.addProperty("regionId", str(region, "id"));
                    cities.put(str(city, "id"), city);
                }
            }
        }
        for (JsonObject did : objects(seed.getAsJsonArray("dids")).toList()) {
            JsonObject city = cities.get(str(did, "cityId"));
            did.addProperty("countryId", str(city, "countryId"));
            did.addProperty("regionId", str(city, "regionId"));
            availableDids.put(str(did, "id"), did);
        }
        for (JsonObject s : objects(seed.getAsJsonArray("customers")).toList()) {
            Customer c = newCustomer(digits(str(s, "phone")), num(s, "balance"));
            for (String key : List.of("firstName", "lastName", "email", "city", "country")) {
                c.profile.addProperty(key, str(s, key));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- what tests and the start run use ----

    /** Starts the server on a free localhost port with the seed data loaded. */
    public static YungoApiServer start() {
        try {
            return new YungoApiServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The base URL for RetrofitClient, ending in "/". */
    public String baseUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The code of the pending sign-in challenge for this phone, or null when none is pending. */
    public synchronized String challengeCode(String phone) {
        String p = digits(phone);
        return challenges.values().stream().filter(ch -> ch.phone.equals(p) && ch.expires.isAfter(Instant.now()))
                .map(Challenge::code).findFirst().orElse(null);
    }

    /** Adds a customer (a Yungo user) with this phone and balance; an existing one gets the balance. */
    public synchronized void addCustomer(String phone, double balance) {
        Customer c = customers.get(digits(phone));
        if (c == null) {
            newCustomer(digits(phone), balance);
        } else {
            c.balance = cents(balance);
        }
    }

    public synchronized double balance(String phone) {
        return customer(digits(phone)).balance;
    }

    /** Signs the customer in without a challenge: returns {access token, refresh token}. */
    public synchronized String[] issueTokens(String phone) {
        JsonObject t = tokens(customer(digits(phone)));
        return new String[]{str(t, "token"), str(t, "refreshToken")};
    }

    /** A suspended customer gets 401 on sign-in and 423 on every authorized call. */
    public synchronized void setSuspended(String phone, boolean suspended) {
        customer(digits(phone)).suspended = suspended;
    }

    /** Adds a call record, e.g. an "Inbound" "Missed" call, as the SIP side would. */
    public synchronized void addCallRecord(String phone, String number, String direction, String result, int minutes) {
        String n = digits(number);
        customer(digits(phone)).history.add(0, callRecord(n, direction, result, customers.containsKey(n), minutes));
    }

    /** A snapshot of the customer's state: profile, balance, SIP user, phone book, history, plans, numbers... */
    public synchronized JsonObject customerState(String phone) {
        Customer c = customer(digits(phone));
        JsonObject o = c.profile.deepCopy();
        o.addProperty("phone", c.phone);
        o.addProperty("balance", c.balance);
        o.addProperty("sipUsername", c.sipUser);
        o.addProperty("suspended", c.suspended);
        o.add("devices", array(c.devices.stream()));
        o.add("phoneBook", array(c.phoneBook.stream()));
        o.add("callHistory", array(c.history.stream()));
        o.add("ownedProducts", array(c.ownedProducts.stream()));
        o.add("ownedDids", array(c.ownedDids.stream()));
        o.add("autoRecharge", c.autoRecharge.deepCopy());
        o.add("deviceToken", c.deviceToken == null ? null : c.deviceToken.deepCopy());
        return o;
    }

    /** The help-desk requests received so far, each with the sender's phone. */
    public synchronized List<JsonObject> supportRequests() {
        return supportRequests.stream().map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex);
            }
        } catch (ApiError e) {
            reply = error(e.status, e.getMessage());
        } catch (JsonParseException | IllegalStateException | ClassCastException | NumberFormatException e) {
            reply = error(400, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
        byte[] raw = ex.getRequestBody().readAllBytes();
        JsonObject body = raw.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(raw, UTF_8)).getAsJsonObject();
        Instant now = Instant.now();
        for (Reservation r : List.copyOf(reservations.values())) {
            if (r.expires.isBefore(now)) {
                reservations.remove(r.id);
                availableDids.put(str(r.did, "id"), r.did);
            }
        }

        Matcher m;
        if ((m = IMAGE_PATH.matcher(ex.getRequestURI().getPath())).matches() && call.startsWith("GET")) {
            return flag(m.group(1).toUpperCase());
        }
        if ((m = PAYPAL_PATH.matcher(ex.getRequestURI().getPath())).matches() && call.startsWith("GET")) {
            return payPalPage(m.group(1));
        }
        switch (call) {
            case "POST /api/auth/challenge/start":
                return challengeStart(ex, body.getAsJsonObject("challengeRequest"));
            case "POST /api/auth/challenge/callback":
                Challenge ch = challenge(str(body, "validationToken"));
                System.out.println("YungoApiServer: voice call-back to +" + ch.phone + " in '" + str(body, "lang")
                        + "' reads code " + ch.code);
                return ok();
            case "POST /api/auth/challenge/confirm":
                return challengeConfirm(ex, body.getAsJsonObject("confirmChallengeRequest"));
            case "POST /api/auth/token/refresh":
                requireVersion(ex);
                String phone = refreshTokens.remove(String.valueOf(str(body, "refreshToken")));
                if (phone == null) {
                    throw new ApiError(401, "Invalid refresh token");
                }
                return json(tokens(customers.get(phone)));
            case "GET /api/country/all":
                return json(obj("countries", seed.get("countries").deepCopy()));
            case "GET /api/rates/list":
                String iso = param(q, "countryCode");
                return json(obj("rates", page(objects(seed.getAsJsonArray("rates"))
                        .filter(r -> iso == null || iso.equalsIgnoreCase(str(r, "countryCode"))), q)));
            default:
                break;
        }

        Customer c = auth(ex);
        switch (call) {
            case "GET /api/customer/balance":
                return json(obj("balance", c.balance));
            case "GET /api/call/credentials":
                JsonObject cred = obj("username", c.sipUser);
                cred.addProperty("password", c.sipPassword);
                cred.add("sipServers", seed.get("sipServers").deepCopy());
                return json(cred);
            case "POST /api/call/prepare":
                return prepareCall(c, digits(str(body, "destination")));
            case "GET /api/country/search":
                String term = lower(param(q, "term"));
                return json(obj("countries", array(objects(seed.getAsJsonArray("countries")).filter(co -> term == null
                        || lower(str(co, "name")).contains(term) || lower(str(co, "originalName")).contains(term)
                        || lower(str(co, "nativeName")).contains(term) || term.equals(lower(str(co, "iso2Code")))
                        || (!digits(term).isEmpty() && digits(str(co, "prefix")).startsWith(digits(term)))))));
            case "GET /api/customer/buddies":
                return json(obj("buddies", buddies(c)));
            case "PATCH /api/customer/contacts/sync":
                c.phoneBook = new ArrayList<>();
                body.getAsJsonArray("phoneBook").forEach(e -> c.phoneBook.add(e.getAsString()));
                return json(obj("buddies", buddies(c)));
            case "GET /api/customer/call-history":
                Set<String> numbers = q.getOrDefault("number", List.of()).stream().map(YungoApiServer::digits)
                        .filter(n -> !n.isEmpty()).collect(Collectors.toSet());
                boolean onlyMissed = "true".equals(param(q, "onlyMissed"));
                return json(obj("records", page(c.history.stream()
                        .filter(r -> numbers.isEmpty() || numbers.contains(digits(str(r, "phoneNumber"))))
                        .filter(r -> !onlyMissed || "Missed".equals(str(r, "result"))), q)));
            case "GET /api/customer/profile":
                return json(c.profile);
            case "PATCH /api/customer/profile":
                for (String key : List.of("firstName", "lastName", "email", "city", "country")) {
                    if (str(body, key) != null) {
                        c.profile.addProperty(key, str(body, key));
                    }
                }
                return json(c.profile);
            case "POST /api/support/make-request":
                if (str(body, "message") == null || str(body, "email") == null) {
                    throw new ApiError(400, "Email and message are required");
                }
                body.addProperty("phone", "+" + c.phone);
                body.addProperty("receivedAt", DATE.format(now));
                supportRequests.add(body);
                return ok();
            case "POST /api/device/token":
                c.deviceToken = body;
                return ok();
            case "GET /api/rates/best":
                return json(obj("bestRates", array(objects(seed.getAsJsonArray("rates"))
                        .collect(Collectors.toMap(r -> str(r, "countryCode"), r -> r,
                                (a, b) -> num(a, "price") <= num(b, "price") ? a : b, LinkedHashMap::new))
                        .values().stream().sorted(Comparator.comparingDouble(r -> num(r, "price"))).limit(10))));
            case "GET /api/rates/for":
                String dest = digits(param(q, "destination"));
                if (customers.containsKey(dest)) {
                    JsonObject yungo = obj("id", -1);
                    yungo.addProperty("price", 0.0);
                    yungo.addProperty("description", "Yungo");
                    return json(yungo);
                }
                return json(rateFor(dest));
            case "GET /api/products/list":
                String pc = param(q, "countryCode");
                return json(obj("products", page(objects(seed.getAsJsonArray("products"))
                        .filter(p -> pc == null || p.getAsJsonArray("countries").contains(new JsonPrimitive(pc.toUpperCase()))), q)));
            case "GET /api/products/best":
                return json(obj("bestProducts", array(objects(seed.getAsJsonArray("products"))
                        .sorted(Comparator.comparingDouble(p -> -num(p, "savings"))).limit(5))));
            case "GET /api/products/owned":
                refreshPlans(c);
                Set<String> wanted = q.getOrDefault("statuses", List.of()).stream()
                        .map(s -> STATUSES.get(Integer.parseInt(s))).collect(Collectors.toSet());
                return json(obj("accountProducts", page(c.ownedProducts.stream()
                        .filter(p -> wanted.isEmpty() || wanted.contains(str(p, "status"))), q)));
            case "GET /api/did/countries":
                String dt = lower(param(q, "term"));
                return json(obj("didCountries", array(objects(seed.getAsJsonArray("didCountries"))
                        .filter(co -> dt == null || lower(str(co, "name")).contains(dt))
                        .map(co -> pick(co, "id", "name", "iso2Code", "prefix")))));
            case "GET /api/did/regions":
                String rc = param(q, "countryId");
                String rt = lower(param(q, "term"));
                return json(obj("didRegions", array(objects(seed.getAsJsonArray("didCountries"))
                        .filter(co -> rc == null || rc.equals(str(co, "id")))
                        .flatMap(co -> objects(co.getAsJsonArray("regions")))
                        .filter(r -> rt == null || lower(str(r, "name")).contains(rt)).map(r -> pick(r, "id", "name")))));
            case "GET /api/did/cities":
                return json(obj("cities", array(cities.values().stream().filter(matches(q, "countryId", "regionId"))
                        .filter(ci -> param(q, "term") == null || lower(str(ci, "name")).contains(lower(param(q, "term"))))
                        .sorted(Comparator.comparing(ci -> str(ci, "id"))).map(ci -> pick(ci, "id", "name")))));
            case "GET /api/did/list":
                String contains = digits(param(q, "numberContains"));
                return json(obj("availableDids", array(availableDids.values().stream()
                        .filter(matches(q, "countryId", "regionId", "cityId"))
                        .filter(d -> digits(str(d, "didNumber")).contains(contains)).map(d -> {
                            JsonObject o = pick(d, "id", "didNumber");
                            o.add("prices", didCountry(str(d, "countryId")).get("prices").deepCopy());
                            return o;
                        }))));
            case "GET /api/did/best-countries":
                return json(obj("bestDidCountries", array(objects(seed.getAsJsonArray("didCountries"))
                        .filter(co -> availableDids.values().stream().anyMatch(d -> str(co, "id").equals(str(d, "countryId"))))
                        .map(co -> {
                            JsonObject o = obj("countryId", str(co, "id"));
                            o.addProperty("countryCode", str(co, "iso2Code"));
                            o.addProperty("countryName", str(co, "name"));
                            o.addProperty("priceStartsAt", objects(co.getAsJsonArray("prices"))
                                    .mapToDouble(t -> cents(num(t, "price") / num(t, "billingPeriod"))).min().orElse(0));
                            return o;
                        }).sorted(Comparator.comparingDouble(o -> num(o, "priceStartsAt"))).limit(5))));
            case "GET /api/did/owned":
                c.ownedDids.forEach(d -> {
                    boolean expired = LocalDateTime.parse(str(d, "validUntil")).toInstant(ZoneOffset.UTC).isBefore(now);
                    d.addProperty("isExpired", expired);
                    d.addProperty("isActive", !expired);
                });
                return json(obj("accountDids", array(c.ownedDids.stream())));
            case "POST /api/did/reserve":
                JsonObject did = availableDids.get(str(body, "availableDidId"));
                if (did == null) {
                    throw new ApiError(404, "Number is not available");
                }
                JsonObject tier = objects(didCountry(str(did, "countryId")).getAsJsonArray("prices"))
                        .filter(t -> num(t, "priceTierId") == num(body, "priceTierId")).findFirst()
                        .orElseThrow(() -> new ApiError(400, "Unknown price tier"));
                Reservation res = new Reservation(nextId++, c.phone, availableDids.remove(str(did, "id")), tier,
                        now.plus(Duration.ofMinutes(15)));
                reservations.put(res.id, res);
                JsonObject reserved = obj("reservationId", res.id);
                reserved.addProperty("expiresAt", DATE.format(res.expires));
                return json(reserved);
            case "GET /api/finance/auto-recharge":
                return json(c.autoRecharge);
            case "POST /api/finance/auto-recharge":
                boolean enable = body.has("enable") && body.get("enable").getAsBoolean();
                c.autoRecharge.addProperty("enabled", enable);
                for (String key : List.of("rechargeAmount", "threshold")) {
                    if (num(body, key) > 0) {
                        c.autoRecharge.addProperty(key, (int) num(body, key));
                    }
                }
                JsonObject done = obj("status", 200);
                done.addProperty("title", "Auto-recharge " + (enable ? "enabled" : "disabled"));
                return json(done);
            case "POST /api/finance/checkout":
                return checkout(c, ints(body, "products"), ints(body, "didReservations"), ints(body, "topUpAmounts"),
                        str(body, "paymentMethodId"), body.has("autoRenew") && body.get("autoRenew").getAsBoolean());
            case "POST /api/finance/checkout-did":
                return checkout(c, List.of(), List.of((int) num(body, "reservationId")), List.of(),
                        str(body, "paymentMethodId"), true);
            case "POST /api/finance/stripe/customer-key":
                if (str(body, "apiVersion") == null) {
                    throw new ApiError(400, "apiVersion is required");
                }
                // The key id and secret are random hex made here, not keys issued by Stripe, so
                // Stripe's servers will not accept them; the expiry is one hour after creation, in
                // epoch seconds.
                JsonObject ephemeralKey = obj("id", "ephkey_" + token());
                ephemeralKey.addProperty("object", "ephemeral_key");
                ephemeralKey.addProperty("secret", "ek_test_" + token());
                ephemeralKey.addProperty("created", now.getEpochSecond());
                ephemeralKey.addProperty("expires", now.getEpochSecond() + 3600);
                ephemeralKey.addProperty("livemode", false);
                JsonObject owner = obj("type", "customer");
                owner.addProperty("id", "cus_" + c.id);
                ephemeralKey.add("associated_objects", array(Stream.of(owner)));
                return json(ephemeralKey);
            case "POST /api/finance/v2/top-up":
                int source = (int) num(body, "paymentSource");
                if (num(body, "amount") <= 0 || str(body, source == 0 ? "receipt" : "paymentSourceId") == null) {
                    throw new ApiError(400, source == 0 ? "Purchase receipt is missing" : "No card was chosen");
                }
                // billing: never paid
                throw new ApiError(402, source == 0 ? "Purchase could not be verified" : "Card payment declined");
            case "POST /api/finance/v2/top-up/confirm":
                if (str(body, "paymentIntentId") == null || num(body, "amount") <= 0) {
                    throw new ApiError(400, "paymentIntentId and amount are required");
                }
                throw new ApiError(402, "Payment was not confirmed");
            case "POST /api/finance/top-up/paypal/create":
                double amount = Double.parseDouble(String.valueOf(str(body, "amount")));
                if (amount <= 0) {
                    throw new ApiError(400, "Invalid amount");
                }
                String id = token();
                payPalPayments.add(id);
                return json(obj("paymentUrl", baseUrl() + "paypal/checkout/" + id));
            default:
                break;
        }

        if ((m = ID_PATH.matcher(ex.getRequestURI().getPath())).matches()) {
            int id = Integer.parseInt(m.group(2));
            switch (ex.getRequestMethod() + " " + m.group(1) + "/" + m.group(3)) {
                case "GET products/rates":
                    JsonObject p = find(objects(seed.getAsJsonArray("products")), "id", id, "Unknown product");
                    return json(obj("rates", array(objects(seed.getAsJsonArray("rates"))
                            .filter(r -> p.getAsJsonArray("countries").contains(r.get("countryCode"))))));
                case "POST products/owned/cancel-renew":
                    JsonObject plan = find(c.ownedProducts.stream(), "ownedProductId", id, "Unknown plan");
                    if ("Active".equals(str(plan, "status"))) {
                        plan.addProperty("status", "Cancelled");
                    }
                    return ok();
                case "POST did/cancel":
                    // Reservations and owned numbers share one id sequence, so the id tells them apart.
                    Reservation r = reservations.get(id);
                    if (r != null && r.phone.equals(c.phone)) {
                        reservations.remove(id);
                        availableDids.put(str(r.did, "id"), r.did);
                    } else {
                        find(c.ownedDids.stream(), "id", id, "Unknown number").addProperty("isCancelled", true);
                    }
                    return ok();
                case "POST did/toggle-callerid":
                    JsonObject number = find(c.ownedDids.stream(), "id", id, "Unknown number");
                    boolean on = !number.get("isCallerId").getAsBoolean();
                    c.ownedDids.forEach(d -> d.addProperty("isCallerId", false));
                    number.addProperty("isCallerId", on);
                    return ok();
                default:
                    break;
            }
        }
        throw new ApiError(404, "No such endpoint: " + call);
    }

    // ---- sign-in and tokens ----

    private Reply challengeStart(HttpExchange ex, JsonObject request) {
        requireVersion(ex);
        String phone = digits(str(request, "phoneNumber"));
        if (phone.length() < 6) {
            throw new ApiError(400, "Invalid phone number");
        }
        Customer c = customers.get(phone);
        if (c != null && c.suspended) {
            throw new ApiError(401, "Account suspended, contact support");
        }
        challenges.values().removeIf(ch -> ch.phone.equals(phone));
        String token = token();
        String code = String.format("%04d", random.nextInt(10000));
        challenges.put(token, new Challenge(phone, code, String.valueOf(str(request, "deviceId")),
                Instant.now().plus(Duration.ofMinutes(10))));
        System.out.println("YungoApiServer: sign-in code for +" + phone + ": " + code);
        return json(obj("validationToken", token));
    }

    private Reply challengeConfirm(HttpExchange ex, JsonObject request) {
        requireVersion(ex);
        Challenge ch = challenge(str(request, "validationToken"));
        if (!ch.code.equals(str(request, "challengeResponse"))) {
            throw new ApiError(400, "Wrong verification code");
        }
        Customer c = customers.containsKey(ch.phone) ? customers.get(ch.phone)
                : newCustomer(ch.phone, num(seed, "signupBalance"));
        if (!c.devices.contains(ch.deviceId) && c.devices.size() >= MAX_DEVICES) {
            throw new ApiError(403, "Too many devices on this account");
        }
        c.devices.add(ch.deviceId);
        challenges.values().remove(ch);
        return json(tokens(c));
    }

    private Challenge challenge(String validationToken) {
        Challenge ch = validationToken == null ? null : challenges.get(validationToken);
        if (ch == null || ch.expires.isBefore(Instant.now())) {
            throw new ApiError(400, "Unknown or expired validation token");
        }
        return ch;
    }

    private static void requireVersion(HttpExchange ex) {
        if (ex.getRequestHeaders().getFirst("Yungo-App-Version") == null) {
            throw new ApiError(400, "Yungo-App-Version header is required");
        }
    }

    private JsonObject tokens(Customer c) {
        String access = token();
        String refresh = token();
        accessTokens.put(access, new Token(c.phone, Instant.now().plus(ACCESS_TOKEN_LIFETIME)));
        refreshTokens.put(refresh, c.phone);
        JsonObject o = obj("token", access);
        o.addProperty("refreshToken", refresh);
        return o;
    }

    private Customer auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Token t = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
        if (t == null || !t.expires.isAfter(Instant.now())) {
            throw new ApiError(401, "Unauthorized");
        }
        Customer c = customers.get(t.phone);
        if (c.suspended) {
            throw new ApiError(423, "Account suspended");
        }
        return c;
    }

    // ---- customers, calls, money ----

    private Customer newCustomer(String phone, double balance) {
        Customer c = new Customer(nextId++, phone);
        c.balance = cents(balance);
        c.sipUser = c.id + "$" + phone;
        c.sipPassword = token().substring(0, 12);
        JsonObject rate = rateOrNull(phone);
        for (String key : List.of("firstName", "lastName", "email", "city")) {
            c.profile.addProperty(key, "");
        }
        c.profile.addProperty("country", rate == null ? "" : str(rate, "countryCode"));
        c.autoRecharge.addProperty("rechargeAmount", 10);
        c.autoRecharge.addProperty("threshold", 2);
        c.autoRecharge.addProperty("enabled", false);
        customers.put(phone, c);
        return c;
    }

    private Customer customer(String phone) {
        Customer c = customers.get(phone);
        if (c == null) {
            throw new IllegalArgumentException("No customer +" + phone);
        }
        return c;
    }

    /** The synced phone-book entries, as sent, that belong to other customers. */
    private JsonArray buddies(Customer c) {
        return array(c.phoneBook.stream().filter(n -> !digits(n).equals(c.phone) && customers.containsKey(digits(n)))
                .distinct());
    }

    private JsonObject rateOrNull(String digits) {
        return objects(seed.getAsJsonArray("rates")).filter(r -> !digits.isEmpty() && digits.startsWith(str(r, "numberPrefix")))
                .max(Comparator.comparingInt(r -> str(r, "numberPrefix").length())).orElse(null);
    }

    private JsonObject rateFor(String digits) {
        JsonObject rate = rateOrNull(digits);
        if (rate == null) {
            throw new ApiError(404, "Unknown destination");
        }
        return rate;
    }

    private Reply prepareCall(Customer c, String dest) {
        Customer callee = customers.get(dest);
        JsonObject o = obj("referenceId", UUID.randomUUID().toString());
        JsonArray buddyDestinations = new JsonArray();
        int maxDuration;
        if (callee != null) {
            buddyDestinations.add(callee.sipUser);
            maxDuration = INTERNAL_MAX_DURATION;
        } else {
            JsonObject rate = rateFor(dest);
            refreshPlans(c);
            JsonObject plan = c.ownedProducts.stream()
                    .filter(p -> Set.of("Active", "Cancelled").contains(str(p, "status")))
                    .filter(p -> p.getAsJsonArray("countries").contains(rate.get("countryCode"))).findFirst().orElse(null);
            int planSeconds = plan == null ? 0 : (int) num(plan, "balance");
            double price = num(rate, "price");
            int payAsYouGo = price <= 0 ? INTERNAL_MAX_DURATION
                    : (int) Math.max(0, (c.balance - num(rate, "connectionCharge")) / price * 60);
            if (planSeconds == 0 && payAsYouGo < Math.max(1, num(rate, "minimumInterval"))) {
                throw new ApiError(406, "Insufficient balance");
            }
            if (plan != null) {
                o.addProperty("productId", (int) num(plan, "productId"));
                o.addProperty("productName", str(plan, "name"));
                o.addProperty("productDuration", planSeconds);
            }
            o.addProperty("payAsYouGoDuration", payAsYouGo);
            maxDuration = planSeconds + payAsYouGo;
        }
        o.addProperty("maxDuration", maxDuration);
        JsonObject callerDid = c.ownedDids.stream()
                .filter(d -> d.get("isCallerId").getAsBoolean() && d.get("isActive").getAsBoolean()).findFirst().orElse(null);
        o.addProperty("callerId", "+" + (callerDid == null ? c.phone : digits(str(callerDid, "phoneNumber"))));
        o.add("buddyDestinations", buddyDestinations);
        c.history.add(0, callRecord(dest, "Outbound", "Completed", callee != null, 0));
        return json(o);
    }

    private static JsonObject callRecord(String digits, String direction, String result, boolean internal, int minutes) {
        JsonObject r = obj("phoneNumber", "00" + digits);
        r.addProperty("callDate", DATE.format(Instant.now()));
        r.addProperty("direction", direction);
        r.addProperty("result", result);
        r.addProperty("type", internal ? "Internal" : "External");
        r.addProperty("duration", minutes);
        return r;
    }

    /** Plans past validUntil expire; plans with no time left are depleted. */
    private static void refreshPlans(Customer c) {
        for (JsonObject p : c.ownedProducts) {
            if (!Set.of("Active", "Cancelled").contains(str(p, "status"))) {
                continue;
            }
            if (LocalDateTime.parse(str(p, "validUntil")).toInstant(ZoneOffset.UTC).isBefore(Instant.now())) {
                p.addProperty("status", "Expired");
            } else if (num(p, "balance") <= 0) {
                p.addProperty("status", "Depleted");
            }
        }
    }

    /**
     * Pays from the balance; what the balance does not cover, and any top-up, would go to the card,
     * which never pays.
     */
    private Reply checkout(Customer c, List<Integer> productIds, List<Integer> reservationIds, List<Integer> topUps,
                           String paymentMethodId, boolean autoRenew) {
        List<JsonObject> products = new ArrayList<>();
        List<Reservation> rented = new ArrayList<>();
        double total = 0;
        for (int id : productIds) {
            JsonObject p = find(objects(seed.getAsJsonArray("products")), "id", id, "Unknown product " + id);
            products.add(p);
            total += num(p, "price");
        }
        for (int id : reservationIds) {
            Reservation r = reservations.get(id);
            if (r == null || !r.phone.equals(c.phone)) {
                throw new ApiError(404, "Reservation " + id + " not found or expired");
            }
            rented.add(r);
            total += num(r.tier, "price") + num(r.tier, "setupFee");
        }
        double topUp = topUps.stream().mapToInt(Integer::intValue).sum();
        if (products.isEmpty() && rented.isEmpty() && topUp <= 0) {
            throw new ApiError(400, "Nothing to check out");
        }
        double card = cents(topUp + Math.max(0, total - c.balance));
        if (card > 0) {
            throw new ApiError(406, paymentMethodId == null || paymentMethodId.isEmpty()
                    ? "Insufficient balance" : "Insufficient balance and card payment declined");
        }
        c.balance = cents(c.balance + card - total);
        Instant now = Instant.now();
        for (JsonObject p : products) {
            JsonObject o = pick(p, "name", "description", "price", "countries", "airTime", "billingPeriod", "billingUnit");
            o.addProperty("ownedProductId", nextId++);
            o.addProperty("productId", (int) num(p, "id"));
            o.addProperty("balance", (int) num(p, "airTime"));
            o.addProperty("balanceMinutes", (int) num(p, "airTime") / 60);
            o.addProperty("type", autoRenew ? "StripeRecurring" : "OneTime");
            o.addProperty("status", "Active");
            o.addProperty("activatedAt", DATE.format(now));
            o.addProperty("validUntil", DATE.format(now.atZone(ZoneOffset.UTC).plusMonths((long) num(p, "billingPeriod"))));
            c.ownedProducts.add(0, o);
        }
        for (Reservation r : rented) {
            reservations.remove(r.id);
            JsonObject city = cities.get(str(r.did, "cityId"));
            JsonObject o = obj("id", nextId++);
            o.addProperty("phoneNumber", str(r.did, "didNumber"));
            o.addProperty("countryCode", str(didCountry(str(r.did, "countryId")), "iso2Code"));
            o.addProperty("areaName", str(city, "name"));
            o.addProperty("areaCode", str(city, "areaCode"));
            o.addProperty("price", num(r.tier, "price"));
            o.addProperty("billingInterval", (int) num(r.tier, "billingPeriod"));
            o.addProperty("activeFrom", DATE.format(now));
            o.addProperty("validUntil", DATE.format(now.atZone(ZoneOffset.UTC).plusMonths((long) num(r.tier, "billingPeriod"))));
            o.addProperty("isActive", true);
            o.addProperty("isExpired", false);
            o.addProperty("isCancelled", !autoRenew);
            o.addProperty("isCallerId", false);
            c.ownedDids.add(o);
        }
        return ok();
    }

    private Reply payPalPage(String id) {
        boolean known = payPalPayments.remove(id);
        String message = known ? "PayPal payment was not completed" : "Unknown PayPal payment";
        // This page comes from this server, not from PayPal's checkout, and it always reports
        // failure through window.yungo when the page has that bridge; each payment id works for
        // one load only, and later loads get 404.
        String html = "<!DOCTYPE html><html><head><title>PayPal</title></head><body><p>" + message + "</p>"
                + "<script>window.onload = function () { if (window.yungo) yungo.reportPayPalResult('failure', "
                + "'paypal_failure', '" + message + "'); };</script></body></html>";
        return new Reply(known ? 200 : 404, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    /** A 24x16 flag placeholder in one solid colour per country. */
    private Reply flag(String iso) throws IOException {
        boolean known = Stream.concat(objects(seed.getAsJsonArray("countries")), objects(seed.getAsJsonArray("didCountries")))
                .anyMatch(co -> iso.equals(str(co, "iso2Code")));
        if (!known) {
            throw new ApiError(404, "No image for " + iso);
        }
        int rgb = iso.hashCode() * 0x9E3779B1;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            pixels.write(0);
            for (int x = 0; x < 24; x++) {
                pixels.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            pixels.writeTo(z);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(24).putInt(16).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- small helpers ----

    private static Reply json(JsonElement body) {
        return new Reply(200, "application/json; charset=utf-8", body.toString().getBytes(UTF_8));
    }

    private static Reply ok() {
        return json(new JsonObject());
    }

    /** The error shape the app parses: {"errors":{"error":..., "requiresAction":false}}. */
    private static Reply error(int status, String message) {
        JsonObject errors = obj("error", message);
        errors.addProperty("requiresAction", false);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(UTF_8));
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else {
            o.addProperty(key, (String) value);
        }
        return o;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) {
                o.add(key, from.get(key).deepCopy());
            }
        }
        return o;
    }

    private static JsonObject find(Stream<JsonObject> items, String key, int id, String notFound) {
        return items.filter(o -> num(o, key) == id).findFirst().orElseThrow(() -> new ApiError(404, notFound));
    }

    private JsonObject didCountry(String id) {
        return objects(seed.getAsJsonArray("didCountries")).filter(co -> id.equals(str(co, "id"))).findFirst().orElseThrow();
    }

    private static Predicate<JsonObject> matches(Map<String, List<String>> q, String... keys) {
        return o -> Stream.of(keys).allMatch(k -> param(q, k) == null || param(q, k).equals(str(o, k)));
    }

    private static Stream<JsonObject> objects(JsonArray array) {
        return StreamSupport.stream(array.spliterator(), false).map(JsonElement::getAsJsonObject);
    }

    private static JsonArray array(Stream<?> items) {
        JsonArray a = new JsonArray();
        items.forEach(i -> {
            if (i instanceof JsonElement) {
                a.add(((JsonElement) i).deepCopy());
            } else {
                a.add((String) i);
            }
        });
        return a;
    }

    private static JsonArray page(Stream<JsonObject> items, Map<String, List<String>> q) {
        int limit = param(q, "limit") == null ? 0 : Integer.parseInt(param(q, "limit"));
        int offset = param(q, "offset") == null ? 0 : Integer.parseInt(param(q, "offset"));
        return array(items.skip(offset).limit(limit > 0 ? limit : Long.MAX_VALUE));
    }

    private static List<Integer> ints(JsonObject o, String key) {
        List<Integer> list = new ArrayList<>();
        if (o.has(key) && !o.get(key).isJsonNull()) {
            o.getAsJsonArray(key).forEach(e -> list.add(e.getAsInt()));
        }
        return list;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }

    /** A phone number as plain international digits: "+1 202-555", "001202555" and "1202555" agree. */
    private static String digits(String number) {
        String d = number == null ? "" : number.replaceAll("\\D", "");
        return d.startsWith("00") ? d.substring(2) : d;
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int i = part.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? part : part.substring(0, i), UTF_8);
            q.computeIfAbsent(key, k -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), UTF_8));
        }
        return q;
    }

    /** The first value of a query parameter; an empty value counts as absent, as the app sends "" for none. */
    private static String param(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        return values == null || values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0);
    }
}
