/*
 * Contract for a monitor that reports Internet and Wi-Fi state and the local IP, answers one-off
 * state requests and notifies registered listeners.
 */
package unique.packagename.util.connection;

import android.content.Context;

public interface INetworkConnectionMonitor
{
    boolean isInternetConnectionActive();

    boolean isWifiConnectionActive();

    String getLocalIpAddress();

    void requestNetworkConnectionStateInfo(INetworkConnectionMonitorListener listener, Context context);

    void addListener(INetworkConnectionMonitorListener listener);

    void removeListener(INetworkConnectionMonitorListener listener);
}
