/*
 * Registers a connectivity receiver on the given context and passes each live connectivity
 * broadcast to a set of listeners as a single availability flag, recomputed from the active
 * network. The internet, Wi-Fi and local-address queries ask the system on every call instead of
 * caching broadcast state. The mRegistered flag makes repeated init() and release() calls
 * harmless. release() also drops every listener, so after a later init() the listeners must be
 * added again.
 */
package unique.packagename.util.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvatra.util.Log;

import unique.packagename.util.Utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Follows the connectivity broadcasts between init() and release() and tells its listeners each
 * time the connection changes (not for the state already current when init() runs).
 */
public class NetworkConnectionMonitor implements INetworkConnectionMonitor {

    private final Context mContext;
    /**
     * Copy-on-write set: adding the same listener twice keeps one entry, and the loop in onReceive
     * walks a snapshot, so a listener can add or remove listeners during its callback without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<INetworkConnectionMonitorListener> mListeners =
            new CopyOnWriteArraySet<INetworkConnectionMonitorListener>();
    /**
     * Lets init() register only once and release() unregister only what init() registered.
     */
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky broadcast replayed on registration is dropped here; callers that want the
            // current state use requestNetworkConnectionStateInfo instead.
            if (isInitialStickyBroadcast()) {
                return;
            }
            // The intent's extras are not read; availability is recomputed from the active
            // network, so a broadcast about some other network still reports the overall state.
            boolean available = isInternetConnectionActive();
            Log.d("NetworkConnectionMonitor connection available: " + available);
            for (INetworkConnectionMonitorListener listener : mListeners) {
                listener.onNetworkConnectionStateChanged(NetworkConnectionMonitor.this, available, context);
            }
        }
    };

    public NetworkConnectionMonitor(Context context) {
        mContext = context;
    }

    public void init() {
        if (!mRegistered) {
            mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mRegistered = true;
        }
    }

    public void release() {
        if (mRegistered) {
            try {
                // A receiver that the context no longer holds throws IllegalArgumentException; it
                // is only logged, and mRegistered is reset either way.
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.w("NetworkConnectionMonitor receiver was not registered");
            }
            mRegistered = false;
        }
        // Listeners are cleared even when the receiver was never registered.
        mListeners.clear();
    }

    @Override
    public boolean isInternetConnectionActive() {
        return Utils.isNetworkAvailable(mContext);
    }

    @Override
    public boolean isWifiConnectionActive() {
        NetworkInfo info = Utils.connectedNetwork(mContext);
        // Only the active, connected network counts, so a Wi-Fi link that is up but not the active
        // network gives false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return the first IPv4 address of an interface other than loopback, or null
     */
    @Override
    public String getLocalIpAddress() {
        try {
            // Interfaces are scanned in the order the system lists them and the first non-loopback
            // IPv4 address wins, so with Wi-Fi and mobile both up, that order decides the result.
            // IPv6 addresses are skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.w("NetworkConnectionMonitor cannot list interfaces: " + e);
        }
        return null;
    }

    @Override
    public void requestNetworkConnectionStateInfo(INetworkConnectionMonitorListener listener, Context context) {
        // Answers at once, on the caller's thread, with the current state, and passes the caller's
        // context straight through.
        listener.onNetworkConnectionStateChanged(this, isInternetConnectionActive(), context);
    }

    @Override
    public void addListener(INetworkConnectionMonitorListener listener) {
        // A null listener is ignored, so onReceive never calls through null.
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(INetworkConnectionMonitorListener listener) {
        mListeners.remove(listener);
    }
}
