/*
 * Extends SipCall without new state or behaviour, so it parcels exactly like SipCall. Its own
 * CREATOR makes the unparceled object a ConferenceCall rather than a plain SipCall.
 */
package com.jalvatra.calling;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

public class ConferenceCall extends SipCall {

	public ConferenceCall(int id, SipUri sipUri, Contact contactCall, int type,
				boolean isVideoRequested) {
		super(id, sipUri,contactCall,type,isVideoRequested);
	}

	// region Parcelable

	@Override
	public int describeContents() {
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	protected ConferenceCall(Parcel in) {
		super(in);
	}

	/**
	 * Needed because Android looks up CREATOR on the concrete class; the inherited one would
	 * rebuild a plain SipCall.
	 */
	public static final Parcelable.Creator<ConferenceCall> CREATOR = new Parcelable.Creator<ConferenceCall>() {
		@Override
		public ConferenceCall createFromParcel(Parcel source) {
			return new ConferenceCall(source);
		}

		@Override
		public ConferenceCall[] newArray(int size) {
			return new ConferenceCall[size];
		}
	};

	// endregion

}
