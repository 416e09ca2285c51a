/*
 * Obtains a single location fix and passes it to registered listeners, and also packs and unpacks
 * map markers as a text chat message. Constructing it registers the instance as a broadcast
 * receiver for its own action. requestForLocation asks the location service to fire that action
 * once through a PendingIntent and arms a 15 second handler timeout that cancels the request.
 * onReceive replaces the timeout with an immediate cancel and passes the Location to every
 * listener, while release undoes the registration. The static methods build and parse the message
 * form: the prefix, then Base64 of a JSON array of markers ending with a zoom object, then "']".
 */
package unique.packagename.features.geolocation;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GeolocationManager extends BroadcastReceiver {

	/**
	 * Marks a chat message as a location message; parseLocationMessage returns nothing for any
	 * message without it.
	 */
	public static final String LocationMessagePREFIX = "~[LOC J:'";

	private CopyOnWriteArrayList<String> addresses;

	private LocationManager mLocationMgr;
	private final String intentName = "unique.packagename.geolocation.LocationReceived";
	private LinkedList<IGeolocationListener> listeners;
    private Criteria criteria;
	
	/**
	 * PendingIntent of the latest request, null until the first requestForLocation; both the
	 * timeout and release cancel updates through it.
	 */
	private PendingIntent myLocationIntent;

	/** Geolocation timeout */
	private static final int GPS_TIMEOUT = 15000;
	private static final int MSG_REMOVE_GPS_REQUEST = 0;
	
	/**
	 * Built with the constructing thread's Looper, so the manager must be created on a thread that
	 * has one; timeouts run on that thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_REMOVE_GPS_REQUEST: //on location receive timeout
				// Runs after GPS_TIMEOUT if no fix came, or at once from onReceive; either way the
				// pending request is cancelled.
				mLocationMgr.removeUpdates(myLocationIntent);
				break;
			}
			return false;
		}
	});
	
	public GeolocationManager() {
		mLocationMgr = (LocationManager)VippieApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
		listeners = new LinkedList<IGeolocationListener>();
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

		addresses = new CopyOnWriteArrayList<String>();
		VippieApplication.getContext().registerReceiver(this, new IntentFilter(intentName));

	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle b = intent.getExtras();
		// The location service puts the fix under KEY_LOCATION_CHANGED in the broadcast extras.
		Location location = (Location) b.get(LocationManager.KEY_LOCATION_CHANGED);
		
		//remove pending timeout
		mHandler.removeMessages(MSG_REMOVE_GPS_REQUEST);
		// Swaps the delayed timeout for an immediate one so the request is removed as soon as a
		// fix arrives.
		mHandler.sendEmptyMessage(MSG_REMOVE_GPS_REQUEST);

        onLocationReceived(location);
	}
	
	public void requestForLocation(int minAccuracy) {
        //TODO min accuracy is ignored
        String provider = mLocationMgr.getBestProvider(criteria, true);
        Log.d("Geolocation Provider = " + provider);

		Intent intent = new Intent(intentName);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, so a
		// new request replaces the old one instead of adding a second.
		myLocationIntent = PendingIntent.getBroadcast(VippieApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mLocationMgr.requestSingleUpdate (LocationManager.NETWORK_PROVIDER, myLocationIntent);

		//set timeout
		mHandler.removeMessages(MSG_REMOVE_GPS_REQUEST);
		mHandler.sendEmptyMessageDelayed(MSG_REMOVE_GPS_REQUEST, GPS_TIMEOUT);
	}

    public Location getLastKnownLocation(String provider) {
        Location location = mLocationMgr.getLastKnownLocation (provider);
        return location;
    }

	public void addListener(IGeolocationListener listenr) {
		if (listeners != null) {
			listeners.add(listenr);
		}
	}
	
	public void removeListener(IGeolocationListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Passes 100 as the accuracy, which requestForLocation does not use.
	 */
	public void sendLocationToAddress(String address) {
		addresses.add(address);
		requestForLocation(100);
	}

	public void release() {
		//remove pending timeout
		mHandler.removeMessages(MSG_REMOVE_GPS_REQUEST);
		// Null when no request was ever made, so there is nothing to cancel.
		if (myLocationIntent != null) {
			mLocationMgr.removeUpdates(myLocationIntent);
		}

		listeners.clear();
		addresses.clear();

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so release should run once per instance.
		VippieApplication.getContext().unregisterReceiver(this);
	}
	
	/**
	 * Listeners are called in the order they were added.
	 */
	private void onLocationReceived(Location location) {
	    Log.d ("Geolocation onLocationReceived:" + location);
		if (listeners != null) {
			for (IGeolocationListener listener : listeners) {
				listener.onLocationReceived(location);
			}
		}
	}
	
	public static String buildLocationMessage(JSONArray myJson) throws UnsupportedEncodingException {
		// NO_WRAP keeps the Base64 on one line, so it sits as a single run between the prefix and
		// the suffix.
		String messageIn64 = Base64.encodeToString(myJson.toString().getBytes("UTF-8"), Base64.NO_WRAP);
		return LocationMessagePREFIX + messageIn64 + "']";
	}
	
	public static Object[] parseLocationMessage(String message) throws JSONException {
		LinkedList<VippieMark> array = new LinkedList<VippieMark>();
		String mark;
		float zoomLevel = 0;
		
		if (message.startsWith(LocationMessagePREFIX)) {
			// Drops the prefix and the two characters of the "']" suffix; for prefix + "X" + "']"
			// this leaves "X".
			mark = message.substring(LocationMessagePREFIX.length(), message.length() -2);
			String messageInUTF = new String(Base64.decode(mark, Base64.NO_WRAP));
			Log.d("xxxA Map is " + messageInUTF);
			JSONArray jArray = new JSONArray(messageInUTF);

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject temp = jArray.getJSONObject(i);

                // The zoom object carries only "z", and if several appear the last one wins. Any
                // other entry must have "lo" and "la", or getDouble throws JSONException.
                if (temp.has("z")) {
                    zoomLevel = (float) temp.getDouble("z");

                } else {
                    String text = "";
                    if (temp.has("d")) {
                        text = temp.getString("d");
                    }
                    VippieMark marker = new VippieMark(temp.getDouble("lo"), temp.getDouble("la"), text);
                    array.add(marker);
                }
            }
		}
		
		// Index 0 holds the marker list and index 1 the zoom as a boxed Float; a message without
		// the prefix gives an empty list and 0.
		return new Object[]{array, zoomLevel};
	}	
	
	/**
	 * Every marker object gets the same place url, name and address, and a null argument leaves
	 * its key out. Two markers at zoom 12 give three objects: the two markers, then {"z":12}.
	 * Returns null if put rejects a value, such as a NaN coordinate.
	 */
	public static JSONArray createLocationInJsonFormat(List<VippieMark> markers, float zoomLevel, String placeName, String placeUrl, String placeAddress) {
		
		JSONArray myJson = new JSONArray();
	 
		try {
			for (VippieMark vippieMark : markers) {
                JSONObject single = new JSONObject();
                single.put("la", vippieMark.getLatitude());
                single.put("lo", vippieMark.getLongitude());
                single.put("d", vippieMark.getText());
                single.put("u", placeUrl);
                single.put("n", placeName);
                single.put("a", placeAddress);
                myJson.put(single);
            }

            JSONObject last = new JSONObject();
            last.put("z", zoomLevel);

            myJson.put(last);

        } catch (JSONException e) {
			Log.e("Error when creatin JSONArray from location markers", e);
			return null;
		}

        Log.d("LocationMessage in JSON FORAMT = " + myJson.toString());
		return myJson;
	}
}
