/*
 * Variant of AudioPlayer whose data source request carries an HTTP Basic Authorization header
 * built from the stored user name and password; everything else, including the build order, is
 * inherited.
 */
package unique.packagename.features.player.audio;

import android.app.Activity;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.VippieApplication;

@Deprecated
public class AudioPlayerVippieAuth extends AudioPlayer {

    public AudioPlayerVippieAuth(Activity activity) {
            super(activity);
    }

    /**
     * Encodes "user:password" in Base64 with NO_WRAP so that no line break ends up inside the
     * header value.
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        Settings settings = VippieApplication.getSettings();
        String auth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
        return headers;
    }

    @Override
    protected void setupDataSource() {
        try {
            Map<String, String> headers = buildHeaders();
            mediaPlayer.setDataSource(activity,uri,headers);
        } catch (IOException e) {
            Log.e("Audio Play Exception ", e);
        }
    }
}
