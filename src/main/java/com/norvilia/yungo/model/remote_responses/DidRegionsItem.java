package com.norvilia.yungo.model.remote_responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Parcelable region entry, passed to the location search in a Bundle.
 */
public class DidRegionsItem implements Parcelable {

	@SerializedName("id")
	private String id;

	@SerializedName("name")
	private String name;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DidRegionsItem() {
	}

	protected DidRegionsItem(Parcel in) {
		id = in.readString();
		name = in.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(name);
	}

	@Override
	public int describeContents() {
		return 0;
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
