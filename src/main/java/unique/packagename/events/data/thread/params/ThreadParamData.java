/*
 * Holds one row of the thread-parameters table: its id, owning thread, mime type and a map from
 * column name (th_pa_data1 to th_pa_data6) to string value. Rows load from a cursor at a given
 * column offset, go back to the provider as ContentValues, and cross process boundaries as a
 * Parcel. Typed getters and setters convert through strings, and subclasses give each data column
 * its meaning for their mime type.
 */
package unique.packagename.events.data.thread.params;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.ThreadsContract;

public class ThreadParamData implements Parcelable {

	public static final Creator<ThreadParamData> CREATOR = new Creator<ThreadParamData>() {
		@Override
		public ThreadParamData createFromParcel(Parcel source) {
			return new ThreadParamData(source);
		}

		@Override
		public ThreadParamData[] newArray(int size) {
			return new ThreadParamData[size];
		}
	};

	/**
	 * -1 means not yet stored; subclasses test id < 0 to choose between lookup-and-insert and a
	 * direct update.
	 */
	private long id = -1;
	private long threadId = -1;
	private long mimeType;
	/**
	 * Keys double as column names in createContentValues, and values are always strings that the
	 * typed accessors convert.
	 */
	private Map<String, String> data = new HashMap<String, String>();

	ThreadParamData() {
	}

	public ThreadParamData(Cursor cursor, int offset) {
		// Column layout: offset holds the id, offset+1 the thread id, offset+2 the mime type, and
		// parse reads the data columns from offset+3.
		setId(cursor.getLong(offset)).setThreadId(cursor.getLong(offset + 1)).setMimeType(cursor.getInt(offset + 2));

		parse(cursor, offset);
	}

	protected ThreadParamData(Parcel in) {
		this.id = in.readLong();
		this.threadId = in.readLong();
		this.mimeType = in.readLong();
		int dataSize = in.readInt();
		this.data = new HashMap<String, String>(dataSize);
		for (int i = 0; i < dataSize; i++) {
			String key = in.readString();
			String value = in.readString();
			this.data.put(key, value);
		}
	}

	public ThreadParamData setId(long id) {
		this.id = id;

		return this;
	}

	public long getId() {
		return id;
	}

	public ThreadParamData setThreadId(long threadId) {
		this.threadId = threadId;

		return this;
	}

	public long getThreadId() {
		return threadId;
	}

	public ThreadParamData setMimeType(long mimeType) {
		this.mimeType = mimeType;

		return this;
	}

	public long getMimeType() {
		return mimeType;
	}

	public String getData(String key) {
		return data.get(key);
	}

	public int getDataInt(String key) {
		// An absent key gives 0; a non-numeric value throws NumberFormatException.
		return data.get(key) != null ? Integer.parseInt(data.get(key)) : 0;
	}

	public boolean getDataBoolean(String key) {
		// An absent key gives false, and any text other than "true" (ignoring case) also gives
		// false.
		return data.get(key) != null ? Boolean.parseBoolean(data.get(key)) : false;
	}

	public ThreadParamData setData(String key, String data) {
		this.data.put(key, data);

		return this;
	}

	public ThreadParamData setData(String key, int data) {
		this.data.put(key, Integer.toString(data));

		return this;
	}

	public ThreadParamData setData(String key, long data) {
		this.data.put(key, Long.toString(data));

		return this;
	}

	public ThreadParamData setData(String key, boolean data) {
		this.data.put(key, Boolean.toString(data));

		return this;
	}

	protected void parse(final Cursor cursor, int offset) {
		// Cursor columns offset+3 to offset+8 map in turn to th_pa_data1 to th_pa_data6.
		setDataNoEmpty("th_pa_data1", cursor.getString(offset + 3)).setDataNoEmpty("th_pa_data2", cursor.getString(offset + 4))
				.setDataNoEmpty("th_pa_data3", cursor.getString(offset + 5))
				.setDataNoEmpty("th_pa_data4", cursor.getString(offset + 6))
				.setDataNoEmpty("th_pa_data5", cursor.getString(offset + 7))
				.setDataNoEmpty("th_pa_data6", cursor.getString(offset + 8));
	}

	private ThreadParamData setDataNoEmpty(String key, String data) {
		// Null or empty columns leave no map entry, so getData returns null rather than "".
		if (!TextUtils.isEmpty(data)) {
			this.data.put(key, data);
		}

		return this;
	}

	public ContentValues createContentValues() {
		ContentValues values = new ContentValues();

		values.put("thread_id", getThreadId());
		values.put("mime_type", getMimeType());

		for (Map.Entry<String, String> entry : getAllData().entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}

		return values;
	}

	public Map<String, String> getAllData() {
		// Returns the live map, so changes made through it change this object.
		return data;
	}

	public static Uri getContentUri() {
		return ThreadsContract.ThreadsParamsColumns.CONTENT_URI;
	}

	@Override
	public String toString() {
		return "ThreadParamData{" +
				"id=" + id +
				", threadId=" + threadId +
				", mimeType=" + mimeType +
				", data=" + data +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing classes keeps a base instance from equalling a subclass instance; id is not
		// compared, so an unsaved copy equals its stored row when the contents match.
		if (o == null || getClass() != o.getClass()) return false;

		ThreadParamData that = (ThreadParamData) o;

		if (threadId != that.threadId) return false;
		if (mimeType != that.mimeType) return false;
		return !(data != null ? !data.equals(that.data) : that.data != null);

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeLong(this.threadId);
		dest.writeLong(this.mimeType);
		// The size is written before the pairs so the Parcel constructor knows how many to read;
		// the field order must match that constructor.
		dest.writeInt(this.data.size());
		for (Map.Entry<String, String> entry : this.data.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
	}
}
