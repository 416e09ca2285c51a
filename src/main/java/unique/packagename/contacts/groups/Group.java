/*
 * Holds one contact group: its id, its parent id, its name, a default flag and a provider row id,
 * plus mutable lists of contacts and child groups. A parent id of 0 marks a top-level group, and
 * getGroupPath builds slash paths from that. equals and hashCode compare only the five scalar
 * fields.
 */
package unique.packagename.contacts.groups;

import android.util.SparseArray;

import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.List;

public class Group {

	private int mId;
	/**
	 * Zero marks a top-level group; getGroupPath stops its recursion there.
	 */
	private int mParentId;
	private String mName;
	private List<Contact> contacts = new ArrayList<Contact>();
	private List<Group> childs = new ArrayList<Group>();
	/**
	 * Set after construction and separate from mId. GroupsDaoImpl stores the provider _ID here and
	 * takes mId from SOURCE_ID.
	 */
	private int mRowId;
	private boolean mIsDefault = false;

	public Group(int id, int parentId, String name,boolean isDefaultGroup) {
		this.mId = id;
		this.mParentId = parentId;
		this.mName = name;
		this.mIsDefault = isDefaultGroup;
	}

	public Group(int id, int parentId, String name) {
		this(id, parentId, name, false);
	}

	public int getId() {
		return mId;
	}

	public int getParentId() {
		return mParentId;
	}

	public String getName() {
		return mName;
	}

	public void addContact(Contact contact) {
		contacts.add(contact);
	}

	/**
	 * Returns the live list, so changes made by a caller change this group.
	 */
	public List<Contact> getContacts() {
		return contacts;
	}

	public void addChild(Group childGroup) {
		childs.add(childGroup);
	}

	public List<Group> getChilds() {
		return childs;
	}

	public void setRowId(int rowId) {
		this.mRowId = rowId;
	}

	public int getRowId() {
		return mRowId;
	}

	public boolean isDefault() {
		return mIsDefault;
	}

	public void setDefault(boolean isDefault) {
		this.mIsDefault = isDefault;
	}

	/**
	 * Clears only the child links; the child groups and this group's contacts are untouched.
	 */
	public void removeChildrens() {
		childs.clear();
	}

	/**
	 * Walks up through parent ids. If group 7 "B" has parent 3 "A" and group 3 has parent 0, the
	 * result is "/A/B". Every id along the chain must be present in allAppGroups.
	 */
	public static String getGroupPath(SparseArray<Group> allAppGroups, int groupId) {
		Group g = allAppGroups.get(groupId);
		if (g.getParentId() == 0) {
			return "/" + g.getName();
		}
		return getGroupPath(allAppGroups, g.getParentId()) + "/" + g.getName();
	}

	@Override
	public String toString() {
		return "Group [mId=" + mId + ", mParentId=" + mParentId + ", mName=" + mName + ", mRowId="
				+ mRowId + ", mIsDefault=" + mIsDefault + "]";
	}

	/**
	 * Hashes the same five fields that equals compares. Contacts and children are left out, so
	 * adding them does not change the hash. 1231 and 1237 match Boolean.hashCode.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mId;
		result = prime * result + (mIsDefault ? 1231 : 1237);
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + mParentId;
		result = prime * result + mRowId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Group other = (Group) obj;
		if (mId != other.mId)
			return false;
		if (mIsDefault != other.mIsDefault)
			return false;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		if (mParentId != other.mParentId)
			return false;
		if (mRowId != other.mRowId)
			return false;
		return true;
	}
}
