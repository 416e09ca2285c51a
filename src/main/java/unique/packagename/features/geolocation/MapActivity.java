/*
 * Shows a Google map that either displays location markers passed in through the intent or, when
 * the caller asks for a result, lets the user pick one point and returns it. Setup runs in two
 * stages: onCreate builds a Places client and wires the views, then the map fragment delivers the
 * map to onMapReady, which reads the extras and installs the map listeners. In picking mode, taps,
 * long presses, the first location fix, search suggestions and nearby-place picks all clear the
 * map and place one marker. Each new marker starts a nearby-places fetch and a background reverse
 * geocode that fills its snippet. Places results come back through onPlaces and go through
 * mHandler, which adds place markers and fills the nearby list. The send menu item or a
 * nearby-place pick packs the markers, zoom and optional place details into the result intent and
 * finishes the activity.
 */
package unique.packagename.features.geolocation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.registration.RegistrationDialogProvider;

public class MapActivity extends VippieActionBarActivity implements
		PlacesWebApiHelper.IOnPlacesLoadedListener, OnMapReadyCallback,
		IGeolocationListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationChangeListener {

	/**
	 * Extra key used in both directions: on input it holds a boolean that turns on picking mode,
	 * and on output it holds the list of VippieMark results written by sendLocation.
	 */
	public static final String INTENT_MARKERS_TO_SEND = "intent_markers";
	/**
	 * On input, setupStartMoveCamera uses this float zoom to frame the first received marker; on
	 * output, sendLocation writes the current camera zoom under it.
	 */
	public static final String INTENT_RECEIVED_ZOOM = "intent_zoom";
	/**
	 * Input list of VippieMark that putMarkersOnMap draws as received markers.
	 */
	public static final String INTENT_MARKERS_RECEIVED = "intent_received_markers";
    /**
     * This and the two keys below are output extras, written only when the result comes from a
     * picked nearby place.
     */
    public static final String INTENT_PLACE_URL = "intent_place_url";
	public static final String INTENT_PLACE_NAME = "intent_place_name";
    public static final String INTENT_PLACE_ADDRESS = "intent_place_address";


	/**
	 * True when the caller asked for a result. It gates map editing, the send menu item and
	 * automatic marking of the first location fix.
	 */
	private boolean startForResult = false;

	/**
	 * Zoom used when the camera follows the first my-location fix; search results and the centre
	 * button use 15 instead.
	 */
	public static final float DEFAULT_ZOOM_LEVEL = 14f;

	/**
	 * It is assigned only in onMapReady, so the click handlers wired in initMap assume the map has
	 * arrived before the user taps.
	 */
	protected GoogleMap mMap; // Might be null if Google Play services APK is
	// not available.

	protected RelativeLayout mapLayout;

	protected Fragment mapFragment;

	/**
	 * Markers drawn from the input extras, kept in list order; the list is created lazily, so it
	 * stays null when no markers were received.
	 */
	protected LinkedList<Marker> receivedMarkers;

	protected View sendSection;

	/**
	 * Connected in onStart and disconnected in onStop; FetchUrlForPlace uses it to look up places
	 * by id.
	 */
	private GoogleApiClient mGoogleApiClient;
	private LocationsAdapter mLocationsAdapter;

	private AutoCompleteTextView autocompleteTextView;
	private AutoAddresCompleteAdapter autoCompleteAdapter;

	/**
	 * Title editor for the active marker; addNewMarkerAtPositionAndClearOld copies its text onto
	 * each replacement marker.
	 */
	private EditMarkerTitleFragment editTitleFragment;
	private FragmentManager fm;
	private GeolocationManager geoMgr;
	/**
	 * Tracks each current marker against whether its info window counts as shown; its put and
	 * remove also switch the send menu item on and off.
	 */
	private MarkerHashMap<Marker, Boolean> mMarkers;

	private MenuItem sendItem;
	/**
	 * Text of the last chosen suggestion. Picking a suggestion sets the view's text, and the text
	 * watcher compares against this value so that doing so starts no new search.
	 */
	private String mCurrentInputSearch;

	private ListView mNearbyLocationsList;
	private LinearLayout mMapTypeOptions;
	private ImageView mCenterMapFab;
	/**
	 * Dialog asking the user to enable GPS; onPause cancels it.
	 */
	private AlertDialog mGpsDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initMap so that later setup sees the mode; extractDataFromBundle reads it
		// again once the map is ready.
		startForResult = getIntent().getExtras().getBoolean(INTENT_MARKERS_TO_SEND, false);
		setContentView(R.layout.map_activity);
		// The client is only built here; the connection starts in onStart.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Places.GEO_DATA_API).addApi(Places.PLACE_DETECTION_API)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

		initMap();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked; when it is off, the dialog prompting to enable it is
		// shown on every post-create.
		boolean gpsEnabled = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!gpsEnabled) {
			mGpsDialog = RegistrationDialogProvider.getEnableGPSDialog(this).show();
		}
	}

	/**
	 * Runs only when Play services are available; otherwise areGoogleServicesOk shows an error
	 * dialog and no view is wired. The map is requested asynchronously in initUI and arrives later
	 * through onMapReady.
	 */
	private void initMap() {
		if (areGoogleServicesOk()) {
			initUI();
			autocompleteTextView = (AutoCompleteTextView) findViewById(R.id.map_activity_autocomplete_tv);
			autocompleteTextView.setAdapter(autoCompleteAdapter  = new AutoAddresCompleteAdapter(MapActivity.this, R.layout.map_auto_complete_row));
			// Suggestions drop down only after six characters, while the watcher below starts
			// searches from three.
			autocompleteTextView.setThreshold(6);
			sendSection = findViewById(R.id.send_section);
			mapLayout = (RelativeLayout) findViewById(R.id.map_layout);

            mCenterMapFab = (ImageView) findViewById(R.id.center_map_fab);
			if (mCenterMapFab != null) {
				mCenterMapFab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the map's own my-location fix, so the button does nothing until a
						// fix exists.
						Location location = mMap.getMyLocation();
						if (location != null) {
							moveCameraTo(location);
						}
					}
				});
			}

			mMapTypeOptions = (LinearLayout) findViewById(R.id.map_type_options);
			mNearbyLocationsList = (ListView) findViewById(R.id.map_nearby_locations);

			mNearbyLocationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Picking a nearby place replaces all markers with one at that place, then the
					// result is sent once the place details lookup answers.
					PlaceItem place = mLocationsAdapter.getItem(position);
					LatLng point = place.getLatLng();
					// noanimateMarker clears the map and starts a fresh nearby-places fetch and
					// address lookup for this point.
					Marker marker = noanimateMarker(point);
					LinkedList<VippieMark> list = new LinkedList<VippieMark>();
					list.add(new VippieMark(marker));
					FetchUrlForPlace(place, list);
				}
			});

			TextView mMapModeNormal = (TextView) findViewById(R.id.map_menu_normal);

			if (mMapModeNormal != null) {
				mMapModeNormal.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each map-type option also collapses the options panel after switching.
						mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						setMapOptionsVisible(false);
					}
				});
			}

			TextView mMapModeHybrid = (TextView) findViewById(R.id.map_menu_terrain);

			if (mMapModeHybrid != null) {
				mMapModeHybrid.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
						setMapOptionsVisible(false);
					}
				});
			}

			TextView mMapModeSatellite = (TextView) findViewById(R.id.map_menu_satellite);

			if (mMapModeSatellite != null) {
				mMapModeSatellite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						setMapOptionsVisible(false);
					}
				});
			}

			// Subclasses can supply their own info window by overriding getInfoWindowAdapter; null
			// keeps the map's default.
			GoogleMap.InfoWindowAdapter infoWindowAdapter = getInfoWindowAdapter();

			if (infoWindowAdapter != null) {
				mMap.setInfoWindowAdapter(infoWindowAdapter);
			}

			forceHideKeyboard();
			setListeners();
		}
	}

	protected GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
		return null;
	}

	/**
	 * Looks up the place by id only to copy its website into the PlaceItem. sendLocation runs
	 * whether or not the lookup succeeds, so a failed lookup still finishes the activity, just
	 * without a URL; the buffer is released afterwards.
	 */
	private void FetchUrlForPlace(final PlaceItem place, final LinkedList<VippieMark> list) {
		Places.GeoDataApi.getPlaceById(mGoogleApiClient, place.getId())
				.setResultCallback(new ResultCallback<PlaceBuffer>() {
					@Override
					public void onResult(@NonNull PlaceBuffer places) {
						// Only the first entry of the buffer is used.
						if (places.getStatus().isSuccess() && places.getCount() > 0) {
							final Place myPlace = places.get(0);
                            if (myPlace.getWebsiteUri() != null) {
                                place.setUrl(myPlace.getWebsiteUri().toString());
                            }
							Log.i("MapActivity Place found: " + myPlace.getName());
						} else {
							Log.e("MapActivity Place not found");
						}

						sendLocation(list, place);
						places.release();
					}
				});
	}

	private void setMapOptionsVisible(boolean setVisible) {
		mMapTypeOptions.setVisibility(setVisible ? View.VISIBLE : View.GONE);
	}

	private boolean isViewVisible(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	private void forceHideKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(autocompleteTextView.getWindowToken(), 0);
	}

	// if we used redirect from other activity or we are using from that
	// activity, then we can set received data
	private void extractDataFromBundle() {
		// Called from onMapReady, so mMap is set here; the bundle must hold the extras because no
		// null check is made.
		Bundle bundle = getIntent().getExtras();
		startForResult = getIntent().getExtras().getBoolean(INTENT_MARKERS_TO_SEND, false);

		// In viewer mode the send item is hidden if the menu already exists, otherwise
		// onCreateOptionsMenu hides it; in picking mode the first location fix drives the camera.
		if (!startForResult) {
			if (sendItem != null) {
				sendItem.setVisible(false);
			}
		} else {
			mMap.setOnMyLocationChangeListener(this);
		}

		// The my-location layer is on in both modes; the built-in button is turned off in
		// onMapReady and custom buttons are used instead.
		mMap.setMyLocationEnabled(true); // my location enable!

		if (bundle.containsKey(INTENT_MARKERS_RECEIVED)) { // received

			// Unchecked cast: the extra must hold a List of VippieMark.
			List<VippieMark> vippieMarks = (List<VippieMark>) bundle.get(INTENT_MARKERS_RECEIVED);
			putMarkersOnMap(vippieMarks);

			// The zoom is applied only when markers were received, because setupStartMoveCamera
			// frames the first received marker.
			setupStartMoveCamera();
		}
	}

	/**
	 * Without a zoom extra the camera is left as it is. For example, zoom 12 with the first marker
	 * at (52.2, 21.0) centres the camera on that point at zoom 12.
	 */
	protected void setupStartMoveCamera() {
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey(INTENT_RECEIVED_ZOOM)) { // zoom receiver

			float zoom = bundle.getFloat(INTENT_RECEIVED_ZOOM);
			// Takes the first marker in the order of the input list, so it needs at least one
			// received marker.
			Marker marker = receivedMarkers.get(0);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
		}
	}

	private void putMarkersOnMap(List<VippieMark> vippieMarks) {
		for (VippieMark vMarker : vippieMarks) {
			// A null or empty text becomes a single space, so every received marker gets a
			// non-empty title.
			String s = TextUtils.isEmpty(vMarker.getText()) ? " " : vMarker.getText();

			Marker marker = mMap.addMarker(new MarkerOptions().title(s).icon(getBitmapDescriptorMarker()).position(vMarker.getLatLng()));
			// Each marker gets its own background address lookup, which fills in its snippet
			// later.
			askForAddresForMarker(marker);

			if (receivedMarkers == null) {
				receivedMarkers = new LinkedList<Marker>();
			}

			receivedMarkers.add(marker);
		}
	}

	/**
	 * Scales the location drawable to 50 by 65 pixels; a new bitmap is built on every call.
	 */
	private BitmapDescriptor getBitmapDescriptorMarker() {
		BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.location);
		Bitmap b = bitmapdraw.getBitmap();
		Bitmap smallMarker = Bitmap.createScaledBitmap(b, 50, 65, false);

		return BitmapDescriptorFactory.fromBitmap(smallMarker);
	}

	private void setListeners() {

		final ImageButton searchButton = (ImageButton) findViewById(R.id.map_acitivty_search_btn);

		if (searchButton != null) {
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancels any pending delayed search and posts one to run immediately with the
					// current text, bypassing the three-character check in the watcher.
					mHandler.removeMessages(MSG_SEARCH_FOR_LOCATION);
					Message msg = mHandler.obtainMessage(MSG_SEARCH_FOR_LOCATION, autocompleteTextView.getText());
					mHandler.sendMessageDelayed(msg, 0);
				}
			});
		}
		ImageButton getUserLocationBtn = (ImageButton) findViewById(R.id.map_activity_mymapLocationButton);
		if (getUserLocationBtn != null) {
			getUserLocationBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					forceHideKeyboard();
					// Re-arms the listener, because onMyLocationChange unregisters itself after
					// the first fix.
					mMap.setOnMyLocationChangeListener(MapActivity.this);
					mMap.setMyLocationEnabled(true);
				}
			});
		}

		autocompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				forceHideKeyboard();
				Address addres = autoCompleteAdapter.getAddres(position);

				// Stored before the view's text changes, so afterTextChanged sees equal text and
				// skips the search.
				mCurrentInputSearch = autoCompleteAdapter.getItem(position);
				final LatLng latLng = new LatLng(addres.getLatitude(), addres.getLongitude());
				moveToPosition(latLng);

			}
		});

		autocompleteTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.d("xxx afterTextChanged");
				// Debounces searching: typing "Ma" clears the suggestions, while typing "Main"
				// schedules a search 700 ms later. Each further keystroke cancels and reschedules
				// it, so only a pause in typing triggers the fetch.
				if (s.length() > 2 && !s.toString().equals(mCurrentInputSearch)) {
					mHandler.removeMessages(MSG_SEARCH_FOR_LOCATION);
					// The Editable itself is passed and the handler converts it to a string only
					// when the message runs, so the search uses the text as it is at that moment.
					Message msg = mHandler.obtainMessage(MSG_SEARCH_FOR_LOCATION, s);
					mHandler.sendMessageDelayed(msg, 700);
				} else {
					autocompleteTextView.dismissDropDown();
					autoCompleteAdapter.clear();
				}

			}
		});

	}

	/**
	 * Animates to zoom 15 and places the marker only when the animation finishes; a cancelled
	 * animation, for example one interrupted by a drag, leaves no new marker.
	 */
	private void moveToPosition(final LatLng latLng) {

		CameraPosition cp = new CameraPosition.Builder().target(latLng).zoom(15f).build();
		autocompleteTextView.clearFocus();
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp), new GoogleMap.CancelableCallback() {

			@Override
			public void onFinish() {
				addNewMarkerAtPositionAndClearOld(latLng);

			}

			@Override
			public void onCancel() {

			}
		});
		autocompleteTextView.dismissDropDown();

	}

	private void sendLocation(LinkedList<VippieMark> result) {
		sendLocation(result, null);
	}

	/**
	 * Puts the marker list in as a Serializable LinkedList, together with the current zoom and,
	 * when a place is given, its name, URL and address. It then sets RESULT_OK and closes the
	 * activity.
	 */
	private void sendLocation(LinkedList<VippieMark> result, PlaceItem place) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(INTENT_MARKERS_TO_SEND, result);
		returnIntent.putExtra(INTENT_RECEIVED_ZOOM, mMap.getCameraPosition().zoom); // zoom
        if (place != null) {
            returnIntent.putExtra(INTENT_PLACE_NAME, place.getName());
            returnIntent.putExtra(INTENT_PLACE_URL, place.getUrl());
            returnIntent.putExtra(INTENT_PLACE_ADDRESS, place.getAddress());
        }
		setResult(RESULT_OK, returnIntent);
		Log.d("xxxA maps zoom on finish=" + mMap.getCameraPosition().zoom);
		finish();
	}

	private void initUI() {
		// Created before any marker exists, because the map listeners and menu handling read it.
		mMarkers = new MarkerHashMap<Marker, Boolean>();
		fm = getSupportFragmentManager();
		geoMgr = VippieApplication.getFeaturesManager().getGeolocationManager();

		editTitleFragment = (EditMarkerTitleFragment) fm.findFragmentById(R.id.map_editTitle);
		FragmentTransaction ft = fm.beginTransaction();
		// The title editor fragment comes from the layout and is shown with its own commit.
		ft.show(editTitleFragment);
		ft.commit();

		mapFragment = fm.findFragmentById(R.id.map);
		((SupportMapFragment) mapFragment).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		extractDataFromBundle();
		setMapListeners();
	}

	/**
	 * When Play services are unavailable, shows the library's error dialog with request code 1;
	 * cancelling that dialog closes the activity.
	 */
	private boolean areGoogleServicesOk() {
		boolean isOk = true;
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
		if (errorCode != ConnectionResult.SUCCESS) {
			Log.e("Is google play services available: " + errorCode);

			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 1, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					MapActivity.this.finish();
				}
			});

			dialog.show();
			isOk = false;
		}
		return isOk;
	}

	/**
	 * Protected hook that starts a background reverse geocode; the marker's snippet is updated
	 * later on the UI thread.
	 */
	protected void askForAddresForMarker(Marker marker) {
		SetAddressToMarkerAsyncTask address = new SetAddressToMarkerAsyncTask();
		address.setMarker(marker);
		address.execute();
	}

	private void setMapListeners() {
		// Registered in both modes and removed in onDestroy; onLocationReceived only logs.
		geoMgr.addListener(this);

		// All editing handlers exist only in picking mode; in viewer mode the map just displays
		// the markers.
		if (startForResult) {

			mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng point) {
					handleSetMarkerToPoint(point);
				}
			});

			mMap.setOnMyLocationChangeListener(this);
			mMap.setOnMapClickListener(this);

			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {

					if (mMarkers == null) {
						Log.e("Marker shouldn't be null!");
						mMarkers = new MarkerHashMap<Marker,Boolean>();
					}

					// A marker that is not a key in mMarkers counts as having its info window
					// hidden.
					boolean wasInfoWindowVisiable = Boolean.TRUE.equals(mMarkers.get(marker));
					// Each info-window click flips the stored flag for the marker and makes it the
					// title editor's active marker.
					Log.d("MapActivity: wasInfoWindowVisiable: "
							+ wasInfoWindowVisiable);

					mMarkers.put(marker, !wasInfoWindowVisiable);
					editTitleFragment.setActiveMarker(marker);

					LatLng markerPos = marker.getPosition();

					// When the shifted target already equals the camera target, the keyboard opens
					// at once; otherwise the camera pans first and the keyboard opens when the pan
					// finishes.
					boolean positionEquals = fixPositionToFitMarkerOnScreen(markerPos).equals(mMap.getCameraPosition().target);
					if (positionEquals) {
						editTitleFragment.showKeyboardOnEditText();
					}
					else {
						mMap.animateCamera(CameraUpdateFactory.newLatLng(fixPositionToFitMarkerOnScreen(markerPos)),new GoogleMap.CancelableCallback() {

							@Override
							public void onFinish() {
								editTitleFragment.showKeyboardOnEditText();
							}

							@Override
							public void onCancel() {
							}
						});
					}
				}
			});

			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					editTitleFragment.setActiveMarker(marker);
					// Returning false below keeps the map's default click behaviour, which centres
					// the camera and opens the info window.
					mMarkers.put(marker, true);

					// Place markers carry their PlaceItem as a tag; for them the nearby list is
					// scrolled to the matching row instead of looking up an address.
					if (marker.getTag() != null) {
						//there is no address, but we can use information about place
                        PlaceItem place = (PlaceItem)marker.getTag();
                        mNearbyLocationsList.setVisibility(View.VISIBLE);
                        int position = mLocationsAdapter.getPlacePosition(place);
                        mNearbyLocationsList.smoothScrollToPosition(position);
					}
                    else if (TextUtils.isEmpty(marker.getSnippet())) {
                        askForAddresForMarker(marker);
                    }

					return false;
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The GPS dialog is shown again only from onPostCreate.
		if (mGpsDialog != null) {
			mGpsDialog.cancel();
		}
	}

	/**
	 * The return position is drawn to put markers in the middle of the screen
	 * and to avoid keyboard when it is shown
	 */
	private LatLng fixPositionToFitMarkerOnScreen(LatLng pos) {
		Projection proj = mMap.getProjection();
		// Works in screen pixels: with the marker at y=800 and a 200 px margin, the returned point
		// sits at y=600. Centring the camera on that point leaves the marker 200 px below the
		// centre.
		Point p1 = proj.toScreenLocation(pos);
		int topMargin = getResources().getDimensionPixelSize(R.dimen.map_top_margin_for_marker_in_edit_mode);
		p1.y = p1.y - topMargin;

		return proj.fromScreenLocation(p1);
	}

	@SuppressWarnings("unused")
	private void removeMapListeners() {
		if (geoMgr != null) {
			geoMgr.removeListener(this);
		}
		if (mMap != null) {
			mMap.setOnMapLongClickListener(null);
			mMap.setOnMyLocationChangeListener(null);
			mMap.setOnMapClickListener(null);
			mMap.setOnInfoWindowClickListener(null);
		}
	}

	/** operation: 0 hides, 1 shows, 2 toggles the fragment */
	public void toggleFragmentShowHide(Fragment fragment, int operation) {

		// Every call commits its own fade-animated transaction, even when the fragment already has
		// the requested state or the operation value is unknown.
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		switch (operation) {

			case 1: {
				if (fragment.isHidden()) {
					ft.show(fragment);

				}
				break;
			}
			case 0: {
				if (!fragment.isHidden()) {
					ft.hide(fragment);
				}
				break;
			}

		case 2: {
			// For the toggle case the break inside this branch skips the hide below.
			if (fragment.isHidden()) {
				ft.show(fragment);
				break;
			}
			ft.hide(fragment);
			break;
		}
		default:
			break;
		}
		ft.commit();
	}

	@Override
	public void onMapClick(LatLng point) {
		handleSetMarkerToPoint(point);
	}

	private void handleSetMarkerToPoint(LatLng point) {
		// Hides every info window flagged as shown before the markers are replaced.
		for (Marker m : mMarkers.keySet()) {
			if (mMarkers.get(m)) {
				mMarkers.put(m, false);
				m.hideInfoWindow();
			}
		}

		addNewMarkerAtPositionAndClearOld(point);
	}

	private Marker addNewMarkerAtPositionAndClearOld(LatLng point) {
		// The title is read before clearing, so the new marker keeps the text from the title
		// editor.
		String title = editTitleFragment.getActiveText();

		// Clearing both the map and the tracking map leaves at most one tracked marker afterwards.
		mMap.clear();
		mMarkers.clear();

		Marker marker = noanimateMarker(point);
		marker.setTitle(title);

		// Putting the marker in also enables the send menu item through MarkerHashMap.
		mMarkers.put(marker, true);
		forceHideKeyboard();
		return marker;
	}

	private void moveCameraTo(final Location location) {
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15f);

		mMap.animateCamera(cameraUpdate);
	}

	/**
	 * Clears the map, adds a scaled location marker, then starts a nearby-places fetch whose
	 * results arrive through onPlaces and an address lookup that fills the snippet.
	 */
	private Marker noanimateMarker(LatLng point) {

		mMap.clear();
		BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.location);
		Bitmap b = bitmapdraw.getBitmap();
		Bitmap smallMarker = Bitmap.createScaledBitmap(b, 50, 65, false);

		Marker m = addMarker(point, smallMarker);
		new PlacesWebApiHelper().fetchPlaces(m.getPosition(), this);
		askForAddresForMarker(m);
		m.showInfoWindow();
		return m;
	}

	private Marker addMarker(LatLng point, Bitmap b) {
		return mMap.addMarker(new MarkerOptions().position(point).icon(getBitmapDescriptorMarker()));
	}

	private Marker addMarker(LatLng point, int icon) {
		return mMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(icon)));
	}

	/**
	 * Place markers use their own drawable and carry the PlaceItem as a tag, which onMarkerClick
	 * reads to find the matching list row.
	 */
	private Marker addMarkerForPlace(PlaceItem place) {
		Marker m = addMarker(place.getLatLng(), R.drawable.map_marker_place);
		m.setTag(place);
		m.showInfoWindow();
		return m;
	}

	/**
	 * Asks the Geocoder for up to 5 addresses; on an IOException the empty list is returned. It
	 * runs on the background thread of SetAddressToMarkerAsyncTask.
	 */
	private List<Address> getAddresses(LatLng point) {
		List<Address> adresses = new ArrayList<Address>();
		try {
			Geocoder geocode = new Geocoder(getContext());
			adresses = geocode.getFromLocation(point.latitude, point.longitude, 5);
		} catch (IOException e) {
			Log.w("Error in taking address from location", e);
		}

		return adresses;
	}

	private String getAddressString(Address address) {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
			sb.append(address.getAddressLine(i) + ", ");
		}
		sb.append(address.getAddressLine(address.getMaxAddressLineIndex()));

		return sb.toString();
	}

	/**
	 * Pause after the camera animation before the marker is placed on the location fix.
	 */
	private static final long MSG_MY_LOCATION_DELAY = 1000;
	private static final int MSG_ADD_MARKER_ON_MY_LOCATION = 0;
	private static final int MSG_SEARCH_FOR_LOCATION = 1;
	private static final int MSG_SET_LOCATION = 2;

	@Override
	public void onMyLocationChange(Location location) {
		final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM_LEVEL), 2000, new GoogleMap.CancelableCallback() {

			@Override
			public void onFinish() {
				Message msg = Message.obtain(mHandler,
						MSG_ADD_MARKER_ON_MY_LOCATION, latLng);
				mHandler.sendMessageDelayed(msg, MSG_MY_LOCATION_DELAY);
			}

			@Override
			public void onCancel() {

			}
		});

		// Unregisters as soon as the animation starts, so later fixes do not move the camera.
		mMap.setOnMyLocationChangeListener(null);
	}

	/**
	 * Moves debounced searches, the delayed location marker and places results onto the thread
	 * that runs this handler, where the map and list views are updated.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADD_MARKER_ON_MY_LOCATION: {
				// Ignored in viewer mode, so a location fix there only moves the camera.
				if (startForResult) {
					addNewMarkerAtPositionAndClearOld((LatLng) msg.obj);
				}
				break;
			}
			case MSG_SEARCH_FOR_LOCATION: {
				// Only the map's markers are removed before searching; mMarkers keeps its entries.
				mMap.clear();
				PlacesWebApiHelper placesTask = new PlacesWebApiHelper();
				// Searches by name around the current camera target; results return through
				// onPlaces.
				placesTask.fetchPlacesByName(msg.obj.toString(),mMap.getCameraPosition().target, MapActivity.this);
				break;
			}
			case MSG_SET_LOCATION:{
				// Each place gets its own marker, and a new adapter replaces whatever the nearby
				// list showed before.
				final List<PlaceItem> placesLikelihoods = (List<PlaceItem>)msg.obj;

				for (final PlaceItem placeItem : placesLikelihoods) {
					addMarkerForPlace(placeItem);
				}
				mLocationsAdapter = new LocationsAdapter(MapActivity.this.getContext(), (List<PlaceItem>) msg.obj);
				mNearbyLocationsList.setAdapter(mLocationsAdapter);
				mLocationsAdapter.notifyDataSetChanged();
				break;
			}

			default:
				break;
			}
			// Returning true marks every message as handled, including unknown codes.
			return true;
		}
	});

	/**
	 * Hiding and then showing makes the map redraw the info window with the new snippet; windows
	 * that are hidden stay hidden.
	 */
	private void refreshMarkerInfoWindow(Marker marker) {
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
			marker.showInfoWindow();
		}
	}

	/**
	 * Removing the last entry disables the send item through MarkerHashMap; the whole map is
	 * cleared whichever marker is removed.
	 */
	public void removeMarkerFromList(Marker marker) {
		mMarkers.remove(marker);
		mMap.clear();
	}

	/**
	 * Keeps the send menu item in step with the markers: it is enabled on every put and disabled
	 * when a removal leaves the map empty. clear is not overridden, so clearing leaves the item's
	 * state unchanged, and sendItem must exist before the first put.
	 */
	private class MarkerHashMap<K, V> extends HashMap<K, V> {

		@Override
		public V put(K key, V value) {
			V prevValue = super.put(key, value);
			if (!sendItem.isEnabled()) {
				sendItem.setEnabled(true);
			}
			return prevValue;
		}

		@Override
		public V remove(Object key) {
			V value = super.remove(key);
			if (size() <= 0) {
				sendItem.setEnabled(false);
			}
			return value;
		}
	}

	/**
	 * setMarker must be called before execute. The position is read in onPreExecute on the UI
	 * thread, doInBackground geocodes it, and onPostExecute writes the snippet back.
	 */
	private class SetAddressToMarkerAsyncTask extends
			AsyncTask<Void, Void, List<Address>> {

		LatLng latLng;
		Marker marker;

		@Override
		protected void onPreExecute() {
			latLng = marker.getPosition();
			super.onPreExecute();
		}

		@Override
		protected List<Address> doInBackground(Void... params) {

			return getAddresses(latLng);
		}

		@Override
		protected void onPostExecute(List<Address> addresses) {

			super.onPostExecute(addresses);
			// When no address is found, the snippet is left as it was.
			if (addresses.size() > 0) {
				String addressString = getAddressString(addresses.get(0));
				setMarkerToAdress(addressString);
			}
		}

		private void setMarkerToAdress(String addressString) {
			if (TextUtils.isEmpty(addressString)) {
				marker.setSnippet("");
			} else {
				// The snippet is the localized nearby label, a space, then the joined address.
				marker.setSnippet(
                        getResources().getString(R.string.map_nearby) + " " + addressString);
			}

			refreshMarkerInfoWindow(marker);
		}

		public void setMarker(Marker marker) {
			this.marker = marker;
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// The connection callbacks only log; lookups made before the client connects go through
		// the same client regardless.
		Log.d("MapActivity onConnected()");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("MapActivity onConnectionSuspended()");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d("MapActivity onConnectionFailed()");
	}

	@Override
	protected void onStart() {
		super.onStart();
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		// Disconnects before the superclass stop, mirroring the connect in onStart.
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		removeMapListeners();
		super.onDestroy();
	}

	@Override
	public void onLocationReceived(Location location) {
		Log.d("Your location is= " + location.toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The send item starts disabled and is enabled the first time a marker is put into
		// mMarkers.
		getMenuInflater().inflate(R.menu.maps, menu);

		sendItem = menu.findItem(R.id.send_location);

		sendItem.setEnabled(false);

		if (!startForResult) {
			sendItem.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {

		case R.id.map_menu_normal: {
			if (mMap != null) {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
			break;
		}

		case R.id.map_menu_terrain: {
			if (mMap != null) {
				mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			}
			break;
		}

		case R.id.map_menu_satellite: {
			if (mMap != null) {
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
			break;
		}

		case R.id.send_location: {

			LinkedList<VippieMark> result = new LinkedList<VippieMark>();

			// Sends one VippieMark for each tracked marker.
			for (Marker m : mMarkers.keySet()) {
				result.add(new VippieMark(m));
			}
			sendLocation(result);
			break;
		}

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onPlaces(List<PlaceItem> places) {
		Message msg = new Message();
		msg.what = MSG_SET_LOCATION;
		msg.obj = places;
		mHandler.sendMessage(msg);
	}
	/**
	 * Suggestion adapter backed by a list of Address set through setEntries; getCount and getItem
	 * read that list rather than ArrayAdapter's own storage, and a null list counts as empty.
	 */
	public class AutoAddresCompleteAdapter extends ArrayAdapter<String> {
		private List<Address> entries;
		public AutoAddresCompleteAdapter(
				Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		public void setEntries(List<Address> entries) {
			this.entries = entries;
		}
		@Override
		public int getCount() {
			return entries == null ? 0 : entries.size();
		}

		public Address getAddres(int position){
			return entries.get(position);

		}
		@Override
		public String getItem(int position) {

			// The label joins the first three address lines; for example, "1 Main St",
			// "Springfield" and "USA" give "1 Main St, Springfield, USA".
			return	entries.get(position).getAddressLine(0) + ", " + entries.get(position).getAddressLine(1) + ", "+ entries.get(position).getAddressLine(2) ;
		}
	}

	@Override
	public String getName() {
		return getString(R.string.map_activity_title);
	}
}
