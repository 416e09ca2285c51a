/*
 * Player for authenticated audio whose setup runs on a background thread. build() only wires click
 * listeners and starts setupDataSource, which issues a GET with a Basic Authorization header, then
 * sets the data source with the same header, applies loudspeaker, looping and stream settings, and
 * calls prepare(). Callers therefore learn of the connecting and connected states through the
 * listener rather than getting a prepared player when build() returns.
 */
package unique.packagename.features.player.audio;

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

public class AudioPlayerVippieAuthForGreetingManager extends AudioPlayer {

    public AudioPlayerVippieAuthForGreetingManager(Activity activity) {
            super(activity);
    }

    /**
     * Same Basic header as the other authenticated player: Base64 of "user:password" with no line
     * wrap.
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        Settings settings = VippieApplication.getSettings();
        String auth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));

        return headers;
    }

    @Override
    public AudioPlayer build() {
        setupClickListeners();
        setupDataSource();
        return this;
    }

    @Override
    protected void setupDataSource() {
       // Android requires network work to stay off the main thread, so the whole sequence runs on
       // a new thread.
       new Thread(new Runnable() {
              @Override
              public void run() {
                  Map<String, String> headers = buildHeaders();
                  HttpURLConnection huc = null;
                  try {
                      URL url = new URL(uri.toString());
                      huc = (HttpURLConnection)  url.openConnection();
                      huc.setRequestProperty("Authorization", headers.get("Authorization"));
                      huc.setRequestMethod("GET");
                      huc.connect();

                      huc.getResponseCode();
                  } catch (IOException e) {
                      e.printStackTrace();
                  } finally {
                      if (huc != null) {
                          huc.disconnect();
                      }
                  }

                  try {
                      mediaPlayer.setDataSource(activity,uri,headers);
                  } catch (IOException e) {
                      Log.e("Audio Play Exception ", e);
                  }
                  if(audioPlayerListener != null) {
                      audioPlayerListener.errorOnSetDataSource();
                  }
                  // Same order as the base build(), with prepare() last so the stream type is set
                  // before preparation.
                  setupLoudspeaker();
                  setupLooping();
                  setupPlayerWithLoudSpeaker();
                  prepare();
              }
        }).start();

    }
}
