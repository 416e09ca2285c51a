/*
 * Shows a location event as the location label from EmojiMap and loads a 300 by 300 map image for
 * its coordinates.
 */
package unique.packagename.events.tiny.entry;

import android.util.Log;
import android.view.View;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.util.EmojiMap;

public class LocationTinyEventEntry extends TinyEventEntry {

	private static final String TAG = LocationTinyEventEntry.class.getSimpleName();
	
	@Override
	protected void setupBody(ViewHolder viewHolder) {
		viewHolder.body.setText(EmojiMap.getContent(viewHolder.body.getContext(), EventsContract.Location.CONTENT_ITEM_SUBTYPE));
	}
	
	@Override
	protected void setupImage(ViewHolder viewHolder) {
		try {
			LocationEventData locationData = (LocationEventData) viewHolder.dataReplay;
			// Coordinates come from the event itself, and the call can throw NumberFormatException
			// when they do not parse.
			String locationUri = locationData.getLocationUriString(locationData.getLatitude(), locationData.getLongitude(), 300, 300);
			viewHolder.imageLoader.displayImage(locationUri, viewHolder.image);
		} catch(NumberFormatException e) {
			// On a parse failure the load is skipped and only a warning is logged.
			Log.w(TAG, "Could not parse doubles", e);
		}
		// The image is made visible even when the load was skipped.
		viewHolder.image.setVisibility(View.VISIBLE);
	}

}
