package unique.packagename.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	/**
	 * True when a network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		return connectedNetwork(context) != null;
	}

	/**
	 * The active network when it is connected, else null.
	 */
	public static NetworkInfo connectedNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info : null;
	}
}
