/*
 * Callback that receives the reporting monitor, connection availability and a context.
 */
package unique.packagename.util.connection;

import android.content.Context;

public interface INetworkConnectionMonitorListener
{
    void onNetworkConnectionStateChanged(INetworkConnectionMonitor monitor,
            boolean connectionAvailable, Context context);
}
