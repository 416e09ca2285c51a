/*
 * Plays audio from a server that requires HTTP Basic authentication built from the stored account
 * user name and password. build only wires listeners and starts a background thread, which first
 * sends an authorized GET to check the response code, then sets the data source with the same
 * header, applies loudspeaker and looping settings, and calls prepare. Any response other than
 * 200, including a failed request that leaves the code at 0, is reported through
 * errorOnSetDataSource.
 */
package unique.packagename.features.audio;

import android.app.Activity;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.VippieApplication;

public class AudioPlayerVippieAuth extends AudioPlayer{

    public AudioPlayerVippieAuth(Activity activity) {
        super(activity);
    }

    private Map<String,String> buildHeaders(){
        Map<String,String> headers = new HashMap<String, String>();

        final Settings settings = VippieApplication.getSettings();
        // The credentials are joined as "user:password" and encoded with NO_WRAP so the header
        // value holds no line break; getBytes uses the platform default charset.
        final String userPass = String.format("%s:%s", settings.getUserName(), settings.getPassword());

        // Basic authorization header with the account credentials
        headers.put("Authorization", "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP));

        return headers;
    }

    @Override
    public AudioPlayer build() {
        setupClickListeners();

        setupDataSource();

        return this;
    }

    @Override
    protected void setupDataSource (){

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Stays 0 if the request throws, which then counts as a failed response below.
                int code = 0;
                final Map<String,String> headers = buildHeaders();
                HttpURLConnection huc = null;

                try {
                    URL url = new URL(uri.toString());
                    huc = (HttpURLConnection) url.openConnection();
                    huc.setRequestProperty("Authorization", headers.get("Authorization"));
                    huc.setRequestMethod("GET");
                    huc.connect();

                    code = huc.getResponseCode();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (huc != null)
                        huc.disconnect();
                }

                try {
                    // The header map makes the player send the same authorization on its own
                    // requests; the data source is set whatever the check returned.
                    mediaPlayer.setDataSource(activity, uri, headers);
                    if (code != HttpURLConnection.HTTP_OK && audioPlayerListener != null)
                        audioPlayerListener.errorOnSetDataSource();
                } catch (IOException e) {
                    Log.e("Audio Play Exception ", e);
                }

                setupLoudspeaker();
                setupLooping();
                setupPlayerWithLoudSpeaker();

                // Preparation starts here on its own, so callers do not call prepare after build.
                prepare();
            }
        }).start();
    }
}
