/*
 * Holds one chat thread row (number, type, display name, archive and sync flags, and up to six
 * extra string columns). It moves that row between a content provider, a Parcel, JSON and
 * ContentProviderOperation batches. Objects are built from a cursor whose columns follow a fixed
 * order, from a JSON object, or from an event plus a display name. The extra columns live in a
 * string map whose keys double as column names. The save methods choose update, delete or insert
 * by the stored id or, while the id is -1, by querying for a row with the same number and type.
 */
package unique.packagename.events.data.thread;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;

/**
 * Helper for threads.
 * 
 */
public class ThreadData implements Parcelable
{
    /**
     * Rebuilds objects through the protected Parcel constructor, so that constructor's read order
     * must match writeToParcel's write order.
     */
    public static final Parcelable.Creator<ThreadData> CREATOR = new Parcelable.Creator<ThreadData>()
    {
        @Override
        public ThreadData createFromParcel(Parcel parcel)
        {
            return new ThreadData(parcel);
        }

        @Override
        public ThreadData[] newArray(int size)
        {
            return new ThreadData[size];
        }
    };
    /**
     * -1 means not yet stored; save and getInsertOrUpdateOperation use it to choose between
     * locating, inserting and updating.
     */
    private long id = -1;
    private String number;
    private int type;
    private String name;
    /**
     * Extra columns keyed by column name (th_data1 to th_data6 as filled by parse and the private
     * constructor). createContentValues copies every entry straight into ContentValues, so any key
     * put here becomes a column name on write.
     */
    private Map<String, String> data = new HashMap<String, String>();
    private Operation allowedOperation = Operation.INSERT_OR_UPDATE;
    private boolean isArchived = false;
    private boolean isSync = false;

    ThreadData()
    {

    }

    /**
     * Reads columns from offset onward: id, number, type, name, archived, sync, then six data
     * columns at offset+6 to offset+11 via parse. Archived and sync become true only for the
     * integer 1.
     */
    public ThreadData(Cursor cursor, int offset)
    {
        setId(cursor.getLong(offset + 0))
                .setNumber(cursor.getString(offset + 1))
                .setType(cursor.getInt(offset + 2))
                .setName(cursor.getString(offset + 3))
                .setArchived(cursor.getInt(offset + 4))
                .setSync(cursor.getInt(offset + 5));
        parse(cursor, offset);
    }

    /**
     * Reads id, number, type, archived int, name, then the map size followed by that many
     * key/value pairs. The sync flag and allowed operation are not read, so they keep their field
     * defaults.
     */
    protected ThreadData(Parcel in)
    {
        id = in.readLong();
        number = in.readString();
        type = in.readInt();
        isArchived = in.readInt() == 1;
        name = in.readString();
        int dataSize = in.readInt();
        for (int i = 0; i < dataSize; i++)
        {
            String key = in.readString();
            String value = in.readString();
            data.put(key, value);
        }
    }

    /**
     * "thl" selects the Message item type and "thg" the GroupChat item type. Because "thg" is
     * checked second, it wins when both are present. A missing "fa" yields 0 from optInt, so the
     * thread is not archived. The id stays -1.
     */
    public ThreadData(JSONObject object)
    {
        if (object.has("thl"))
        {
            number = object.optString("thl");
            type = EventsContract.Message.CONTENT_ITEM_TYPE;
        }
        if (object.has("thg"))
        {
            number = object.optString("thg");
            type = EventsContract.GroupChat.CONTENT_ITEM_TYPE;
        }
        isArchived = ((object.optInt("fa") == 1));
    }

    /**
     * The id stays -1, so a later save locates the row by number and type.
     */
    public ThreadData(EventData eventData, String displayName)
    {
        this.number = eventData.getNumber();
        this.type = eventData.getType();
        this.name = displayName;
    }

    /**
     * A null lookup key or vCard leaves the matching data entry absent instead of storing null.
     */
    private ThreadData(EventData eventData, String displayName, String lookupKey, String vcard)
    {
        this.number = eventData.getNumber();
        this.type = eventData.getType();
        this.name = displayName;
        if (lookupKey != null)
        {
            setData("th_data1", lookupKey);
        }
        if (vcard != null)
        {
            setData("th_data2", vcard);
        }
    }

    /**
     * The vCard is passed as null, so at most th_data1 is set, and only when the lookup key is
     * non-null.
     */
    public static ThreadData newInstanceFromContact(EventData eventData, Contact contact)
    {
        return new ThreadData(eventData, contact.getDisplayName(), contact.getLookupKey(), null);
    }

    public ThreadData(Cursor cursor)
    {
        this(cursor, 0);
    }

    public ThreadData setId(long id)
    {
        this.id = id;
        return this;
    }

    public long getId()
    {
        return id;
    }

    public ThreadData setNumber(String number)
    {
        this.number = number;
        return this;
    }

    public String getNumber()
    {
        return number;
    }

    public ThreadData setType(int type)
    {
        this.type = type;
        return this;
    }

    public int getType()
    {
        return type;
    }

    public ThreadData setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getData(String key)
    {
        return data.get(key);
    }

    public int getDataInt(String key)
    {
        // A missing key gives 0. A stored value that is not a valid integer, such as "abc", makes
        // Integer.parseInt throw NumberFormatException.
        return data.get(key) != null ? Integer.parseInt(data.get(key)) : 0;
    }

    public long getDataLong(String key)
    {
        // Same pattern with Long.parseLong; a stored "12.5" throws rather than truncating.
        return data.get(key) != null ? Long.parseLong(data.get(key)) : 0;
    }

    public double getDataDouble(String key)
    {
        return data.get(key) != null ? Double.parseDouble(data.get(key)) : 0.d;
    }

    public float getDataFloat(String key)
    {
        return data.get(key) != null ? Float.parseFloat(data.get(key)) : 0.f;
    }

    public boolean getDataBoolean(String key)
    {
        // Boolean.parseBoolean does not throw. Any value other than "true" (ignoring case) yields
        // false, as does a missing key.
        return data.get(key) != null ? Boolean.parseBoolean(data.get(key)) : false;
    }

    public ThreadData setData(String key, String value)
    {
        data.put(key, value);
        return this;
    }

    public ThreadData setData(String key, int value)
    {
        // Stored as decimal text, e.g. 42 becomes "42", so getDataInt can read it back.
        data.put(key, Integer.toString(value));
        return this;
    }

    public ThreadData setData(String key, long value)
    {
        data.put(key, Long.toString(value));
        return this;
    }

    public ThreadData setData(String key, boolean value)
    {
        data.put(key, Boolean.toString(value));
        return this;
    }

    public Map<String, String> getAllData()
    {
        // Returns the live map rather than a copy, so a caller's edits change this thread's data
        // and what createContentValues writes.
        return data;
    }

    public String getName()
    {
        return name;
    }

    public Operation getAllowedOperation()
    {
        return allowedOperation;
    }

    public void setAllowedOperation(Operation allowedOperation)
    {
        this.allowedOperation = allowedOperation;
    }

    protected Uri getContentUri()
    {
        return ThreadsContract.DataColumns.CONTENT_URI;
    }

    private ThreadData setArchived(int isArchived)
    {
        // Only 1 maps to true; 0 or any other stored value gives false. Only the cursor
        // constructor calls this, so loading does not set the sync flag.
        this.isArchived = isArchived == 1;
        return this;
    }

    private static final String KEY_ARCHIVED = "fa";
    private static final String KEY_THREAD_LOGIN = "thl";
    private static final String KEY_THREAD_GC = "thg";

    /**
     * Bound in save with the number and with the type as decimal text.
     */
    private static final String SELECTION_THREADS = "th_number=? AND th_type=?";

    private ThreadData setSync(int isSync)
    {
        this.isSync = isSync == 1;
        return this;
    }

    private ThreadData setSync(boolean sync)
    {
        this.isSync = sync;
        return this;
    }

    /**
     * Archive changes made through this public setter also set sync to true, so the next write
     * stores th_sync as true. Cursor loading uses the private int overload and keeps sync as
     * stored.
     */
    public ThreadData setArchived(boolean isArchived)
    {
        this.isArchived = isArchived;
        setSync(true);
        return this;
    }

    public boolean isArchived()
    {
        return isArchived;
    }

    public boolean isSync()
    {
        return isSync;
    }

    /**
     * Creates ContentValues instance for given thread data.
     * 
     * @return ContentValues instance containing thread data.
     */
    public ContentValues createContentValues()
    {
        // The archive and sync flags go in as Boolean values. Data entries are added after the
        // fixed columns, so a data key equal to a fixed column name would replace that column's
        // value.
        ContentValues values = new ContentValues();
        values.put("th_number", getNumber());
        values.put("th_type", getType());
        values.put("th_name", getName());
        values.put("th_archive", isArchived());
        values.put("th_sync", isSync());
        for (Map.Entry<String, String> entry : getAllData().entrySet())
        {
            values.put(entry.getKey(), entry.getValue());
        }
        return values;
    }

    /**
     * This method is used to create ContentValues instance for given thread data,
     * with number and type different than the ones assigned to the thread.
     * 
     * @param number
     *            given number
     * @param type
     *            given type
     * @return ContentValues instance containing thread data and given number and type.
     */
    private ContentValues createContentValues(String number, int type)
    {
        // Matches the public overload except for number and type, so a thread's content can be
        // stored under another number and type pair.
        ContentValues values = new ContentValues();
        values.put("th_number", number);
        values.put("th_type", type);
        values.put("th_name", getName());
        values.put("th_archive", isArchived());
        values.put("th_sync", isSync());
        for (Map.Entry<String, String> entry : getAllData().entrySet())
        {
            values.put(entry.getKey(), entry.getValue());
        }
        return values;
    }

    /**
     * This method is used for adding data to threads table.
     * Allows to pass different number and type than the ones that are assigned to thread.
     * 
     * @param context
     *            context
     * @param number
     *            given thread number
     * @param type
     *            given thread type
     * @param delete
     *            if set as true, thread will be deleted, independently from add action.
     */
    public void save(Context context, String number, int type, boolean delete)
    {
        // if id is present, update or delete entry with that id
        if (getId() >= 0)
        {
            // With a known id, the number and type arguments are ignored. The row is addressed by
            // the content URI plus the id, and the update writes the object's own number and type.
            if (delete)
            {
                context.getContentResolver().delete(Uri.withAppendedPath(getContentUri(), Long.toString(getId())), null, null);
            }
            else
                context.getContentResolver().update(Uri.withAppendedPath(getContentUri(), Long.toString(getId())), createContentValues(), null, null);
        }
        // otherwise look up by number and type; update only if the stored thread data differs
        else
        {
            // The first match is parsed with offset 0, so PROJECTION must list columns in the
            // order the cursor constructor reads them. Only the first matching row is used.
            Cursor cursor = context
                    .getContentResolver()
                    .query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, SELECTION_THREADS,
                            new String[] { number, Integer.toString(type) }, null);
            // When the query returns a null cursor, nothing is deleted, updated or inserted.
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    ThreadData threadData = new ThreadData(cursor);
                    if (delete)
                    {
                        context.getContentResolver().delete(Uri.withAppendedPath(getContentUri(), Long.toString(threadData.getId())), null, null);
                    }
                    else
                    {
                        // Adopting the stored id lets later saves and getUpdateOperation address
                        // this row directly.
                        setId(threadData.getId());
                        // equals ignores id and the sync flag. An update is written only when
                        // number, type, name, archive flag or data differ; a copy that differs
                        // only by sync=true is not rewritten.
                        if (!threadData.equals(this))
                            context.getContentResolver().update(Uri.withAppendedPath(getContentUri(), Long.toString(threadData.getId())),
                                    createContentValues(number, type), null, null);
                    }
                }
                else
                {
                    // add new
                    Uri newUri = context.getContentResolver().insert(getContentUri(), createContentValues(number, type));
                    // The new row id is read from the last path segment of the returned URI, e.g.
                    // a URI ending in "/42" gives 42.
                    setId(Long.parseLong(newUri.getLastPathSegment()));
                }
                cursor.close();
            }
        }
    }

    /**
     * This method is used for adding data to threads table. Saves data for default number and type.
     * 
     * @param context
     *            context
     * @param delete
     *            if delete flag is set, the given entry is deleted from threads table
     */
    public void save(Context context, boolean delete)
    {
        // Uses the thread's own number and type for both the lookup and the written values.
        save(context, getNumber(), getType(), delete);
    }

    /**
     * This method is used for deleting data of given thread from threads table.
     * 
     * @param context
     *            context
     */
    public void delete(Context context)
    {
        // Without an id, this deletes the first row matching the thread's number and type.
        save(context, getNumber(), getType(), true);
    }

    /**
     * Compares type, archive flag, number, name and data map. Id, sync flag and allowed operation
     * are left out, so a loaded row and an unsaved copy with the same content are equal; save
     * relies on this to skip redundant updates.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ThreadData that = (ThreadData) o;

        if (type != that.type)
            return false;
        if (isArchived != that.isArchived)
            return false;
        if (number != null ? !number.equals(that.number) : that.number != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;
        return data != null ? data.equals(that.data) : that.data == null;

    }

    @Override
    public int hashCode()
    {
        // Combines the same fields as equals, multiplying by 31 at each step, so equal objects get
        // equal hashes.
        int result = number != null ? number.hashCode() : 0;
        result = 31 * result + type;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (isArchived ? 1 : 0);
        return result;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the Parcel constructor; the archive flag travels as 1 or 0.
        dest.writeLong(id);
        dest.writeString(number);
        dest.writeInt(type);
        dest.writeInt((isArchived ? 1 : 0));
        dest.writeString(name);
        // The size is written first so the reader knows how many key/value pairs follow.
        dest.writeInt(data.size());
        for (Map.Entry<String, String> entry : data.entrySet())
        {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public ContentProviderOperation getInsertOperation()
    {
        // Builds an insert whatever the id, so a stored thread would be inserted again.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getContentUri());
        builder.withValues(createContentValues());
        return builder.build();
    }

    public ContentProviderOperation getUpdateOperation()
    {
        // Addresses the row by id; while the id is still -1, the URI ends in "-1".
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(getContentUri(), Long.toString(getId())));
        builder.withValues(createContentValues());
        return builder.build();
    }

    public ContentProviderOperation getInsertOrUpdateOperation()
    {
        // Only exactly -1 selects insert. Any other id, including other negatives, produces an
        // update by that id, unlike save, which tests for id >= 0.
        if (getId() == -1)
        {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getContentUri());
            builder.withValues(createContentValues());
            return builder.build();
        }
        else
        {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(getContentUri(), Long.toString(getId())));
            builder.withValues(createContentValues());
            return builder.build();
        }
    }

    /**
     * Values for allowedOperation; every new object starts at INSERT_OR_UPDATE.
     */
    public enum Operation
    {
        ONLY_INSERT,
        INSERT_OR_UPDATE;
    }

    /**
     * Updates thread fields with given thread.
     * Does not update the id.
     * 
     * @param newThread
     *            the new values of this thread
     */
    public void updateTo(ThreadData newThread)
    {
        // Only the archive flag is copied. Number, type, name, data and sync flag keep their
        // values, and unlike setArchived(boolean), sync is not set.
        this.isArchived = newThread.isArchived();
    }

    protected void parse(Cursor cursor, int offset)
    {
        // Columns offset+6 to offset+11 map to th_data1 to th_data6. Null or empty strings are
        // skipped, so an empty column leaves the key absent instead of storing "".
        setDataNoEmpty("th_data1", cursor.getString(offset + 6))
                .setDataNoEmpty("th_data2", cursor.getString(offset + 7))
                .setDataNoEmpty("th_data3", cursor.getString(offset + 8))
                .setDataNoEmpty("th_data4", cursor.getString(offset + 9))
                .setDataNoEmpty("th_data5", cursor.getString(offset + 10))
                .setDataNoEmpty("th_data6", cursor.getString(offset + 11));
    }

    private ThreadData setDataNoEmpty(String key, String value)
    {
        if (!TextUtils.isEmpty(value))
            data.put(key, value);
        return this;
    }

    @Override
    public String toString()
    {
        // Also prints id, sync flag and allowed operation, which equals ignores, so two equal
        // threads can print differently.
        return "ThreadData{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", data=" + data +
                ", allowedOperation=" + allowedOperation +
                ", isArchived=" + isArchived +
                ", isSync=" + isSync +
                '}';
    }
}
