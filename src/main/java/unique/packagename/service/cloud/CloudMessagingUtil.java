/*
 * Reports the device's Firebase token to the web API to register or unregister push delivery, on a
 * new background thread, then tells an optional listener the result. Unregistering sends the
 * literal "NULL" in place of a token. The call counts as successful only when the server answers
 * "200", and then the sent value is saved as the stored push registration id.
 */
package unique.packagename.service.cloud;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalvatra.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.SettingsEditor;

public class CloudMessagingUtil {

    final static String TAG = CloudMessagingUtil.class.getSimpleName();


    public static void sendCloudTokenToAPIServer(final boolean doRegister, final CloudMessagingRegistrationListener listener) {
        Log.d(TAG, "sendCloudTokenToAPIServer() doRegister: " + doRegister);

        // The token is read on the calling thread; only the network post runs on the new thread.
        final String token = doRegister ? FirebaseInstanceId.getInstance().getToken() : "NULL";
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = sendRegistrationToServer(token);
                // The listener is called on the background thread, so any UI work in it has to be
                // posted to the main thread.
                notifyRegistrationListener(success, listener, doRegister);
            }
        }).start();
    }

    public static void sendCloudTokenToAPIServer(final boolean doRegister) {
        sendCloudTokenToAPIServer(doRegister, null);
    }

    /**
     * Null listener: nothing happens. Success: onRegistered or onUnRegistered, chosen by
     * doRegister. Failure: onFailed, for either direction.
     */
    private static void notifyRegistrationListener(boolean success, final CloudMessagingRegistrationListener listener, boolean doRegister) {
        if (listener != null) {
            if (success) {
                if (doRegister) {
                    listener.onRegistered();
                } else {
                    listener.onUnRegistered();
                }
            } else {
                listener.onFailed();
            }
        }

    }


    /**
     * Posts login, password, token, operation type "p" and provider "fcm" as form fields to
     * /pn.ashx. Any exception is logged and yields false.
     */
    private static boolean sendRegistrationToServer(String registrationId) {
        boolean isSucces = false;
        Log.d(TAG, "sendRegistrationToServer() token: " + registrationId);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

        Settings settings = VippieApplication.getSettings();

        nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName())); // user name
        nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword())); // password
        nameValuePairs.add(new BasicNameValuePair("dt", registrationId)); // device token
        nameValuePairs.add(new BasicNameValuePair("t", "p")); // set operation type as Push registration

        nameValuePairs.add(new BasicNameValuePair("pp", "fcm"));

        FastPostHttp httpPoster = new FastPostHttp();

        try {
            String response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri("/pn.ashx"));

            if (response.equals("200")) {
                // Store the current push notification registration ID

                SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
                // Saved when unregistering too, so the stored id becomes "NULL".
                settingsEditor.get("settings_key_push_reg_id").setValue(registrationId);
                settingsEditor.commit();

                // isSucces is still false here, so this sets it to true.
                if (!isSucces) {
                    isSucces = true;
                } else {
                    isSucces = false;
                }
            }

            Log.i(TAG, "Response: " + response);
        } catch (Exception e) {
            Log.e(TAG, "Error registering for push ", e);
        }

        return isSucces;
    }
}
