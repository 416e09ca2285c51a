package com.norvilia.yungo.model.remote_responses;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable region entry, passed to the location search in a Bundle. Same fields as a city entry.
 */
public class DidRegionsItem extends CitiesItem {

	public DidRegionsItem() {
	}

	protected DidRegionsItem(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<DidRegionsItem> CREATOR = new Parcelable.Creator<DidRegionsItem>() {
		public DidRegionsItem createFromParcel(Parcel in) {
			return new DidRegionsItem(in);
		}

		public DidRegionsItem[] newArray(int size) {
			return new DidRegionsItem[size];
		}
	};
}
