/*
 * Callback for anything that wants the one-off location fix from GeolocationManager.
 */
package unique.packagename.features.geolocation;

import android.location.Location;

public interface IGeolocationListener {
	public void onLocationReceived(Location location);
}
