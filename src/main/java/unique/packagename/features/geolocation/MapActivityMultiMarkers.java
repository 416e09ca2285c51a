/*
 * Shows the location messages exchanged with one chat number as markers on the map inherited from
 * MapActivity. onCreate reads the number and chat type from the launching intent and starts a
 * loader whose id is the ordinal of the matching entry type. onCreateLoader maps that id back to a
 * query on the message or group chat table, ordered by timestamp. On each load, old markers are
 * removed and one marker is added for each row with a known event factory, drawn as an icon with
 * the sender's name, avatar and relative time. The camera is then set to frame the markers.
 */
package unique.packagename.features.geolocation;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.jalvatra.contacts.Contact;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class MapActivityMultiMarkers extends MapActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String SET_CONTACT_NUMBER = "contactnumber";
    public static final String SET_CHAT_TYPE = "chattype";

    private static final String SELECTIONS_FREE_CHAT = "number=? AND subtype in (1)";

    private static final String SELECTIONS_GROUP_CHAT = "number=? AND subtype in (1)";

    private String mNumber;

    private PolicyOptionsChatFragment.ChatType chatType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mNumber = getIntent().getStringExtra(SET_CONTACT_NUMBER);
        chatType = (PolicyOptionsChatFragment.ChatType) getIntent().getExtras().get(SET_CHAT_TYPE);
        chatType = (PolicyOptionsChatFragment.ChatType) getIntent().getSerializableExtra(SET_CHAT_TYPE);

        EntryProvider.Type filterType;

        // Any chat type other than FREE_CHAT, including a missing extra, is treated as a group
        // chat.
        if (chatType == PolicyOptionsChatFragment.ChatType.FREE_CHAT) {
            filterType = EntryProvider.Type.MESSAGE;
        } else {
            filterType = EntryProvider.Type.GROUP_CHAT;
        }

       // The loader id carries the entry type; onCreateLoader reads it back with values()[id], so
       // both must use the same enum.
       getSupportLoaderManager().initLoader(filterType.ordinal(), null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;

        // Types other than MESSAGE and GROUP_CHAT leave the loader null.
        EntryProvider.Type type = EntryProvider.Type.values()[id];
        String sortOrder = "timestamp";

        switch (type) {

            case MESSAGE:
                loader = new CursorLoader(getContext(), EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION, SELECTIONS_FREE_CHAT,
                        new String[]{mNumber}, sortOrder);

                break;
            case GROUP_CHAT:
                loader = new CursorLoader(getContext(), EventsContract.GroupChat.CONTENT_URI, EventsContract.DataColumns.PROJECTION, SELECTIONS_GROUP_CHAT,
                        new String[]{mNumber}, sortOrder);
                break;
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        Log.d("onLoadFinished", cursor.toString());

        // Markers from an earlier load are removed first, since a CursorLoader delivers a fresh
        // cursor whenever the queried data changes.
        if (receivedMarkers != null) {
            for (Marker oldMarker : receivedMarkers) {
                oldMarker.remove();
            }
            receivedMarkers = null;
        }

        while (cursor.moveToNext()) {

            // Skip rows whose type and subtype have no event factory
            IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));

            if (factory == null) {
                Log.w("TAG", "Cannot found factory for type:"
                        + cursor.getInt(6) + " and subtype:"
                        + cursor.getInt(7));
                continue;
            }

            LocationEventData locationData = new LocationEventData(cursor);

            String title = " ";

            if (!StringUtils.isNullOrEmpty(locationData.getText())) {
                title = locationData.getText();
            }

            Marker marker = mMap.addMarker(new MarkerOptions().title(title).icon(getBitmapDescriptorMarker(locationData))
                    .position(new LatLng(locationData.getLatitude(), locationData.getLongitude())));

            askForAddresForMarker(marker);

            if (receivedMarkers == null) {
                receivedMarkers = new LinkedList<>();
            }

            receivedMarkers.add(marker);

        }

        // Gets null when no row produced a marker, which setZoomLevel ignores.
        setZoomLevel(receivedMarkers);

    }

    /**
     * Left empty; on this screen the camera is placed by setZoomLevel once the markers load.
     */
    @Override
    protected void setupStartMoveCamera() {

    }

    /**
     * One marker: centre on it at zoom 10. None or null: leave the camera alone. Two or more: fit
     * all their positions in a bounds box, waiting for a layout pass because the sized
     * newLatLngBounds needs the map view's measured width and height.
     */
    public void setZoomLevel(final LinkedList<Marker> receivedMarkers) {

        if (receivedMarkers != null && receivedMarkers.size() == 1) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(receivedMarkers.get(0).getPosition(), 10F));
            return;
        } else if (receivedMarkers == null || receivedMarkers.size() <= 1) {
            return;
        }

        final LatLngBounds.Builder builder = LatLngBounds.builder();

        for (int i = 0; i < receivedMarkers.size(); i++) {
            builder.include(receivedMarkers.get(i).getPosition());
        }



        ViewTreeObserver treeObserver = mapLayout.getViewTreeObserver();
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                if (mMap != null) {

                    // Pixels kept clear between the bounds and each edge of the map view.
                    int padding = 300;

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), findViewById(
                            R.id.map).getWidth(), findViewById(R.id.map).getHeight(), padding);

                    mMap.moveCamera(cameraUpdate);
                    // Removed after the first successful run so later layout passes do not move
                    // the camera again; while mMap is null it stays and retries on the next
                    // layout.
                    mapLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });
    }

    @Override
    protected GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
        return null;
    }

    /**
     * Renders the marker view into a bitmap; the transparent background leaves only the view's own
     * drawing.
     */
    protected BitmapDescriptor getBitmapDescriptorMarker(LocationEventData locationEventData) {
        IconGenerator iconGenerator = new IconGenerator(this);
        iconGenerator.setBackground(UIHelper.getDrawableProperWay(this, R.drawable.transparent_bg));
        iconGenerator.setContentView(getMarkerView(locationEventData));
        Bitmap icon = iconGenerator.makeIcon();
        return BitmapDescriptorFactory.fromBitmap(icon);
    }

    private View getMarkerView(LocationEventData locationEventData) {
        View markerView = getLayoutInflater().inflate(R.layout.map_marker, null);
        // Looks the display name up as a phone number; when no contact comes back, the title falls
        // back to the event's display name.
        Contact contact = fetchContact(locationEventData.getDisplayName());

        // Outgoing messages are labelled with the "me" string and get the user's own avatar
        // instead of a contact's.
        if (!locationEventData.isIncoming()) {
            ((TextView) markerView.findViewById(R.id.map_title)).setText(getString(R.string.message_me));
        } else {
            ((TextView) markerView.findViewById(R.id.map_title)).setText(contact != null ? contact.getDisplayName() : locationEventData.getDisplayName());
        }

        ((TextView) markerView.findViewById(R.id.map_address)).setText(formatTime(new Date(locationEventData.getTimestamp())));

        setAvatar(contact, (ImageView) markerView.findViewById(R.id.map_marker_avatar), locationEventData);

        return markerView;
    }



    /**
     * Relative to now at minute resolution, for example five minutes ago. The text is drawn into
     * the marker bitmap, so it stays as it was at load time.
     */
    private String formatTime(Date date) {

        CharSequence lastSeen = DateUtils.getRelativeTimeSpanString(date.getTime(), Calendar.getInstance().getTimeInMillis(),
                DateUtils.MINUTE_IN_MILLIS);
        return lastSeen.toString();
    }



    private void setAvatar(Contact contact, ImageView avatarIcon, LocationEventData locationEventData) {


        Bitmap bitmap = null;

        // Images are loaded synchronously because the view is turned into a bitmap right after
        // this returns, so a later load would not appear.
        if (locationEventData.isIncoming()) {

            if (contact != null) {
                bitmap = AppImageLoader.getInstance().loadPhotoSync(contact.getThumbnailUri(), getContext(), contact.getDisplayName());
                avatarIcon.setImageBitmap(bitmap);
            } else {
                bitmap = AppImageLoader.getInstance().loadPhotoSync(null, getContext(), locationEventData.getDisplayName());
                avatarIcon.setImageBitmap(bitmap);
            }
        } else {
            setMyOwnAvatarImage(avatarIcon);
        }
    }

    private void setMyOwnAvatarImage(ImageView avatarIcon) {
        String uri = AvatarManager.getInstance().getMyAvatarUri();
        Bitmap bitmap = AppImageLoader.getInstance().loadPhotoSync(uri, getContext(), getString(R.string.message_me));
        avatarIcon.setImageBitmap(bitmap);
    }

    private Contact fetchContact(String displayName) {

        return ContactsDAOProvider.getProvider().fetchByPhoneNumber(displayName, false);
    }


}
