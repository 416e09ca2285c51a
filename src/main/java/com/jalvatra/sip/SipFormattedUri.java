/*
 * SipUri subtype that carries the external flag and is Parcelable, adding no parcelled fields
 * beyond SipUri's. The package-level getFormattedUri factory converts any SipUri into one. It
 * reuses the uri when it already matches and otherwise rebuilds it, with separate handling for
 * external numbers and for Phone contacts.
 */
package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Phone;

import java.util.regex.Pattern;

public class
SipFormattedUri
extends
SipUri
{
	
	protected
	SipFormattedUri(String number, boolean isExternal)
	{
		super(number);
		setExternal(isExternal);
	}
	
	public
	SipFormattedUri(SipUri uri, boolean isExternal)
	{
		super(uri);
		setExternal(isExternal);
	}
	
	protected
	SipFormattedUri(String login, String host, String displayname, String params, boolean isExternal, String number)
	{
		super(login, host, displayname, params, number);
		setExternal(isExternal);
	}
	
	protected
	SipFormattedUri(String login, String host, String displayname, String params, boolean isExternal)
	{
		super(login, host, displayname, params);
		setExternal(isExternal);
	}
	

	/*Parcelable methods*/

	public int describeContents()
	{
		return 0;
	}


	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out,flags);
	}

	static SipFormattedUri getFormattedUri (SipUri uri)
	{
		return getFormattedUri (uri, uri.isExternal());
	}
	
	static SipFormattedUri getFormattedUri (SipUri uri, boolean isExternal)
    {
	    SipFormattedUri ret = null;
	    // replace a leading international "00" prefix with "+"
	    if ( uri.getDisplayName().length() > 2 && uri.getDisplayName().substring(0, 2).equals("00") ){
		    // Changes the passed uri itself, even when a new object is returned below; e.g. a
		    // display name "0044123" becomes "+44123". A name of exactly "00" is left alone
		    // because its length must exceed 2.
		    uri.setDisplayName(uri.getDisplayName().replaceFirst(Pattern.quote("00"), "+"));
	    }
	    // Reused only when it is already a SipFormattedUri with the requested external flag;
	    // otherwise a new object is built.
	    if (uri instanceof SipFormattedUri && isExternal == uri.isExternal())
        {
	        ret = (SipFormattedUri )uri;
        }
	    else
	    	if (isExternal){
	    		// An external number keeps only its normalized number as the login, plus the
	    		// display name; host and params are dropped.
	    		ret = new SipFormattedUri(uri.getNormalizedNumber() , null, uri.getDisplayName(), null, true);
	    	}
	    	else if (uri instanceof Phone) {
	    		Phone phone = (Phone)uri;
	    		// A Phone without a login is copied as is; one with a login is rebuilt with its
	    		// number used as both the display name and the number.
	    		ret =
		                       TextUtils.isEmpty(phone.getLogin()) 
		                            ? new SipFormattedUri(phone, false)
		                            : new SipFormattedUri(phone.getLogin(), phone.getHost(), 
		                                    phone.getNumber(), phone.getParams(), false, phone.getNumber() );	    		
	    	}else {
	    		ret = new SipFormattedUri(uri, false);
	    	}
		return ret;
    }

	protected SipFormattedUri(Parcel in){
		super(in);
	}

	public static final Parcelable.Creator<SipFormattedUri> CREATOR = new Parcelable.Creator<SipFormattedUri>() {
		public SipFormattedUri createFromParcel(Parcel in) {
		return new SipFormattedUri(in);
		}
		public SipFormattedUri[] newArray(int size) {
		return new SipFormattedUri[size];
		}
	};
}
