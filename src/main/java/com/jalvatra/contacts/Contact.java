package com.jalvatra.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;

/**
 * Contact equality and hash use only mId, so every wrapper left at ID_INVALID equals every other
 * such wrapper.
 */
public class Contact implements Parcelable {

	public static final int ID_INVALID = -1;

	/**
	 * TreeSet decides duplicates with Phone.compareTo, which looks only at the normalized number,
	 * so two phones with the same number and different types are one entry.
	 */
	private Set<Phone> mPhones = new TreeSet<>();
	private String mDisplayName = "";
	private long mId;
	private long mBuddyRawId;
	/**
	 * Keeps insertion order and drops repeated ids; writeToParcel writes them in this order.
	 */
	private Set<Long> mForeignRawId = new LinkedHashSet<>();
	private boolean isFavorite = false;
	private String mLookupKey;
	private String thumbnailUri;
	private String photoUri;

	/**
	 * Empty constructor.
	 */
	public Contact() {
		mId = ID_INVALID;
	}

	/**
	 * Restore members of the Contact from given parcel.
	 * 
	 * @param in
	 *            parcel which hold previous state of Contact.
	 */
	protected Contact(Parcel in) {
		// Read order must match writeToParcel exactly: id, lookup key, buddy raw id, name,
		// favorite byte, thumbnail, photo, then the counted phones and counted foreign ids.
		mId = in.readLong();
		mLookupKey = in.readString();
		mBuddyRawId = in.readLong();
		mDisplayName = in.readString();
		isFavorite = in.readByte() != 0;
		thumbnailUri = in.readString();
		photoUri = in.readString();
		int phoneSize = in.readInt();
		for (int i = 0; i < phoneSize; i++) {
			// Phone's class loader is needed so the parcel can find Phone.CREATOR.
			Phone phone = in.readParcelable(Phone.class.getClassLoader());
			mPhones.add(phone);
		}
		int idsSize = in.readInt();
		for (int i = 0; i < idsSize; i++) {
			mForeignRawId.add(in.readLong());
		}
	}

	/**
	 * Create a new instance of Contact wrapper to data from phone which is not contact.
	 * 
	 * @param number
	 *            phone number
	 * @param displayname
	 *            optional display name
	 * @return contact
	 */
	public static Contact newInstanceForNoContact(String number, String displayname) {
		Contact contact = new Contact();
		// Type 0 and no login: the wrapper holds one external phone.
		contact.addPhone(Phone.newNativePhone(number, 0));
		contact.setDisplayName(displayname);
		// The id stays ID_INVALID, so this wrapper equals any other no-contact wrapper.
		contact.setId(ID_INVALID);
		return contact;
	}

	/**
	 * Set buddy raw contact id.
	 * 
	 * @param contactRawId
	 *            raw contact id of buddy.
	 */
	public void setBuddyRawId(long contactRawId) {
		mBuddyRawId = contactRawId;
	}

	/**
	 * Get buddy raw contact id.
	 * 
	 * @return raw contact id for Vippie.
	 */
	public long getBuddyRawId() {
		return mBuddyRawId;
	}

	/**
	 * Add foreign raw id.
	 * 
	 * @param foreignRawId
	 *            foreign raw id.
	 */
	public void addForeignRawId(long foreignRawId) {
		mForeignRawId.add(foreignRawId);
	}

	/**
	 * Get foreign raw ids
	 * 
	 * @return set of foreign raw ids
	 */
	public Set<Long> getForeignRawIds() {
		// Returns the live set, so changes made by callers change this contact.
		return mForeignRawId;
	}

	/**
	 * Get display name.
	 * 
	 * @return display name.
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * Set display name.
	 * 
	 * @param displayName
	 *            display name to set for contact.
	 */
	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	/**
	 * Get count of phone numbers.
	 * 
	 * @return count of phone numbers
	 */
	public int getPhonesCount() {
		return mPhones.size();
	}

	/**
	 * Get set of phones numbers.
	 * 
	 * @return set of phone numbers
	 */
	public Set<Phone> getPhones() {
		// Live set in compareTo order; callers adding to it bypass the replace rule in addPhone.
		return mPhones;
	}

	/**
	 * Get list of phones numbers.
	 * 
	 * @return list of phone numbers
	 * @deprecated Use <code>getPhones</code> instead.
	 */
	@Deprecated
	public List<Phone> getPhoneList() {
		return new ArrayList<>(mPhones);
	}

	/**
	 * Get contact id.
	 * 
	 * @return contact id or ID_INVALID if is no contact wrapper
	 */
	public long getId() {
		return mId;
	}

	/**
	 * Set contact id.
	 * 
	 * @param id contact id
	 */
	public void setId(long id) {
		mId = id;
	}

	public void setLookupKey(String lookup) {
		mLookupKey = lookup;
	}

	public String getLookupKey() {
		return mLookupKey;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setThumbnailUri(String thumbnailUri) {
		this.thumbnailUri = thumbnailUri;
	}

	public String getThumbnailUri() {
		return thumbnailUri;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	/**
	 * Get the first phone.
	 * 
	 * @return the first phone or null if there is no phones
	 */
	public Phone getFirstPhone() {
		// First in the set's compareTo order, not the first phone added.
		return mPhones.size() > 0 ? mPhones.iterator().next() : null;
	}

	/**
	 * Add phone to set of phones.
	 * 
	 * @param phone
	 *            to add
	 */
	public void addPhone(Phone phone) {
		// An equal buddy phone already in the set is replaced by the new one.
		if (!phone.isExternal() && mPhones.contains(phone)) {
			// TreeSet.add keeps the existing element when one compares equal, so it is removed
			// first to let the new buddy phone take its place.
			mPhones.remove(phone);
			mPhones.add(phone);
		} else {
			// An external phone whose number is already present is not added; the existing entry
			// stays.
			mPhones.add(phone);
		}
	}

	@Nullable
	public Phone getFirstBuddyPhone() {
		for (Phone phone : getPhones()) {
			if (!phone.isExternal()) {
				return phone;
			}
		}
		return null;
	}

	/**
	 * Check if contact got account in VoIP system or is external.
	 * 
	 * @return true if at least one phone is associated with account, otherwise false.
	 */
	public boolean hasVippieId() {
		for (Phone phone : getPhones()) {
			if (!phone.isExternal()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return identifier as string which contains: id and displayName.
	 * 
	 * @return identifier as string
	 */
	public String toString() {
		return String.format("id: %d name: %s", mId, getDisplayName());
	}

	/**
	 * Check if contacts have the same id.
	 * 
	 * @param o
	 *            instance of Contact to compare
	 * @return true if contacts have the same id, false otherwise.
	 */
	public boolean equals(Object o) {
		return (o instanceof Contact) && (o == this || ((Contact) o).mId == mId);
	}

	/**
	 * Get hash code.
	 * 
	 * @return id
	 */
	public int hashCode() {
		// The long id is cut to its low 32 bits; ids differing only above that collide but stay
		// consistent with equals.
		return (int) mId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor; the video fields below are not written and come
		// back unset.
		dest.writeLong(mId);
		dest.writeString(mLookupKey);
		dest.writeLong(mBuddyRawId);
		dest.writeString(mDisplayName);
		dest.writeByte((byte) (isFavorite ? 1 : 0));
		dest.writeString(thumbnailUri);
		dest.writeString(photoUri);
		// Write data from Phones
		dest.writeInt(mPhones.size());
		for (Phone phone : mPhones) {
			// writeParcelable also writes the class name that readParcelable uses to find the
			// creator.
			dest.writeParcelable(phone, flags);
		}
		// Write foreign raw ids.
		dest.writeInt(mForeignRawId.size());
		for (Long id : mForeignRawId) {
			dest.writeLong(id);
		}
	}

	public static final Creator<Contact> CREATOR = new Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};


	/**
	 * Contact video.
	 */
	private String videoUri;
	private String videoThumbUri;
	private long videoTimestamp;
	private String videoFileId;

	public String getVideoUri() {
		return videoUri;
	}

	public String getVideoThumbUri() {
		return videoThumbUri;
	}

	public boolean isVideoSeen() {
		// Seen state lives in a process-wide set keyed by file id; a contact with no file id reads
		// as seen.
		return ContactVideoSeenHashSet.getInstance().isVideoSeen(videoFileId);
	}

	public void setVideoSeen(boolean isSeen) {
		// Ignored when no file id has been set.
		ContactVideoSeenHashSet.getInstance().setVideoSeenAndPublish(videoFileId, isSeen);
	}

	public boolean hasVideo() {
		return !TextUtils.isEmpty(videoUri);
	}

	public void setVideoFileId(String videoFileId) {
		// A null or empty id leaves the previous video fields unchanged.
		if (!TextUtils.isEmpty(videoFileId)) {
			this.videoUri = AvatarManager.getFileContactVideoPath(videoFileId);
			this.videoThumbUri = VippieApplication.getWAServersProvider().createUri(
					"avatar/video/thumbnail/" + videoFileId);
			this.videoFileId = videoFileId;
		}
	}

	public String getVideoFileId() {
		return videoFileId;
	}

	public void setVideoTimestamp(long videoTimestamp) {
		this.videoTimestamp = videoTimestamp;
	}
}
