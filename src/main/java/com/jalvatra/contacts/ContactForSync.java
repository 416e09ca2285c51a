/*
 * Extends Contact with profile fields filled during synchronization: names, email, country, city,
 * login, group ids and avatar state. Equality and hashing are redefined to depend only on the
 * login, so sets and maps key these objects by login rather than by contact id. The thumbnail URI
 * is kept in this class's own field.
 */
package com.jalvatra.contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactForSync extends Contact {

	private String mFirstName;
	private String mLastName;
	private String mEmail;
	private String mCountry;
	private String mCity;
	private String mLogin;
	/**
	 * Group ids are appended in call order, duplicates are kept, and getGroupIds hands back this
	 * same list.
	 */
	private List<Integer> mGroupIds = new ArrayList<>();
	private boolean mAvatarExist;
	private long mAvatarTimestamp;

	public void setFirstName(String firstN) {
		mFirstName = firstN;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public void setCountyIso(String countryIso) {
		mCountry = countryIso;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getCity() {
		return mCity;
	}

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String login) {
		mLogin = login;
	}

	public void addGroupId(int groupId) {
		mGroupIds.add(groupId);
	}

	public List<Integer> getGroupIds() {
		return mGroupIds;
	}

	public void setAvatarExist(boolean avatarExist) {
		this.mAvatarExist = avatarExist;
	}

	public boolean isAvatarExist() {
		return mAvatarExist;
	}

	public void setAvatarTimestamp(long avatarTimestamp) {
		mAvatarTimestamp = avatarTimestamp;
	}

	public long getAvatarTimestamp() {
		return mAvatarTimestamp;
	}

	@Override
	public String toString() {
		return "ContactForSync{" +
				"mLogin='" + mLogin + '\'' +
				", mAvatarExist=" + mAvatarExist +
				", mAvatarTimestamp=" + mAvatarTimestamp +
				"} " + super.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the login, matching equals; a null login gives 31.
		result = prime * result + ((mLogin == null) ? 0 : mLogin.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so a plain Contact with the same id is never equal to
		// this.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ContactForSync other = (ContactForSync) obj;
		if (mLogin == null) {
			if (other.mLogin != null) {
				return false;
			}
		} else if (!mLogin.equals(other.mLogin)) {
			return false;
		}
		return true;
	}

	/**
	 * Shadows Contact's private field of the same name; the overrides below read and write only
	 * this one.
	 */
	private String thumbnailUri;

	@Override
	public void setThumbnailUri(String thumbnailUri) {
		this.thumbnailUri = thumbnailUri;
	}

	@Override
	public String getThumbnailUri() {
		return thumbnailUri;
	}
}
