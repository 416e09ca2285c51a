/*
 * Declares the app's HTTP endpoints as a Retrofit interface whose methods each return an RxJava
 * Observable, and the nested Provider turns it into a callable proxy built from the client that
 * RetrofitClient.getClient returns. Bodies go through the Gson converter set up there, except on
 * endpoints typed ResponseBody, which hand back the raw body for the caller to read. Calls that
 * pass the AUTHORIZE header get an Authorization Bearer header from RetrofitClient's interceptor
 * only when that header's value equals EAuth.AUTHORIZE.get() and a token is stored. Getting the
 * interface through Provider.getApi each time lets a changed base URL setting reach callers.
 */
package com.norvilia.yungo.data.remote;

import static com.norvilia.yungo.data.remote.RetrofitClient.API_VERSION;
import static com.norvilia.yungo.data.remote.RetrofitClient.AUTHORIZE;

import com.norvilia.yungo.data.requests.FinanceCheckoutDidRequest;
import com.norvilia.yungo.model.remote_requests.ChallengeCallBackRequest;
import com.norvilia.yungo.model.remote_requests.ChallengeRequest;
import com.norvilia.yungo.model.remote_requests.ChallengeValidateRequest;
import com.norvilia.yungo.model.remote_requests.ConfirmTopupRequest;
import com.norvilia.yungo.model.remote_requests.ContactsSyncRequest;
import com.norvilia.yungo.model.remote_requests.CustomerProfileRequest;
import com.norvilia.yungo.model.remote_requests.DidReserveRequest;
import com.norvilia.yungo.model.remote_requests.FinanceAutoRechargeRequest;
import com.norvilia.yungo.model.remote_requests.FinanceCheckoutRequest;
import com.norvilia.yungo.model.remote_requests.FinanceStripeCustomerKeyRequest;
import com.norvilia.yungo.model.remote_requests.FinanceTopUpRequest;
import com.norvilia.yungo.model.remote_requests.PrepareCallRequest;
import com.norvilia.yungo.model.remote_requests.RefreshTokenRequest;
import com.norvilia.yungo.model.remote_requests.SupportMakeRequest;
import com.norvilia.yungo.model.remote_requests.TopUpPayPalCreateRequest;
import com.norvilia.yungo.model.remote_responses.ChallengeResponse;
import com.norvilia.yungo.model.remote_responses.ChallengeValidateResponse;
import com.norvilia.yungo.model.remote_responses.ContactsSyncResponse;
import com.norvilia.yungo.model.remote_responses.CountryAllResponse;
import com.norvilia.yungo.model.remote_responses.CountrySearchResponse;
import com.norvilia.yungo.model.remote_responses.CredentialResponse;
import com.norvilia.yungo.model.remote_responses.CustomerBalanceResponse;
import com.norvilia.yungo.model.remote_responses.CustomerBuddiesResponse;
import com.norvilia.yungo.model.remote_responses.CustomerCallHistoryResponse;
import com.norvilia.yungo.model.remote_responses.CustomerProfileResponse;
import com.norvilia.yungo.model.remote_responses.DeviceTokenRequest;
import com.norvilia.yungo.model.remote_responses.DidBestCountriesResponse;
import com.norvilia.yungo.model.remote_responses.DidCitiesResponse;
import com.norvilia.yungo.model.remote_responses.DidCountriesResponse;
import com.norvilia.yungo.model.remote_responses.DidListResponse;
import com.norvilia.yungo.model.remote_responses.DidOwnedResponse;
import com.norvilia.yungo.model.remote_responses.DidRegionsResponse;
import com.norvilia.yungo.model.remote_responses.DidReserveResponse;
import com.norvilia.yungo.model.remote_responses.FinanceAutoRechargeResponse;
import com.norvilia.yungo.model.remote_responses.GetFinanceAutoRechargeResponse;
import com.norvilia.yungo.model.remote_responses.PrepareCallResponse;
import com.norvilia.yungo.model.remote_responses.ProductIdRatesResponse;
import com.norvilia.yungo.model.remote_responses.ProductsBestResponse;
import com.norvilia.yungo.model.remote_responses.ProductsListResponse;
import com.norvilia.yungo.model.remote_responses.ProductsOwnedResponse;
import com.norvilia.yungo.model.remote_responses.RatesBestResponse;
import com.norvilia.yungo.model.remote_responses.RatesForResponse;
import com.norvilia.yungo.model.remote_responses.RatesListResponse;
import com.norvilia.yungo.model.remote_responses.RefreshTokenResponse;
import com.norvilia.yungo.model.remote_responses.TopUpPayPalCreateResponse;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface YungoApi {

    /**
     * Without a leading slash this path is appended to any path the base URL has, while paths that
     * start with a slash, like the callback below, begin at the host root instead; with the
     * default base URL, which has no path, both forms give the same URL. A null appVersion leaves
     * the version header out.
     */
    @POST("api/auth/challenge/start")
    Observable<ChallengeResponse> challengeUser(
            @Header(API_VERSION) String appVersion,
            @Body ChallengeRequest request);

    /**
     * Sends neither the version header nor the AUTHORIZE header, so the interceptor passes it on
     * without an Authorization header, and the reply body is not parsed.
     */
    @POST("/api/auth/challenge/callback")
    Observable<ResponseBody> challengeCallBack(@Body ChallengeCallBackRequest request);


    @POST("api/auth/challenge/confirm")
    Observable<ChallengeValidateResponse> challengeUserValidate(
            @Header(API_VERSION) String appVersion,
            @Body ChallengeValidateRequest request);

    /**
     * Whatever the parameter name suggests, this value goes through the same interceptor check as
     * every other AUTHORIZE header: a Bearer header is added only if it equals
     * EAuth.AUTHORIZE.get() and UserPreference holds a non-empty token.
     */
    @POST("api/auth/token/refresh")
    Observable<RefreshTokenResponse> refreshToken(
            @Header(API_VERSION) String apiVersionName,
            @Header(AUTHORIZE) String accessToken,
            @Body RefreshTokenRequest request);

    /**
     * The AUTHORIZE header itself also reaches the server, because the interceptor adds
     * Authorization without removing it.
     */
    @GET("/api/customer/balance")
    Observable<CustomerBalanceResponse> getCustomerBalance(@Header(AUTHORIZE) String accessToken);

    /**
     * Hits the same rates list path as getRatesList, but as a relative path, with no AUTHORIZE
     * header and no query parameters, so it goes out without a Bearer token and the body comes
     * back raw.
     */
    @GET("api/rates/list")
    Observable<ResponseBody> getRates();

    @GET("api/call/credentials")
    Observable<CredentialResponse> getCredentials(@Header(AUTHORIZE) String accessToken);

    /**
     * Gson serializes the body, so any Date fields in it are written in the UTC millisecond format
     * that RetrofitClient registers.
     */
    @POST("api/call/prepare")
    Observable<PrepareCallResponse> prepareCall(
            @Header(AUTHORIZE) String accessToken,
            @Body PrepareCallRequest request);

    /**
     * Has no AUTHORIZE header, so the country list is requested without a Bearer token even when
     * one is stored.
     */
    @GET("/api/country/all")
    Observable<CountryAllResponse> getCountryAll();

    /**
     * A null term drops the query parameter; any other value is URL-encoded by Retrofit.
     */
    @GET("/api/country/search")
    Observable<CountrySearchResponse> getCountrySearch(
            @Header(AUTHORIZE) String accessToken,
            @Query("term") String term
    );

    @GET("/api/customer/buddies")
    Observable<CustomerBuddiesResponse> getCustomerBuddies(@Header(AUTHORIZE) String accessToken);

    /**
     * Each list element becomes its own query parameter: numbers ["a","b"], onlyMissed false,
     * limit 20 and offset 0 give ?number=a&number=b&onlyMissed=false&limit=20&offset=0. The ints
     * and the boolean are primitives, so they are always sent, 0 and false included.
     */
    @GET("/api/customer/call-history")
    Observable<CustomerCallHistoryResponse> getCustomerCallHistory(
            @Header(AUTHORIZE) String accessToken,
            @Query("number") List<String> numbers,
            @Query("onlyMissed") boolean onlyMissed,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    @GET("/api/customer/profile")
    Observable<CustomerProfileResponse> getCustomerProfile(@Header(AUTHORIZE) String accessToken);

    /**
     * The Gson here is built without serializeNulls, so null fields in the request are left out of
     * the body and only the set fields are sent.
     */
    @PATCH("/api/customer/profile")
    Observable<CustomerProfileResponse> patchCustomerProfile(
            @Header(AUTHORIZE) String accessToken,
            @Body CustomerProfileRequest request);

    @GET("/api/did/best-countries")
    Observable<DidBestCountriesResponse> getDidBestCountries(@Header(AUTHORIZE) String accessToken);


    /**
     * Each null id or term is dropped from the query, so with only countryId set the request
     * carries just that one parameter.
     */
    @GET("/api/did/cities")
    Observable<DidCitiesResponse> getDidCities(
            @Header(AUTHORIZE) String accessToken,
            @Query("countryId") String countryId,
            @Query("regionId") String regionId,
            @Query("term") String term
    );

    @GET("/api/did/countries")
    Observable<DidCountriesResponse> getDidCountries(
            @Header(AUTHORIZE) String accessToken,
            @Query("term") String term
    );

    /**
     * As with cities, any filter passed as null is omitted from the query.
     */
    @GET("/api/did/list")
    Observable<DidListResponse> getDidList(
            @Header(AUTHORIZE) String accessToken,
            @Query("countryId") String countryId,
            @Query("regionId") String regionId,
            @Query("cityId") String cityId,
            @Query("groupTypeId") String groupTypeId,
            @Query("numberContains") String numberContains
    );

    @GET("/api/did/owned")
    Observable<DidOwnedResponse> getDidOwned(@Header(AUTHORIZE) String accessToken);

    @GET("/api/did/regions")
    Observable<DidRegionsResponse> getDidRegions(
            @Header(AUTHORIZE) String accessToken,
            @Query("countryId") String countryId,
            @Query("term") String term
    );

    /**
     * The reply is returned as a raw ResponseBody rather than being parsed.
     */
    @POST("/api/support/make-request")
    Observable<ResponseBody> supportMakeRequest(
            @Header(AUTHORIZE) String accessToken,
            @Body SupportMakeRequest request);

    @POST("/api/device/token")
    Observable<ResponseBody> sendFirebaseToken(
            @Header(AUTHORIZE) String accessToken,
            @Body DeviceTokenRequest request
    );

    @GET("/api/rates/best")
    Observable<RatesBestResponse> getRatesBest(@Header(AUTHORIZE) String accessToken);

    @GET("/api/rates/for")
    Observable<RatesForResponse> getRatesFor(
            @Header(AUTHORIZE) String accessToken,
            @Query("destination") String destination);

    /**
     * Limit and offset are always sent, since primitives cannot be null; only countryCode can be
     * left out, by passing null.
     */
    @GET("/api/rates/list")
    Observable<RatesListResponse> getRatesList(
            @Header(AUTHORIZE) String accessToken,
            @Query("countryCode") String countryCode,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Uses PATCH, so the server receives this as a partial update of the contacts.
     */
    @PATCH("/api/customer/contacts/sync")
    Observable<ContactsSyncResponse> contactsSync(
            @Header(AUTHORIZE) String accessToken,
            @Body ContactsSyncRequest request
    );

    @POST("/api/did/reserve")
    Observable<DidReserveResponse> didReserve(
            @Header(AUTHORIZE) String accessToken,
            @Body DidReserveRequest request
    );

    /**
     * The reservation id is put into the path as text, for example 7 gives /api/did/7/cancel.
     */
    @POST("/api/did/{reservationId}/cancel")
    Observable<ResponseBody> didCancelReservation(
            @Header(AUTHORIZE) String accessToken,
            @Path("reservationId") int reservationId
    );

    /**
     * Uses the same URL form as didCancelReservation; only the id put into the path differs.
     */
    @POST("/api/did/{accountDidId}/cancel")
    Observable<ResponseBody> didCancelRenew(
            @Header(AUTHORIZE) String accessToken,
            @Path("accountDidId") int accountDidId
    );

    @POST("/api/did/{accountDidId}/toggle-callerid")
    Observable<ResponseBody> didToggleCallerId(
            @Header(AUTHORIZE) String accessToken,
            @Path("accountDidId") int accountDidId
    );

    /**
     * The same path is read with GET by getFinanceAutoRecharge; POST sends the new settings.
     */
    @POST("/api/finance/auto-recharge")
    Observable<FinanceAutoRechargeResponse> financeAutoRechargeRequest(
            @Header(AUTHORIZE) String accessToken,
            @Body FinanceAutoRechargeRequest request
    );

    @GET("/api/finance/auto-recharge")
    Observable<GetFinanceAutoRechargeResponse> getFinanceAutoRecharge(
            @Header(AUTHORIZE) String accessToken
    );

    @POST("/api/finance/checkout-did")
    Observable<ResponseBody> financeCheckoutDidRequest(
            @Header(AUTHORIZE) String accessToken,
            @Body FinanceCheckoutDidRequest request
    );

    @POST("/api/finance/checkout")
    Observable<ResponseBody> financeCheckoutRequest(
            @Header(AUTHORIZE) String accessToken,
            @Body FinanceCheckoutRequest request
    );

    @POST("/api/finance/stripe/customer-key")
    Observable<ResponseBody> financeStripeCustomerKeyRequest(
            @Header(AUTHORIZE) String accessToken,
            @Body FinanceStripeCustomerKeyRequest request
    );

    @GET("/api/products/list")
    Observable<ProductsListResponse> getProductsList(
            @Header(AUTHORIZE) String accessToken,
            @Query("countryCode") String countryCode,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * The int id is written into the path, so 42 requests /api/products/42/rates.
     */
    @GET("/api/products/{productId}/rates")
    Observable<ProductIdRatesResponse> getProductIdRates(
            @Header(AUTHORIZE) String accessToken,
            @Path("productId") int productId
    );

    @GET("/api/products/best")
    Observable<ProductsBestResponse> getProductsBest(@Header(AUTHORIZE) String accessToken);

    /**
     * Each status becomes a repeated parameter, for example [1, 3] gives statuses=1&statuses=3.
     */
    @GET("/api/products/owned")
    Observable<ProductsOwnedResponse> getProductsOwned(
            @Header(AUTHORIZE) String accessToken,
            @Query("statuses") List<Integer> statuses,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * The path placeholder is ownedId while the Java parameter is ownedProductId; the annotation
     * name is the one that has to match the braces.
     */
    @POST("/api/products/owned/{ownedId}/cancel-renew")
    Observable<ResponseBody> cancelOwnedProduct(
            @Header(AUTHORIZE) String accessToken,
            @Path("ownedId") int ownedProductId
    );

    /**
     * Wrapping the body in retrofit2.Response lets the caller read the status code and headers as
     * well as the raw body.
     */
    @POST("/api/finance/v2/top-up")
    Observable<Response<ResponseBody>> financeTopUpRequest(
            @Header(AUTHORIZE) String accessToken,
            @Body FinanceTopUpRequest request
    );

    /**
     * Like the top-up call, this returns the full Response so the caller can check the status
     * before reading the body.
     */
    @POST("/api/finance/v2/top-up/confirm")
    Observable<Response<ResponseBody>> confirmTopupRequest(
            @Header(AUTHORIZE) String accessToken,
            @Body ConfirmTopupRequest request
    );

    @POST("/api/finance/top-up/paypal/create")
    Observable<TopUpPayPalCreateResponse> topUpPayPalCreateRequest(
            @Header(AUTHORIZE) String accessToken,
            @Body TopUpPayPalCreateRequest request
    );

    /**
     * Lazily creates the API from the shared RetrofitClient instance and hands the same proxy to
     * every caller, until RetrofitClient builds a new instance (base URL setting changed).
     */
    class Provider {
        /**
         * Proxy returned to every caller, valid only for the Retrofit stored in retrofit.
         */
        private static YungoApi yungoApi;
        /**
         * The client the cached proxy was created from, compared by reference in getApi.
         */
        private static Retrofit retrofit;

        public static YungoApi getApi() {
            Retrofit client = RetrofitClient.getClient();
            // getClient returns the same object until the base URL setting changes, so a reference
            // mismatch means a new client: if the setting moves from the default URL to another
            // one, getClient builds a new Retrofit, retrofit != client holds, and a fresh proxy is
            // created against the new URL.
            if (yungoApi == null || retrofit != client) {
                retrofit = client;
                yungoApi = client.create(YungoApi.class);
            }
            return yungoApi;
        }
    }
}
