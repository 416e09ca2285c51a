package com.norvilia.yungo.data.remote;

import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.norvilia.yungo.YungoApp;
import com.norvilia.yungo.data.RefreshTokenInterceptor;
import com.norvilia.yungo.data.local_sp.UserPreference;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.utils.retrofit.RxErrorHandlingCallAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit instance all API calls use; base URL, JSON date format, timeouts and auth
 * handling are fixed when it is first built.
 */
public class RetrofitClient {

    public static final String API_VERSION = "Yungo-App-Version";
    public static final String AUTHORIZE = "authorize";
    /**
     * Setting: the API's base URL, under this key in the app's default preferences; without it
     * the API is DEFAULT_BASE_URL. Tests and the start run point it at the local API stand-in.
     */
    public static final String BASE_URL_KEY = "api_base_url";
    public static final String DEFAULT_BASE_URL = "https://auth.api.example";

    private static Retrofit sInstance;

    private RetrofitClient() {
    }

    public static Retrofit getClient() {
        // Built on the first call and reused after that; only a changed base URL setting builds a
        // new one, other builder settings changed later never reach a client that already exists.
        HttpUrl baseUrl = HttpUrl.get(PreferenceManager.getDefaultSharedPreferences(YungoApp.getInstance())
                .getString(BASE_URL_KEY, DEFAULT_BASE_URL));
        if (sInstance == null || !sInstance.baseUrl().equals(baseUrl)) {
            // JSON dates must carry milliseconds and a trailing Z; they are read and written in
            // UTC.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, utcDateAdapter())
                    .create();
            sInstance = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(createOkhttpClient())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                    .build();
        }

        return sInstance;
    }

    private static TypeAdapter<Date> utcDateAdapter() {
        return new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date value) throws IOException {
                out.value(utcDateFormat().format(value));
            }

            @Override
            public Date read(JsonReader in) throws IOException {
                String text = in.nextString();
                try {
                    return utcDateFormat().parse(text);
                } catch (ParseException e) {
                    throw new JsonSyntaxException(text, e);
                }
            }
        }.nullSafe();
    }

    private static SimpleDateFormat utcDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * retrofit 2
     * must use okhttp3.OkHttpClient
     */
    private static OkHttpClient createOkhttpClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        boolean debuggable = (YungoApp.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        httpLoggingInterceptor.setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        // Keep the bearer token out of the logs
        httpLoggingInterceptor.redactHeader("Authorization");
        // Interceptors run in the order added, so logging sees the request before Authorization is
        // added. OkHttp calls the authenticator on 401 responses.
        return new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor())
                .authenticator(new RefreshTokenInterceptor())
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();
    }

    private static Interceptor authInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The "authorize" header is only a marker: unless it equals EAuth.AUTHORIZE.get(),
                // the request goes out unchanged. The marker is not stripped and still reaches the
                // server.
                String isAuthorize = chain.request().header(AUTHORIZE);
                if (TextUtils.isEmpty(isAuthorize) || !isAuthorize.equals(EAuth.AUTHORIZE.get())) {
                    return chain.proceed(chain.request());
                }
                // With no stored token the call is still sent, just without a bearer header.
                String token = UserPreference.getToken();
                return TextUtils.isEmpty(token) ? chain.proceed(chain.request()) : chain.proceed(chain.request().newBuilder()
                        .addHeader("Authorization", "Bearer " + token) // Allow transferring bearer token to server if user is logged on.
                        .build());

            }
        };
    }
}
