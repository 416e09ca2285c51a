/*
 * Stand-in for com.google.android.gms.location.places.Places of the Google Places API for Android
 * (play-services-places, not served). GEO_DATA_API and PLACE_DETECTION_API are APIs for the served
 * GoogleApiClient (play-services-base); like the real ones they need Google Play services, so
 * without them the client reports the connection failure. GeoDataApi.getPlaceById answers
 * API_NOT_CONNECTED on a client not connected to GEO_DATA_API; connected, it asks the Places web
 * service for each id's name and website with the app's com.google.android.geo.API_KEY manifest
 * key (DEVELOPER_ERROR without one).
 */
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Answers getPlaceById through a PendingResult that a new background thread fills, unless the
 * client lacks GEO_DATA_API, in which case the result is set at once. fetchDetails reads the
 * manifest key with apiKey, then asks get for one details document per id and turns each OK answer
 * into a PlaceData, skipping ids answered NOT_FOUND or ZERO_RESULTS. Any other service status, an
 * IOException or a JSONException ends the whole call with ERROR, NETWORK_ERROR or INTERNAL_ERROR
 * and no places. For codes of 400 and up, get reads the error stream, so an error body is still
 * parsed as JSON.
 */
public final class Places {

    static final String DETAILS_URL = "https://maps.googleapis.com/maps/api/place/details/json";
    static final String API_KEY_META_DATA = "com.google.android.geo.API_KEY";

    private static final Api.ClientKey<PlacesClient> GEO_DATA_KEY = new Api.ClientKey<PlacesClient>();
    private static final Api.ClientKey<PlacesClient> PLACE_DETECTION_KEY = new Api.ClientKey<PlacesClient>();
    private static final Api.AbstractClientBuilder<PlacesClient, Api.ApiOptions.NoOptions> BUILDER =
            new Api.AbstractClientBuilder<PlacesClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlacesClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new PlacesClient();
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API =
            new Api<Api.ApiOptions.NoOptions>("Places.GEO_DATA_API", BUILDER, GEO_DATA_KEY);
    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API =
            new Api<Api.ApiOptions.NoOptions>("Places.PLACE_DETECTION_API", BUILDER, PLACE_DETECTION_KEY);

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client, final String... placeIds) {
            final PlaceResult result = new PlaceResult(client);
            if (!client.hasConnectedApi(GEO_DATA_API)) {
                result.setResult(new PlaceBuffer(new Status(CommonStatusCodes.API_NOT_CONNECTED),
                        Collections.<Place>emptyList()));
                return result;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    result.setResult(fetchDetails(client.getContext(), placeIds));
                }
            }, "Places.getPlaceById").start();
            return result;
        }
    };

    private Places() {
    }

    static PlaceBuffer fetchDetails(Context context, String... placeIds) {
        String key = apiKey(context);
        if (key == null) {
            return new PlaceBuffer(new Status(CommonStatusCodes.DEVELOPER_ERROR, "no " + API_KEY_META_DATA),
                    Collections.<Place>emptyList());
        }
        List<Place> places = new ArrayList<Place>();
        try {
            for (String id : placeIds) {
                Uri uri = Uri.parse(DETAILS_URL).buildUpon().appendQueryParameter("placeid", id)
                        .appendQueryParameter("fields", "name,website").appendQueryParameter("key", key).build();
                JSONObject json = new JSONObject(get(uri.toString()));
                String status = json.optString("status");
                if ("OK".equals(status)) {
                    JSONObject details = json.getJSONObject("result");
                    String website = details.optString("website", null);
                    // Only the name and website are filled in this stub, unlike the Places API for
                    // Android, whose Place also gives the id, address, location and more.
                    places.add(new PlaceData(details.optString("name"), website == null ? null : Uri.parse(website)));
                } else if (!"NOT_FOUND".equals(status) && !"ZERO_RESULTS".equals(status)) {
                    return new PlaceBuffer(new Status(CommonStatusCodes.ERROR, status), Collections.<Place>emptyList());
                }
            }
        } catch (IOException e) {
            return new PlaceBuffer(new Status(CommonStatusCodes.NETWORK_ERROR, e.toString()), Collections.<Place>emptyList());
        } catch (JSONException e) {
            return new PlaceBuffer(new Status(CommonStatusCodes.INTERNAL_ERROR, e.toString()), Collections.<Place>emptyList());
        }
        return new PlaceBuffer(new Status(CommonStatusCodes.SUCCESS), places);
    }

    private static String apiKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(API_KEY_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static final class PlaceData implements Place {
        private final CharSequence name;
        private final Uri website;

        PlaceData(CharSequence name, Uri website) {
            this.name = name;
            this.website = website;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public Uri getWebsiteUri() {
            return website;
        }
    }

    private static final class PlaceResult extends BasePendingResult<PlaceBuffer> {
        PlaceResult(GoogleApiClient client) {
            super(client);
        }

        @Override
        protected PlaceBuffer createFailedResult(Status status) {
            return new PlaceBuffer(status, Collections.<Place>emptyList());
        }
    }

    /** The client of the two APIs: connected as soon as GoogleApiClient has Google Play services. */
    private static final class PlacesClient implements Api.Client {
        private boolean connected;

        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // Counts as connected at once without binding to any service in this stub, unlike the
            // library's client, which connects through Google Play services.
            connected = true;
            callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return true;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public android.content.Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.println(prefix + "PlacesClient connected=" + connected);
        }

        @Override
        public android.os.IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_PACKAGE;
        }

        @Override
        public int getMinApkVersion() {
            return GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
