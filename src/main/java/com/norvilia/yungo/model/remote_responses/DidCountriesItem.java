/*
 * Country entry that Gson fills from JSON and that can travel in a Parcel. writeToParcel and the
 * Parcel constructor move prefix, name, iso2Code and id in one shared order, and CREATOR rebuilds
 * instances. equals and hashCode are not overridden, so two entries compare by identity.
 */
package com.norvilia.yungo.model.remote_responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DidCountriesItem implements Parcelable{

	@SerializedName("prefix")
	private String prefix;

	@SerializedName("name")
	private String name;

	@SerializedName("iso2Code")
	private String iso2Code;

	@SerializedName("id")
	private String id;

	public void setPrefix(String prefix){
		this.prefix = prefix;
	}

	public String getPrefix(){
		return prefix;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	public void setIso2Code(String iso2Code){
		this.iso2Code = iso2Code;
	}

	public String getIso2Code(){
		return iso2Code;
	}

	public void setId(String id){
		this.id = id;
	}

	public String getId(){
		return id;
	}

	@Override
 	public String toString(){
		return 
			"DidCountriesItem{" + 
			"prefix = '" + prefix + '\'' + 
			",name = '" + name + '\'' + 
			",iso2Code = '" + iso2Code + '\'' + 
			",id = '" + id + '\'' + 
			"}";
		}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// These writes must stay in the same order as the reads in the Parcel constructor. All
		// four values are strings, so a mismatch shifts values between fields without any error.
		parcel.writeString(prefix);
		parcel.writeString(name);
		parcel.writeString(iso2Code);
		parcel.writeString(id);
	}

	public DidCountriesItem(){}

	protected DidCountriesItem(Parcel in) {
		prefix = in.readString();
		name = in.readString();
		iso2Code = in.readString();
		id = in.readString();

	}

	public static final Parcelable.Creator<DidCountriesItem> CREATOR
			= new Parcelable.Creator<DidCountriesItem>() {
		public DidCountriesItem createFromParcel(Parcel in) {
			return new DidCountriesItem(in);
		}

		public DidCountriesItem[] newArray(int size) {
			return new DidCountriesItem[size];
		}
	};

	/**
	 * Zero means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
