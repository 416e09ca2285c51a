/*
 * A SIP URI for a group chat, built from a chat id with its scheme set to GC_SCHEME, that can be
 * passed through a Parcel via CREATOR.
 */
package unique.packagename.messages.groupchat;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

public class GcUri extends SipUri implements Parcelable {

	public static final String GC_SCHEME = "gc";

	public static final Parcelable.Creator<GcUri> CREATOR = new Parcelable.Creator<GcUri>() {
		@Override
		public GcUri createFromParcel(Parcel source) {
			return new GcUri(source);
		}

		@Override
		public GcUri[] newArray(int size) {
			return new GcUri[size];
		}
	};

	public GcUri(String mchatId) {
		super(mchatId);
		setScheme(GC_SCHEME);
	}

	public GcUri(Parcel source) {
		super(source);
	}

	@Override
	public SipFormattedUri buildFormattedUri(boolean isWorldTelephoneNumber) {
		// The formatted URI is built on the first call and cached in mFormattedUri, so later calls
		// return the same object whatever flag they pass.
		if (mFormattedUri == null) {
			mFormattedUri = new SipFormattedUri(this, isExternal());
		}
		return mFormattedUri;
	}

}
