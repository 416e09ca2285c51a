/*
 * Country record that Gson fills from JSON and that Android can pass between components as a
 * Parcelable. writeToParcel and the Parcel constructor move the five strings in one fixed order,
 * and CREATOR rebuilds instances from that stream. Equality and hashing depend only on iso2Code.
 */
package com.norvilia.yungo.model.remote_responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CountriesItem implements Parcelable {
	@SerializedName("originalName")
	private String originalName;

	@SerializedName("nativeName")
	private String nativeName;

	@SerializedName("prefix")
	private String prefix;

	@SerializedName("iso2Code")
	private String iso2Code;

	@SerializedName("name")
	private String name;

	public void setOriginalName(String originalName){
		this.originalName = originalName;
	}

	public String getOriginalName(){
		return originalName;
	}

	public void setNativeName(String nativeName){
		this.nativeName = nativeName;
	}

	public String getNativeName(){
		return nativeName;
	}

	public void setPrefix(String prefix){
		this.prefix = prefix;
	}

	public String getPrefix(){
		return prefix;
	}

	public void setIso2Code(String iso2Code){
		this.iso2Code = iso2Code;
	}

	public String getIso2Code(){
		return iso2Code;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	@Override
 	public String toString(){
		// Returns only name, so anything that renders this object through toString shows the plain
		// name, or null if it is unset.
		return name;
		}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The write order here must match the read order in the Parcel constructor. All five
		// values are strings, so swapping two lines silently mixes up the fields.
		parcel.writeString(originalName);
		parcel.writeString(nativeName);
		parcel.writeString(prefix);
		parcel.writeString(iso2Code);
		parcel.writeString(name);

	}

	/**
	 * No-arg constructor for Gson and for callers; every field starts as null.
	 */
	public CountriesItem(){

	}

	protected CountriesItem(Parcel in) {


		originalName = in.readString();
		nativeName = in.readString();
		prefix = in.readString();
		iso2Code = in.readString();
		name = in.readString();
	}

	/**
	 * Android finds this static field by the name CREATOR when unparcelling the class, and uses
	 * newArray when the Parcel holds an array of items.
	 */
	public static final Creator<CountriesItem> CREATOR = new Creator<CountriesItem>() {
		@Override
		public CountriesItem createFromParcel(Parcel in) {
			return new CountriesItem(in);
		}


		@Override
		public CountriesItem[] newArray(int size) {
			return new CountriesItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null) return false;
		if (!CountriesItem.class.isAssignableFrom(object.getClass())) return false;

		final CountriesItem other = (CountriesItem) object;
		if (iso2Code.equals(other.getIso2Code())) {
			return true;

		}
		return false;
	}

	@Override
	public int hashCode() {
		return iso2Code != null ? iso2Code.hashCode() : 0;
	}

}
