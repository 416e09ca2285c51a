/*
 * Renders a chat row for a shared location: a square static map image sized to screen width,
 * optional place text, and outgoing-message styling. Clicking opens MapActivity with one marker.
 * The values come from the event's generic data columns. data1 and data2 are parsed as
 * coordinates, data3 as the zoom extra, data4 goes into the marker, and data7 and data5 form the
 * place text. provideMapURL builds the map image URL at a fixed zoom and size, and the holder's
 * image loader displays it.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Locale;

import unique.packagename.R;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.features.geolocation.VippieMark;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;

public class LocationEventEntry extends EventEntry {

    /**
     * Log tag used for parse failures.
     */
    public static final String TAG = LocationEventEntry.class.getSimpleName();

    /**
     * Map width as a share of screen width; 0.75 of 720 pixels gives a 540 by 540 map.
     */
    private final static float VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN = 0.75f;

    private EmotIconsImageGetter mEmotIconsImageGetter;

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
        return new ViewHolder(adapterScopeCache);
    }

    public static class ViewHolder extends EventEntry.ViewHolder {
        ImageView imageMap;
        TextView placeText;
        ImageView cover;

        public ViewHolder(IEntryCache adapterScopeCache) {
            super(adapterScopeCache);
        }
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
            IEntryTypeProvider.ViewMode mode, IEntryCache adapterScopeCache) {
        View v = inflateWrappedView(inflater, parent, cursor, R.layout.location_item, mode,
                adapterScopeCache);
        ViewHolder holder = (ViewHolder)v.getTag();
        holder.imageMap = (ImageView)v.findViewById(R.id.location_image);

        holder.cover = (ImageView) v.findViewById(R.id.cover);
        // Called after imageMap and cover are found, since it resizes both.
        setScreenProportionalSquareImageView(parent, holder);

        holder.placeText = (TextView)v.findViewById(R.id.messages_list_row_text);

        holder.tinyComponent = (FrameLayout)v.findViewById(R.id.tiny_component);

        mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor, EventsSearchQuery searchQuery,
            IEntryCache entryScopeCache) {
        super.bindView(v, context, cursor, searchQuery, entryScopeCache);

        ViewHolder holder = (ViewHolder)v.getTag();

        setPlaceText(holder, context);
        setLocation(holder);

        if (!holder.data.isIncoming()) {
            int white = context.getResources().getColor(R.color.white);
            holder.date.setTextColor(white);
            holder.placeText.setTextColor(white);
            holder.cover.setImageResource(R.drawable.left_top_corner);
        }

    }

    private void setScreenProportionalSquareImageView(ViewGroup parent,
            ViewHolder holder) {
        WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();

        ViewGroup.LayoutParams layoutParams = holder.imageMap.getLayoutParams();
        layoutParams.width = (int) (
                display.getWidth() * VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN);
        layoutParams.height = layoutParams.width;

        ViewGroup.LayoutParams coverLayoutParams = holder.cover.getLayoutParams();
        // The cover gets both width and height here, for every row.
        coverLayoutParams.width = layoutParams.width;
        coverLayoutParams.height = layoutParams.height;
    }

    public void setPlaceText(ViewHolder holder, Context context) {
        // data7 alone decides visibility, so when it is empty the text is hidden even if data5 is
        // set; otherwise data7 and data5 are shown on two lines.
        if (TextUtils.isEmpty(holder.data.getData("data7"))) {
            holder.placeText.setVisibility(View.GONE);
        } else {
            holder.placeText.setVisibility(View.VISIBLE);
            holder.placeText.setText(holder.data.getData("data7") + "\n" +
                    holder.data.getData("data5"));
        }
    }

    /**
     * data2 is passed as the first coordinate and data1 as the second. A value that does not parse
     * as a double is logged and the map image is cleared.
     */
    void setLocation(ViewHolder holder) {
        try {
        String uri = provideMapURL(Double.parseDouble(holder.data.getData("data2")),
                Double.parseDouble(holder.data.getData("data1")), 300, 300);
        holder.imageLoader.displayImage(uri, holder.imageMap);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Could not parse doubles", e);
            holder.imageMap.setImageDrawable(null);
        }
    }

    private String provideMapURL(double latlitude, double longlitude, int height, int width) {
        // The %% escape emits a literal %7C, the URL-encoded separator between the marker style
        // and its position. The same two coordinates both center the map and place the marker.
        String mapsUrlStr = "http://maps.googleapis.com/maps/api/staticmap?"
                + "center=%f,%f&zoom=%d&size=%dx%d&scale=%d"
                + "&markers=color:purple%%7C%f,%f"
                + "&sensor=true&visual_refresh=true";
        final int scale = 2;
        final int zoom = 14;
        // Locale.US keeps a dot as the decimal separator, which a comma locale would otherwise
        // change; %f prints six decimal places.
        return String.format(Locale.US, mapsUrlStr, latlitude, longlitude, zoom,
                height, width, scale,
                latlitude, longlitude);
    }

    @Override
    public void onItemClick(View view, Activity activity, Object cache) {
        ViewHolder holder = (ViewHolder)view.getTag();
        // All parsing happens before startActivity, so a value that fails to parse only logs a
        // warning and the map is not opened.
        EventData data = holder.data;

        // create intent to map activity
        Intent intent = new Intent(activity, MapActivity.class);
        // init vippie marks list
        LinkedList<VippieMark> markers = new LinkedList<VippieMark>();
        // add this location to the list to be shown on map
        try {
        markers.add(new VippieMark(
                Double.parseDouble(data.getData("data1")),
                Double.parseDouble(data.getData("data2")),
                data.getData("data4"))
        );
        // attach the list to intent
        intent.putExtra("intent_received_markers", markers);
        // also send the zoom level
        intent.putExtra("intent_zoom", Float.parseFloat(data.getData("data3")));
        // start the map activity
        activity.startActivity(intent);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Could not parse location values", e);
        }
    }
}
