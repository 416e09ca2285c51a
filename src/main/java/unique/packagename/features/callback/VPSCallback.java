/*
 * Each call request runs on a new thread. It posts the account credentials and the call parameters
 * as form values to the callback path, then tells every registered listener on that same thread
 * whether the request started a call. end and hangUp send nothing to the server and only fan the
 * event out to the listeners.
 */
package unique.packagename.features.callback;

import android.text.TextUtils;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/**
 * Callback handler of the web API: asks the server to call the user back and connect the
 * destination, with the account's credentials as the other handlers send them ("l" and "p"). An
 * empty answer is reported as an error. FeaturesManager builds it only when its callback switch
 * selects it.
 */
public class VPSCallback implements ICallbackHandler {

    /**
     * This path is handed to the servers provider's createUri, which builds the full request
     * address from it.
     */
    private static final String WS_CALLBACK_LINK = "/callback.ashx";

    /**
     * A copy-on-write set lets the worker threads of call() iterate while another thread registers
     * or unregisters a listener, and it keeps a listener from being added twice.
     */
    private final CopyOnWriteArraySet<ICallbackListener> mListeners = new CopyOnWriteArraySet<ICallbackListener>();

    @Override
    public void call(final String dst_number, final String callerIDAuth, final String callerIDNumber,
            final String callerName, final int connectionMode) {
        // The request blocks until the server answers, so it runs on its own thread. Two quick
        // calls make two independent requests.
        new Thread() {
            @Override
            public void run() {
                Settings settings = VippieApplication.getSettings();
                List<NameValuePair> values = new ArrayList<NameValuePair>();
                values.add(new BasicNameValuePair("l", settings.getUserName()));
                values.add(new BasicNameValuePair("p", settings.getPassword()));
                values.add(new BasicNameValuePair("d", dst_number));
                values.add(new BasicNameValuePair("ca", callerIDAuth));
                values.add(new BasicNameValuePair("cn", callerIDNumber));
                values.add(new BasicNameValuePair("na", callerName));
                values.add(new BasicNameValuePair("m", String.valueOf(connectionMode)));
                String response = new FastPostHttp().request(values,
                        VippieApplication.getWAServersProvider().createUri(WS_CALLBACK_LINK));
                Log.d("VPSCallback: " + response);
                // A null or empty response goes to onCallError, so the argument a listener
                // receives there is always null or "". Any other text counts as started, whatever
                // it says.
                for (ICallbackListener listener : mListeners) {
                    if (TextUtils.isEmpty(response)) {
                        listener.onCallError(response);
                    } else {
                        listener.onCallStarted();
                    }
                }
            }
        }.start();
    }

    @Override
    public void end() {
        for (ICallbackListener listener : mListeners) {
            listener.onCallEnd();
        }
    }

    @Override
    public void hangUp() {
        for (ICallbackListener listener : mListeners) {
            listener.onCallHangUp();
        }
    }

    @Override
    public void registerListener(ICallbackListener listner) {
        if (listner != null) {
            mListeners.add(listner);
        }
    }

    @Override
    public void unregisterListener(ICallbackListener listner) {
        mListeners.remove(listner);
    }

    /** True once the account has a user name and a password. */
    @Override
    public boolean isLogedin() {
        Settings settings = VippieApplication.getSettings();
        return !TextUtils.isEmpty(settings.getUserName()) && !TextUtils.isEmpty(settings.getPassword());
    }
}
