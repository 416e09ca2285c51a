/*
 * Feeds a list view with place rows, each showing the place's name, its address and an icon that
 * the shared image loader fetches from the place's icon URL. Rows reuse recycled views through a
 * ViewHolder kept as the view tag. The adapter keeps the list it is constructed with rather than a
 * copy, so changes to that list show once the view is notified.
 */
package unique.packagename.features.geolocation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

class LocationsAdapter extends BaseAdapter {

	private ImageLoader mImageLoader;
	private LayoutInflater mLayoutInflater;
	private List<PlaceItem> addresses = new ArrayList<PlaceItem>();

	private class ViewHolder {
		TextView address;
		TextView name;
		ImageView avatar;
	}
	
	public LocationsAdapter(Context context, List<PlaceItem> adr) {
		mImageLoader = AppImageLoader.getInstance();
		addresses = adr;
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Compares with equals and keeps scanning, so with duplicates the last matching index is
	 * returned; -1 if none matches.
	 */
	public int getPlacePosition(PlaceItem place) {
		int position = -1;
		for(int pos = 0; pos < addresses.size(); pos++) {
			if (addresses.get(pos).equals(place)) {
				position = pos;
			}
		}
		return position;
	}
	
	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public PlaceItem getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// This a new view we inflate the new layout
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.location_list_row,
					null);

			// Gets the views from the layout
			holder.address = (TextView) convertView
					.findViewById(R.id.map_row_address);
			holder.name = (TextView) convertView
					.findViewById(R.id.map_row_name);

			holder.avatar = (ImageView) convertView
					.findViewById(R.id.map_row_avatar);

		} else {
			// View is re-used no need for inflating a new layout
			// Gets the ViewHolder we already know
			holder = (ViewHolder) convertView.getTag();
		}

		// Set the view Tag
		convertView.setTag(holder);

		// Gets the place item
		final PlaceItem place = addresses.get(position);

        Log.d("MapActivity place details url: " + place.getUrl());

		holder.name.setText(place.getName());
		holder.address.setText(place.getAddress());

		// A recycled row's avatar is requested again here for the place at its new position.
		mImageLoader.displayImage(place.getIconUrl(), holder.avatar);

		return convertView;
	}
	
	@Override
	public boolean isEmpty() {
		return addresses.isEmpty();
	}

}
