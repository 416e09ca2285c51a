/*
 * Models one member of a group chat as a row of the shared thread-parameters table. Login, display
 * name, timestamp, status ordinal and admin flag are kept in the base class's string map under
 * th_pa_data1 to th_pa_data5. A member is built from a chat-member JSON with short keys, from a
 * conference-status JSON with long keys and media flags, from explicit values, or from a cursor
 * row. Media type, member type, process id, connection status and the bound contact live only in
 * fields, so they travel through the Parcel but are never written by createContentValues. save
 * upserts the row keyed by thread, mime type and login.
 */
package unique.packagename.events.data.thread.params;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.util.Map;

import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAO;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.ThreadsContract;

public class GroupChatMemberData extends ThreadParamData {

	/**
	 * Parcel creator used by Android to rebuild members; it delegates to the Parcel constructor,
	 * which must read in the order writeToParcel writes.
	 */
	public static final Creator<GroupChatMemberData> CREATOR = new Creator<GroupChatMemberData>() {
		@Override
		public GroupChatMemberData createFromParcel(Parcel source) {
			return new GroupChatMemberData(source);
		}

		@Override
		public GroupChatMemberData[] newArray(int size) {
			return new GroupChatMemberData[size];
		}
	};

	/**
	 * Long keys are read from the conference-status JSON by newInstanceFromConfStatus and
	 * updateConfStatus; the short keys below are read from the member JSON by updateData.
	 */
	public static final String LOGIN_LONG_PARAM = "login";
	public static final String GUEST_LONG_PARAM = "guest";
	public static final String DISPLAY_NAME_PARAM = "dn";

	public static final String LOGIN_PARAM = "l";
	private static final String TIMESTAMP_PARAM = "ts";
	private static final String STATUS_PARAM = "s";
	private static final String ADMIN_PARAM = "a";

	/**
	 * Each status has a one-letter wire code that fromString matches case-insensitively, while
	 * storage keeps the ordinal, so reordering the constants changes the meaning of rows already
	 * saved.
	 */
	public enum Status {
		JOINED("j"), WAITING("w"), LEFT("l"), DELETED("d");

		private String status;

		Status(String s) {
			this.status = s;
		}

		public String getStatusText() {
			return status;
		}

		/**
		 * Get enum by string
		 *
		 * @param status enum string value
		 * @return enum
		 */
		static public Status fromString(String status) {
			// A null or unknown code yields null, e.g. "J" gives JOINED but "x" gives null;
			// updateData then keeps the previous status.
			if (status != null) {
				for (Status s : Status.values()) {
					if (status.equalsIgnoreCase(s.status)) {
						return s;
					}
				}
			}
			return null;
		}
	}

    public enum Type {
        MEMBER, GUEST
    }

    public enum MediaType {
        AUDIO, VIDEO, NONE
    }

    private Contact mContact;
	private MediaType mediaType;
	private Type mMemberType;
    private String processId;
    private int connectionStatus = 0;

	public GroupChatMemberData() {
	}

	public GroupChatMemberData(Cursor cursor, int offset) {
		super(cursor, offset);
	}

	protected GroupChatMemberData(Parcel in) {
		super(in);
		this.mContact = in.readParcelable(Contact.class.getClassLoader());
		int tmpMediaType = in.readInt();
		// -1 marks a null enum, mirroring the encoding in writeToParcel.
		this.mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
		int tmpMMemberType = in.readInt();
		this.mMemberType = tmpMMemberType == -1 ? null : Type.values()[tmpMMemberType];
        this.processId = in.readString();
        this.connectionStatus = in.readInt();
	}

	protected GroupChatMemberData(String login, String displayName, String timeStamp) {
		this.setData("th_pa_data1", login);
		this.setData("th_pa_data2", displayName);
		this.setData("th_pa_data3", timeStamp);
		// New members start as WAITING; the five-argument constructor then overwrites this with
		// the given status.
		setStatus(Status.WAITING);
		setMimeType(ThreadsContract.GroupChatMember.CONTENT_MIME_TYPE);
	}

    protected GroupChatMemberData(JSONObject memberJSON, Type memberType) {
        updateData(memberJSON, memberType);
    }

	public static GroupChatMemberData newInstance(String login, String displayName, String timeStamp) {
		return new GroupChatMemberData(login, displayName, timeStamp);
	}

	public static GroupChatMemberData newInstance(String login, String displayName, String timeStamp, Status status, boolean isAdmin) {
		return new GroupChatMemberData(login, displayName, timeStamp, status, isAdmin);
	}

    public static GroupChatMemberData newInstance(JSONObject memberJSON, Type memberType) {
        return new GroupChatMemberData(memberJSON, memberType);
    }

    public static GroupChatMemberData newInstanceFromConfStatus(JSONObject memberJSON, Type memberType) {
        GroupChatMemberData member = new GroupChatMemberData();
        // Guests have no login key, so the guest identifier fills the login slot and is what
        // bindContact and save look up.
        if (memberJSON.has(LOGIN_LONG_PARAM)) {
            member.setData("th_pa_data1", memberJSON.optString(LOGIN_LONG_PARAM));
        }
        else {
            member.setData("th_pa_data1", memberJSON.optString(GUEST_LONG_PARAM));
        }
        member.updateConfStatus(memberJSON, memberType);
        member.bindContact();

        return member;
    }

	protected GroupChatMemberData(String login, String displayName, String timeStamp, Status status, boolean isAdmin) {
		this(login, displayName, timeStamp);
		setStatus(status);
		setAdmin(isAdmin);
		setMimeType(ThreadsContract.GroupChatMember.CONTENT_MIME_TYPE);
	}

    public void updateData(JSONObject json, Type memberType) {
        setMemberType(memberType);
        updateData(json);
    }

    /**
     * optString gives "" for missing keys, so an absent login, name or timestamp overwrites the
     * stored value with an empty string; status changes only on a recognised code, and a missing
     * admin key resets admin to false.
     */
    public void updateData(JSONObject json) {
        //Update login
        String login = json.optString(LOGIN_PARAM);
        this.setData("th_pa_data1", login);
        //Update display name
        String displayName = json.optString(DISPLAY_NAME_PARAM);
        this.setData("th_pa_data2", displayName);
        //Update last timestamp
        String lastTS = json.optString(TIMESTAMP_PARAM);
        this.setData("th_pa_data3", lastTS);
        //Update status
        String sStatus = json.optString(STATUS_PARAM);
        if (!TextUtils.isEmpty(sStatus)) {
            Status status = Status.fromString(sStatus);
            if (status != null) {
                setStatus(status);
            }
        }
        //Update admin
        boolean isAdmin = json.optBoolean(ADMIN_PARAM);
        setAdmin(isAdmin);
        setMimeType(ThreadsContract.GroupChatMember.CONTENT_MIME_TYPE);
    }

    public void updateConfStatus(JSONObject json, Type memberType) {
        setMemberType(memberType);
        if(json.has("display_name")) {
            this.setData("th_pa_data2", json.optString("display_name"));
        }

        // Video takes precedence: {"v":1,"a":1} yields VIDEO, {"audio":1} yields AUDIO, and no
        // flag at all yields NONE.
        if(json.optInt("v") == 1 || json.optInt("video") == 1) {
            mediaType = MediaType.VIDEO;
        }
        else if(json.optInt("a") == 1 || json.optInt("audio") == 1) {
            mediaType = MediaType.AUDIO;
        }
        else {
            mediaType = MediaType.NONE;
        }

        // A missing "status" key gives 0, the same as the field's initial value.
        connectionStatus = json.optInt("status");
    }

    public void updateCallIdStatus(JSONObject json) {
        processId = json.optString("pid");
    }

	public String getLogin() {
		return getData("th_pa_data1");
	}

	public String getDisplayName() {
		// A bound contact's name wins over the name stored in th_pa_data2.
		return mContact != null ? mContact.getDisplayName() : getData("th_pa_data2");
	}

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    private void setMemberType(Type memberType) {
        this.mMemberType = memberType;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public String getProcessId() {
        return processId;
    }

	public Contact getContact() {
		return mContact;
	}

	public GroupChatMemberData bindContact() {
		// The lookup runs only while no contact is bound; later calls keep the existing contact
		// and just return this for chaining.
		if (mContact == null) {
			final ContactsDAO contactsDAO = (ContactsDAO) ContactsDAOProvider.getProvider();
			contactsDAO.removeContactFromCache(getLogin());

			mContact = ContactsDAOProvider.getProvider().fetchByLoginOrPhoneNumber(getLogin(), null, false);
		}

		return this;
	}

	public String getTimestamp() {
		return getData("th_pa_data3");
	}

	public Status getStatus() {
		// A missing th_pa_data4 parses as 0, so a member whose status was never set reports
		// JOINED.
		int order = getDataInt("th_pa_data4");

		return Status.values()[order];
	}

	public void setStatus(Status status) {
		setData("th_pa_data4", status.ordinal());
	}

	public void setAdmin(boolean isAdmin) {
		setData("th_pa_data5", isAdmin);
	}

	public boolean isAdmin() {
		return getDataBoolean("th_pa_data5");
	}

	public void save(final Context context, long thread, boolean delete) {
		// The value becomes the row's thread_id and part of the lookup key, so negative ids are
		// rejected before anything is queried.
		if (thread < 0) {
			throw new IllegalArgumentException("threadId should be >=0");
		}

		this.setThreadId(thread);

		// An unsaved member (id -1) is matched to an existing row by thread, mime type and login,
		// so repeated saves of the same login reuse one row.
		if (getId() < 0) {
			final Cursor cursor = context.getContentResolver().query(ThreadsContract.ThreadsParamsColumns.CONTENT_URI, ThreadsContract.ThreadsParamsColumns.PROJECTION,
					"thread_id=? AND mime_type=? AND th_pa_data1=?",
					new String[] { String.valueOf(getThreadId()), String.valueOf(getMimeType()), String.valueOf(getLogin()) }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					final GroupChatMemberData obj = new GroupChatMemberData(cursor, 0);
					if (delete) {
						context.getContentResolver().delete(Uri.withAppendedPath(getContentUri(), Long.toString(obj.getId())), null, null);
					}
					else {
						setId(obj.getId());

						// equals ignores id and compares thread, mime type and the data map, so an
						// unchanged row skips the update.
						if (!obj.equals(this)) {
							context.getContentResolver().update(Uri.withAppendedPath(getContentUri(), Long.toString(obj.getId())),
									createContentValues(thread), null, null);
						}
					}
				}
				else {
					final Uri objUri = context.getContentResolver().insert(getContentUri(), createContentValues());
					// The provider returns the new row's URI, whose last path segment is its id.
					setId(Long.parseLong(objUri.getLastPathSegment()));
				}

				cursor.close();
			}
		}
		else {
			// With a known id the row is deleted or overwritten directly, with no lookup.
			if (delete) {
				context.getContentResolver().delete(Uri.withAppendedPath(getContentUri(), Long.toString(getId())), null, null);
			}
			else {
				context.getContentResolver()
						.update(Uri.withAppendedPath(getContentUri(), Long.toString(getId())), createContentValues(), null, null);
			}
		}
	}

	/**
	 * Same layout as the base version, but thread_id comes from the argument rather than the
	 * field.
	 */
	public ContentValues createContentValues(final long threadId) {
		ContentValues values = new ContentValues();

		values.put("thread_id", threadId);
		values.put("mime_type", getMimeType());

		for (Map.Entry<String, String> entry : getAllData().entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}

		return values;
	}

	@Override
	public int hashCode() {
		// Only the login feeds the hash; for example, a null login gives 31.
		int result = 31;

		result += getLogin() == null? 0 : getLogin().hashCode();

		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields go first, and the order here must match the Parcel constructor exactly.
		super.writeToParcel(dest, flags);
		dest.writeParcelable(this.mContact, flags);
		dest.writeInt(this.mediaType == null ? -1 : this.mediaType.ordinal());
        dest.writeInt(this.mMemberType == null ? -1 : this.mMemberType.ordinal());
        dest.writeString(this.processId);
        dest.writeInt(this.connectionStatus);

	}
}
