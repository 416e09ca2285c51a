/*
 * Models one stored event record and carries it between a content provider row, an Android Parcel,
 * Gson JSON and outgoing SIP or HTTP message text. Rows are read by the Cursor constructor from
 * fixed column positions plus parse(), and written back through createContentValues(), either
 * directly by the save helpers or as a batched ContentProviderOperation. A dirty counter, an error
 * string and processTimestamp together drive processing retries, spaced by the delays in
 * ERROR_PROCESS_TIME_DELAY_SEC. A free-form string map holds extra columns such as data1 to data7,
 * and a reply event is kept as a nested EventData stored as JSON in the data_replay column.
 * Subclasses can plug in through getNewData, getContentUri, parse and the three body methods,
 * which return empty strings here.
 */
package unique.packagename.events.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.SipNumberConverter;

public class EventData implements Parcelable {

    private static final String TAG = "EventData";

    public static final String TYPE_READ = "READ";
    public static final String TYPE_CONF = "CONF";
    public static final String TYPE_MSG = "ID";

    /**
     * Retry delays in seconds, indexed by attempt minus one in calculateNextTimeProcess; its size
     * (5) is also the retry limit checked in saveWithError.
     */
    private static final List<Integer> ERROR_PROCESS_TIME_DELAY_SEC = new ArrayList<Integer>();
    static {
        ERROR_PROCESS_TIME_DELAY_SEC.add(0);
        ERROR_PROCESS_TIME_DELAY_SEC.add(10);
        ERROR_PROCESS_TIME_DELAY_SEC.add(60);
        ERROR_PROCESS_TIME_DELAY_SEC.add(300);
        ERROR_PROCESS_TIME_DELAY_SEC.add(3600);
    }

    /**
     * id stays -1 until the row is inserted; save and getContentProviderOperation use it to choose
     * between insert and update.
     */
    @SerializedName("id") private long id;
    @SerializedName("sourceId") private int sourceId;
    @SerializedName("confId") private String confId;
    @SerializedName("number") private String number;
    @SerializedName("displayName") private String displayName;
    @SerializedName("gcFrom") private String gcFrom;
    @SerializedName("timestamp") private long timestamp;
    @SerializedName("timestampDate") private long timestampDate;
    @SerializedName("modifyTimestamp") private long modifyTimestamp;
    @SerializedName("processTimestamp") private long processTimestamp;
    @SerializedName("direction") private int direction;
    @SerializedName("state") private int state;
    /**
     * Count of processing attempts; the stored value is derived from this field by
     * createContentValues(boolean) rather than being changed here by save.
     */
    @SerializedName("dirty") private int dirty;
    @SerializedName("pay") private boolean pay;
    @SerializedName("sync") private boolean sync;
    @SerializedName("isNew") private int isNew;
    @SerializedName("isStar") private int isStar;
    @SerializedName("isDeleted") private int isDeleted;
    @SerializedName("error") private String error;
    @SerializedName("flags") private int flags;
    @SerializedName("type") private int type;
    @SerializedName("subType") private int subType;
    @SerializedName("size") private long size;
    @SerializedName("transferredBytes") private long transferredBytes;
    /**
     * Extra column values, all kept as strings; createContentValues writes each entry as its own
     * column after the fixed columns.
     */
    @SerializedName("data") private Map<String, String> data;

    /**
     * None of thread, confIdReplay and eventDataReplay has a SerializedName annotation, and
     * toString prints only thread.
     */
    private ThreadData thread;
    // Replay event
    private String confIdReplay;
    /**
     * Reply event rebuilt from JSON in the data_replay column; getMetadataJsonString sends only
     * its confId.
     */
    protected EventData eventDataReplay;

    public EventData() {
        id = -1;
        sourceId = -1;
        confId = "";
        data = new HashMap<String, String>();
    }

    /**
     * Reads columns by position, so the projection must keep this order: 0 to 16, then 18 to 20,
     * then 22 to 26, and 27 to 33 in parse(); columns 17 and 21 are never read.
     */
    public EventData(Cursor cursor) {
        id = -1;
        sourceId = -1;
        confId = "";
        data = new HashMap<String, String>();
        setId(cursor.getLong(0))
                .setSourceId(cursor.getInt(1))
                .setConfId(cursor.getString(2))
                .setNumber(cursor.getString(3))
                .setDisplayName(cursor.getString(4))
                .setGcFrom(cursor.getString(5))
                .setType(cursor.getInt(6))
                .setSubtype(cursor.getInt(7))
                .setTimestamp(cursor.getLong(8))
                .setTimestampDate(cursor.getLong(9))
                .setModifyTimestamp(cursor.getLong(10))
                .setProcessTimestamp(cursor.getLong(11))
                .setDirection(cursor.getInt(12))
                .setState(cursor.getInt(13))
                .setPay(cursor.getInt(14))
                .setSync(cursor.getInt(15))
                .setDirty(cursor.getInt(16))
                .setNew(cursor.getInt(18))
                .setStar(cursor.getInt(19))
                .setDeleted(cursor.getInt(20))
                .setError(cursor.getString(22))
                .setFlags(cursor.getInt(23))
                .setSize(cursor.getLong(24));
        setTransferredBytes(cursor.getLong(25));
        // Column 26 holds the JSON written by getEventDataReplayJsonString, which is an empty
        // string when there is no reply.
        parseJsonAndSetEventDataReplay(cursor.getString(26));
        // parse is virtual, so a subclass's override runs here before the subclass constructor
        // body has run.
        this.parse(cursor);
        try {
            // Thread columns are optional; getColumnIndex gives -1 when absent, and the check for
            // greater than 0 also skips index 0.
            int columnIteratorIndexThreadNumber = cursor.getColumnIndex("th_number");
            if (columnIteratorIndexThreadNumber > 0) {
                // An empty thread number gives a thread built from this event, unnamed for group
                // chats and named after the display name otherwise.
                if (TextUtils.isEmpty(cursor.getString(columnIteratorIndexThreadNumber))) {
                    if (this.isGroupChatType()) {
                        setThread(new ThreadData(this, ""));
                    } else {
                        setThread(new ThreadData(this, this.getDisplayName()));
                    }
                } else {
                    // Index minus one is passed, so the thread columns are taken to start one
                    // column before th_number.
                    setThread(new ThreadData(cursor, columnIteratorIndexThreadNumber - 1));
                }
            }
        } catch (IllegalArgumentException ignorable) {
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one must be
     * mirrored in the other.
     */
    protected EventData(Parcel in) {
        id = -1;
        sourceId = -1;
        confId = "";
        data = new HashMap<String, String>();

        id = in.readLong();
        sourceId = in.readInt();
        confId = in.readString();
        number = in.readString();
        displayName = in.readString();
        gcFrom = in.readString();
        timestamp = in.readLong();
        timestampDate = in.readLong();
        modifyTimestamp = in.readLong();
        processTimestamp = in.readLong();
        direction = in.readInt();
        state = in.readInt();
        dirty = in.readInt();
        pay = in.readByte() != 0;
        sync = in.readByte() != 0;
        isNew = in.readInt();
        isStar = in.readInt();
        isDeleted = in.readInt();
        error = in.readString();
        flags = in.readInt();
        type = in.readInt();
        subType = in.readInt();
        // Map entries were written as a count followed by key and value pairs.
        int dataSize = in.readInt();
        data = new HashMap<>(dataSize);
        for (int i = 0; i < dataSize; i++) {
            String key = in.readString();
            String value = in.readString();
            data.put(key, value);
        }
        size = in.readLong();
        transferredBytes = in.readLong();

        thread = in.readParcelable(ThreadData.class.getClassLoader());
        confIdReplay = in.readString();
        eventDataReplay = in.readParcelable(EventData.class.getClassLoader());
    }

    public EventData(SipUri sendTo, long timestamp, int direction) {
        id = -1;
        sourceId = -1;
        confId = "";
        data = new HashMap<String, String>();
        this.setNumber(sendTo.getUser());
        this.setDisplayName(sendTo.getDisplayName());
        this.setPay(sendTo.isExternal());
        this.setTimestamp(timestamp);
        this.setDirection(direction);
    }

    public EventData(String number, long timestamp, int direction) {
        id = -1;
        sourceId = -1;
        confId = "";
        data = new HashMap<String, String>();
        this.setNumber(number);
        this.setTimestamp(timestamp);
        this.setDirection(direction);
    }

    /**
     * Scalar fields are copied by value, but thread and eventDataReplay are the same object
     * references as in the source. The parameter name data shadows the field, hence this.data.
     */
    public EventData(EventData data) {
        id = -1;
        sourceId = -1;
        confId = "";
        this.data = new HashMap<String, String>();
        this.setId(data.getId())
                .setSourceId(data.getSourceId())
                .setConfId(data.getConfId())
                .setNumber(data.getNumber())
                .setDisplayName(data.getDisplayName())
                .setGcFrom(data.getGcFrom())
                .setType(data.getType())
                .setSubtype(data.getSubtype())
                .setTimestamp(data.getTimestamp())
                .setTimestampDate(data.getTimestampDate())
                .setModifyTimestamp(data.getModifyTimestamp())
                .setProcessTimestamp(data.getProcessTimestamp())
                .setDirection(data.getDirection())
                .setState(data.getState())
                .setPay(data.isPay())
                .setSync(data.isSync())
                .setDirty(data.getDirty())
                .setNew(data.getNewInt())
                .setStar(data.getStarInt())
                .setDeleted(data.getDeletedInt())
                .setError(data.getError())
                .setFlags(data.getFlags())
                .setSize(data.getSize())
                .setTransferredBytes(data.getTransferredBytes())
                .setConfIdReplay(data.getConfIdReplay())
                .setEventDataReplay(data.getEventDataReplay())
                .setThread(data.getThread());
        // Replaces the map with a fresh copy, so later setData calls do not change the source
        // event's map.
        this.data = new HashMap<String, String>(data.getAllData());
    }

    /**
     * Factory used by cloneDataToForward so that a subclass can return its own type.
     */
    public EventData getNewData(){
        return new EventData();
    }

    protected void parse(Cursor cursor) {
        // setDataNoEmpty skips null and empty columns, so those keys stay absent and getData
        // returns "" for them.
        this.setDataNoEmpty("data1", cursor.getString(27))
                .setDataNoEmpty("data2", cursor.getString(28))
                .setDataNoEmpty("data3", cursor.getString(29))
                .setDataNoEmpty("data4", cursor.getString(30))
                .setDataNoEmpty("data5", cursor.getString(31))
                .setDataNoEmpty("data6", cursor.getString(32))
                .setDataNoEmpty("data7", cursor.getString(33));
    }

    protected Uri getContentUri() {
        return EventsContract.DataColumns.CONTENT_URI;
    }

    public int getType() {
        return this.type;
    }

    public EventData setType(int type) {
        this.type = type;
        return this;
    }

    public EventData setSubtype(int subtype) {
        this.subType = subtype;
        return this;
    }

    public int getSubtype() {
        return this.subType;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getGcFrom() {
        return gcFrom;
    }

    public EventData setId(long id) {
        this.id = id;
        return this;
    }

    public EventData setSourceId(int sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    /**
     * Package-private; callers outside the package use setChatId or setAndFormatNumber.
     */
    EventData setNumber(String number) {
        this.number = number;
        return this;
    }

    public EventData setChatId(String chatId) {
        return this.setNumber(chatId);
    }

    /**
     * Stores the number after SipNumberConverter strips its prefixes.
     */
    public EventData setAndFormatNumber(String number) {
        this.setNumber(SipNumberConverter.truncatePrefixesFromNumber(number));
        return this;
    }

    public EventData setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /**
     * Private; only the constructors set timestampDate, and createContentValues never writes it.
     */
    private EventData setTimestampDate(long timestampDate) {
        this.timestampDate = timestampDate;
        return this;
    }

    /**
     * Private; createContentValues writes the current time to mod_timestamp instead of this field.
     */
    private EventData setModifyTimestamp(long modifyDate) {
        this.modifyTimestamp = modifyDate;
        return this;
    }

    public EventData setProcessTimestamp(long processTimestamp) {
        this.processTimestamp = processTimestamp;
        return this;
    }

    public EventData setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    /**
     * Returns direction parameter for this event; 1 means incoming.
     *
     * @return direction
     */
    public int getDirection() {
        return direction;
    }

    public boolean isIncoming() {
        return this.direction == EventsContract.DataColumns.Direction.INCOMING;
    }

    public EventData setState(int state) {
        this.state = state;
        return this;
    }

    public long getId() {
        return this.id;
    }

    public int getSourceId() {
        return this.sourceId;
    }

    public String getConfId() {
        return this.confId;
    }

    public EventData setConfId(String confId) {
        this.confId = confId;
        return this;
    }

    public String getNumber() {
        return this.number;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public long getTimestampDate() {
        return this.timestampDate;
    }

    public long getModifyTimestamp() {
        return this.modifyTimestamp;
    }

    public long getProcessTimestamp() {
        return this.processTimestamp;
    }

    public int getState() {
        return this.state;
    }

    public EventData setData(String key, String value) {
        this.data.put(key, value);
        return this;
    }

    public EventData setData(String key, int value) {
        this.data.put(key, Integer.toString(value));
        return this;
    }

    public EventData setData(String key, long value) {
        this.data.put(key, Long.toString(value));
        return this;
    }

    public EventData setData(String key, double value) {
        this.data.put(key, Double.toString(value));
        return this;
    }

    public EventData setData(String key, boolean value) {
        this.data.put(key, Boolean.toString(value));
        return this;
    }

    /**
     * Null or empty values are ignored, so an existing value under that key is kept rather than
     * cleared.
     */
    public EventData setDataNoEmpty(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            this.data.put(key, value);
        }
        return this;
    }

    public Map<String, String> getAllData() {
        return this.data;
    }

    /**
     * Keeps the caller's map object, so later setData calls also change the caller's map.
     */
    public void setAllData(Map<String, String> data) {
        this.data = data;
    }

    public int getDataInt(String key) {
        // Absent keys give 0; a present value that is not a valid integer throws
        // NumberFormatException. getDataLong, getDataDouble and getDataFloat behave the same way.
        return this.data.get(key) != null ? Integer.parseInt(this.data.get(key)) : 0;
    }

    public long getDataLong(String key) {
        return this.data.get(key) != null ? Long.parseLong(this.data.get(key)) : 0;
    }

    public double getDataDouble(String key) {
        return this.data.get(key) != null ? Double.parseDouble(this.data.get(key)) : 0;
    }

    public float getDataFloat(String key) {
        return this.data.get(key) != null ? Float.parseFloat(this.data.get(key)) : 0;
    }

    public boolean getDataBoolean(String key) {
        // Boolean.parseBoolean never throws; any value other than "true", ignoring case, gives
        // false.
        return this.data.get(key) != null ? Boolean.parseBoolean(this.data.get(key)) : false;
    }

    public String getData(String key) {
        return this.data.get(key) != null ? this.data.get(key) : "";
    }

    EventData setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public EventData setAndFormatDisplayName(String displayName) {
        this.setDisplayName(SipNumberConverter.truncatePrefixesFromDisplayName(displayName));
        return this;
    }

    public EventData setAndFormatUri(SipUri uri) {
        this.setAndFormatNumber(uri.getUser());
        this.setAndFormatDisplayName(uri.getDisplayName());
        return this;
    }

    public EventData setGcFrom(String gcFrom) {
        this.gcFrom = gcFrom;
        return this;
    }

    public EventData setAndFormatGcFrom(String gcFrom) {
        this.gcFrom = SipNumberConverter.truncatePrefixesFromNumber(gcFrom);
        return this;
    }

    public EventData setNew(int isNew) {
        this.isNew = isNew;
        return this;
    }

    public EventData setIsNew(boolean isNew) {
        this.isNew = isNew ? 1 : 0;
        return this;
    }

    /**
     * Unlike setStar(int), this also marks the event as synced.
     */
    public EventData setStar(boolean star) {
        this.isStar = star ? 1 : 0;
        this.setSync(true);
        return this;
    }

    public EventData setStar(int isStar) {
        this.isStar = isStar;
        return this;
    }

    public EventData setDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
        return this;
    }

    public EventData setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted ? 1 : 0;
        return this;
    }

    public EventData setError(String error) {
        this.error = error;
        return this;
    }

    public EventData setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public int getDirty() {
        return this.dirty;
    }

    /**
     * Any positive dirty count means the event is still waiting to be processed.
     */
    public boolean isPendingTransaction() {
        return this.dirty > 0;
    }

    public EventData setDirty(int dirty) {
        this.dirty = dirty;
        return this;
    }

    public EventData setDirty(boolean dirty) {
        this.dirty = dirty ? 1 : 0;
        return this;
    }

    /**
     * The dirty field is cleared first, so the stored dirty becomes 0 + 1 = 1, because save runs
     * with finishTransaction false.
     */
    public void resetProcessAndSave(Context context) {
        this.setDirty(0);
        this.setProcessTimestamp(0l);
        this.setError("");
        this.save(context, false);
    }

    public boolean isNew() {
        return this.isNew > 0;
    }

    public int getNewInt() {
        return this.isNew;
    }

    public boolean isStar() {
        return this.isStar > 0;
    }

    public int getStarInt() {
        return this.isStar;
    }

    public boolean isDeleted() {
        return this.isDeleted > 0;
    }

    public int getDeletedInt() {
        return this.isDeleted;
    }

    public String getError() {
        return this.error;
    }

    public boolean isError() {
        return !TextUtils.isEmpty(this.error);
    }

    public int getFlags() {
        return this.flags;
    }

    public void addFlag(int flag) {
        this.flags |= flag;
    }

    public void removeFlag(int flag) {
        // Clears only the bits set in flag; for example, flags 0b0111 with flag 0b0010 becomes
        // 0b0101.
        this.flags &= ~flag;
    }

    public boolean hasFlag(int flag) {
        // True when every bit of flag is already set: flags 0b0110 with flag 0b0010 gives true,
        // flag 0b0011 gives false, and flag 0 always gives true.
        return this.flags == (this.flags | flag);
    }

    public ContentValues createContentValues(boolean finish) {
        ContentValues values = this.createContentValues();
        // Finishing stores dirty 0; otherwise the stored value is the in-memory count plus one,
        // for example 2 becomes 3. The field itself is not changed.
        if (finish) {
            values.put("dirty", 0);
        } else {
            values.put("dirty", getDirty() + 1);
        }
        return values;
    }

    public ContentValues createContentValues() {
        ContentValues values = new ContentValues();
        values.put("source_id", this.getSourceId());
        values.put("conf_id", this.getConfId());
        values.put("number", this.getNumber());
        values.put("display_name", this.getDisplayName());
        values.put("gc_from", this.getGcFrom());
        values.put("type", this.getType());
        values.put("subtype", this.getSubtype());
        values.put("timestamp", this.getTimestamp());
        // Always the current time, whatever modifyTimestamp holds.
        values.put("mod_timestamp", (new Date()).getTime());
        values.put("process_timestamp", this.getProcessTimestamp());
        values.put("direction", this.getDirection());
        values.put("state", this.getState());
        values.put("pay", this.isPay());
        values.put("sync", this.isSync());
        values.put("dirty", this.getDirty());
        values.put("new", this.getNewInt());
        values.put("star", this.getStarInt());
        values.put("deleted", this.getDeletedInt());
        values.put("error", this.getError());
        values.put("flags", this.getFlags());
        values.put("size", this.getSize());
        values.put("transferredBytes", this.getTransferredBytes());
        // Empty string when there is no reply event.
        values.put("data_replay", this.getEventDataReplayJsonString());

        // Map entries are put last, so a key equal to a fixed column name overrides that column's
        // value.
        for (Map.Entry<String, String> entry : this.getAllData().entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }

        return values;
    }

    public ContentProviderOperation getContentProviderOperation() {
        ContentProviderOperation op;
        // Deletion takes priority: a deleted event gives a delete by id even when id is -1, and
        // otherwise id -1 gives an insert.
        if (this.getId() == -1 && !this.isDeleted()) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getContentUri());
            builder.withValues(createContentValues());
            op = builder.build();
        } else if (this.isDeleted()) {
            op = ContentProviderOperation.newDelete(Uri.withAppendedPath(getContentUri(), Long.toString(getId()))).build();
        } else {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(getContentUri(), Long.toString(this.getId())));
            builder.withValues(createContentValues());
            op = builder.build();
        }
        return op;
    }

    private void save(Context context, boolean finishTransaction) {
        // The thread is saved before the event row, with the event's number and type.
        if (thread != null) {
            thread.save(context, getNumber(), getType(), false);
        }
        if (this.getId() >= 0) {
            context.getContentResolver().update(Uri.withAppendedPath(getContentUri(), Long.toString(getId())), createContentValues(finishTransaction), null, null);
        } else {
            // The new row id is parsed from the last path segment of the returned Uri; a null Uri
            // or a non-numeric segment throws here.
            Uri createdRecentUri = context.getContentResolver().insert(getContentUri(), createContentValues(finishTransaction));
            this.setId(Long.parseLong(createdRecentUri.getLastPathSegment()));
        }
    }

    /**
     * Clears error and processTimestamp and stores dirty as the current count plus one, keeping
     * the event pending.
     */
    public void saveForProcessing(Context context) {
        this.setError("");
        this.setProcessTimestamp(0l);
        this.save(context, false);
    }

    /**
     * Same as saveForProcessing, except that the stored dirty is 0, which ends processing.
     */
    public void saveAndFinishProcessing(Context context) {
        this.setError("");
        this.setProcessTimestamp(0l);
        this.save(context, true);
    }

    public void saveWithError(Context context, String error) {
        // Error "404" is not retried: it is stored and processing finishes at once.
        if ("404".equals(error)) {
            this.saveWithErrorAndFinishProcessing(context, error);
        } else {
            setError(error);
            // Retries while dirty is at most 5. For example, dirty 0 stores 1 and leaves
            // processTimestamp unchanged; dirty 2 schedules 10 s ahead and stores 3; dirty 6
            // finishes with stored dirty 0.
            if (this.getDirty() <= ERROR_PROCESS_TIME_DELAY_SEC.size()) {
                calculateNextTimeProcess();
                this.save(context, false);
            } else {
                // After the last retry the error stays stored and processTimestamp keeps its last
                // value.
                this.save(context, true);
            }
        }
    }

    public void saveWithErrorAndFinishProcessing(Context context, String error) {
        setError(error);
        this.setProcessTimestamp(0l);
        this.save(context, true);
    }

    private void calculateNextTimeProcess() {
        int attempt;
        // Dirty 0 leaves processTimestamp untouched; otherwise attempt is capped at 5, so the
        // index stays between 0 and 4.
        if (this.getDirty() > 0) {
            attempt = Math.min(this.getDirty(), ERROR_PROCESS_TIME_DELAY_SEC.size());
            int delay = ERROR_PROCESS_TIME_DELAY_SEC.get(attempt - 1);
            // Dirty 1 gives delay 0, so the event is due now; dirty 4 gives 300 s. The largest
            // product, 3600 * 1000, still fits in an int.
            long processTimeStamp = (new Date()).getTime() + delay * 1000;
            this.setProcessTimestamp(processTimeStamp);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the same runtime class counts, and equality then rests on number alone, so two
        // different events to the same number are equal in sets and maps.
        if (o == null || getClass() != o.getClass()) return false;

        EventData eventData = (EventData) o;

        if (number != null ? !number.equals(eventData.number) : eventData.number != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: it hashes number only.
        return number != null ? number.hashCode() : 0;
    }

    public void updateSync(EventData update) {
        // sourceId is adopted only while still unset at -1.
        if (this.getSourceId() == -1) {
            this.setSourceId(update.getSourceId());
        }

        this.setTimestamp(update.getTimestamp());
        // State only moves forward, so an older update never lowers it.
        if (update.getState() > this.getState()) {
            this.setState(update.getState());
        }
        // New can only be cleared: once an event is marked not new, the update's value is ignored.
        if (this.isNew()) {
            this.setNew(update.getNewInt());
        }
        // The int setters are used here, so the sync flag is left as it is.
        this.setStar(update.getStarInt());
        this.setDeleted(update.getDeletedInt());
    }

    /**
     * Applies only the state and new rules of updateSync, leaving all other fields untouched.
     */
    public void update(EventData newData) {
        if (newData.getState() > this.getState()) {
            this.setState(newData.getState());
        }
        if (this.isNew()) {
            this.setNew(newData.getNewInt());
        }
    }

    public boolean isSync() {
        return sync;
    }

    private EventData setSync(boolean sync) {
        this.sync = sync;
        return this;
    }

    /**
     * Only the value 1 counts as true; other non-zero values give false. setPay(int) works the
     * same way.
     */
    private EventData setSync(int sync) {
        this.sync = (sync == 1);
        return this;
    }

    public boolean isPay() {
        return pay;
    }

    public EventData setPay(boolean pay) {
        this.pay = pay;
        return this;
    }

    public EventData setPay(int pay) {
        this.pay = (pay == 1);
        return this;
    }

    public EventData setThread(ThreadData thread) {
        this.thread = thread;
        return this;
    }

    public ThreadData getThread() {
        return thread;
    }

    public EventData setSize(long size) {
        this.size = size;
        return this;
    }

    public EventData setTransferredBytes(long transferredBytes) {
        this.transferredBytes = transferredBytes;
        return this;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public long getSize() {
        return size;
    }

    /**
     * Sends only the reply event's confId, wrapped in MetadataJson and MetadataReplay; without a
     * reply it returns "".
     */
    protected String getMetadataJsonString(){
        String output = "";
        if (eventDataReplay != null){
            MetadataJson metadataJson = new MetadataJson();
            MetadataReplay metadataReplay = new MetadataReplay();
            metadataReplay.setId(eventDataReplay.getConfId());
            metadataJson.setMetadataReplay(metadataReplay);
            Gson gson = new Gson();
            output = gson.toJson(metadataJson);
        }
        return output;
    }

    public String getMessageBody(){
        return "";
    }

    public String getPropertiesSection(){
        return "";
    }

    public String getEmailString() {
        return "";
    }

    /**
     * In this class the properties and body are empty, so the result is just the reply metadata
     * JSON or "".
     */
    public String getHttpFormatedBody() {
        return getPropertiesSection() + getMetadataJsonString() + getMessageBody();
    }
    public String getSipFormatedBody() {
        String output = "";
        // Incoming events produce a receipt: state 0 with confId abc gives "~[CONF:abc]"; state 1
        // that is no longer new gives "~[READ:abc]"; any other case logs a warning and returns "".
        if ( this.isIncoming() ) {
            if (this.getState() == 0){
                output = String.format("~[%s:%s]", TYPE_CONF, this.getConfId());
            } else if (this.getState() == 1 && !this.isNew()){
                output = String.format("~[%s:%s]", TYPE_READ, this.getConfId());
            } else {
                Log.w(TAG, "Unknow state for event:"+this.toString());
            }
        } else {
            // Outgoing events with the pay flag send the bare body; otherwise the text is
            // "~[ID:<confId>]" followed by properties, metadata and body.
            if ( this.isPay()){
                output = this.getMessageBody();
            } else {
                output = String.format("~[%s:%s]%s", TYPE_MSG, this.getConfId(), this.getPropertiesSection()+ this.getMetadataJsonString() + this.getMessageBody());
            }
        }
        return output;
    }

    public boolean isEligibleToSave(){
        return this.getSubtype() != EventsContract.DataColumns.CONTENT_ITEM_SUBTYPE_TO_IGNORE;
    }

    /**
     * Negative types mark commands rather than stored content.
     */
    public boolean isCommand(){
        return this.getType() < 0;
    }

    /**
     * getNewData lets subclasses return their own type. The copy is outgoing, has
     * state -1, is stamped with the current time and gets its own data map.
     */
    public EventData cloneDataToForward(String sendTo, String sendToDisplayName, int sendToType){
        // With the base getNewData, id stays -1 so saving inserts a new row; thread, reply, error
        // and the display name are not copied.
        EventData newDataToForward = this.getNewData();
        newDataToForward.setNumber(sendTo);
        newDataToForward.setTimestamp((new Date()).getTime());
        newDataToForward.setDirection(EventsContract.DataColumns.Direction.OUTGOING);
        // Only message types get a new 6-character confId cut from a random UUID; otherwise confId
        // keeps whatever getNewData set.
        if ( sendToType == EventsContract.Message.CONTENT_ITEM_TYPE){
            newDataToForward.setConfId(UUID.randomUUID().toString().substring(2, 8));
        }
        Map<String, String> clonedData = new HashMap<>(this.getAllData());
        newDataToForward.setAllData(clonedData);
        newDataToForward.setType(sendToType);
        newDataToForward.setSubtype(this.getSubtype());
        newDataToForward.setState(-1);
        return newDataToForward;
    }

    public EventData setConfIdReplay(String confIdReplay) {
        this.confIdReplay = confIdReplay;
        return this;
    }

    public String getConfIdReplay() {
        return confIdReplay;
    }

    /**
     * Gson returns null for null or empty input, which clears the reply; malformed JSON is logged
     * and the previous reply is kept. The result is always a plain EventData, never a subclass.
     */
    public EventData parseJsonAndSetEventDataReplay(String jsonEventDataReplay) {
        try {
            Gson gson = new GsonBuilder().create();
            this.eventDataReplay = gson.fromJson(jsonEventDataReplay, EventData.class);
        } catch (JsonSyntaxException e) {
            Log.d(TAG, "ParserJsonMessage ", e);
        }
        return this;
    }

    public EventData setEventDataReplay(EventData eventDataReplay) {
        this.eventDataReplay = eventDataReplay;
        return this;
    }

    public boolean hasReplay() {
        return this.eventDataReplay != null;
    }

    public EventData getEventDataReplay() {
        return this.eventDataReplay;
    }

    /**
     * Serializes the whole reply event, unlike getMetadataJsonString, which sends only its confId.
     */
    public String getEventDataReplayJsonString() {
        String stringJonsonToSend = "";
        if (eventDataReplay != null) {
            Gson gson = new Gson();
            stringJonsonToSend = gson.toJson(eventDataReplay);
        }
        return stringJonsonToSend;

    }

    @Override
    public String toString() {
        // Leaves out confIdReplay and eventDataReplay.
        StringBuilder sb = new StringBuilder(this.getClass().getSimpleName()+ "{");
        sb.append("id=").append(id);
        sb.append(", sourceId=").append(sourceId);
        sb.append(", confId='").append(confId).append('\'');
        sb.append(", number='").append(number).append('\'');
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", gcFrom='").append(gcFrom).append('\'');
        sb.append(", type=").append(type);
        sb.append(", subType=").append(subType);
        sb.append(", timestamp=").append(timestamp);
        sb.append(", timestampDate=").append(timestampDate);
        sb.append(", modTimestamp=").append(modifyTimestamp);
        sb.append(", processTimestamp=").append(processTimestamp);
        sb.append(", direction=").append(direction);
        sb.append(", state=").append(state);
        sb.append(", dirty=").append(dirty);
        sb.append(", pay=").append(pay);
        sb.append(", sync=").append(sync);
        sb.append(", isNew=").append(isNew);
        sb.append(", isStar=").append(isStar);
        sb.append(", isDeleted=").append(isDeleted);
        sb.append(", error=").append(error);
        sb.append(", flags=").append(flags);
        sb.append(", thread=").append(thread);
        sb.append(", size=").append(size);
        sb.append(", transferredBytes=").append(transferredBytes);
        sb.append(", data=").append(data);
        sb.append('}');
        return sb.toString();
    }

    public static String generateLocalAttId() {
        Calendar cal = Calendar.getInstance();
        // The pattern puts day before month and ends in milliseconds, so the id depends only on
        // the current local time and repeats within the same millisecond.
        SafeSimpleDateFormat sdf = new SafeSimpleDateFormat("yyyyddMMHHmmssSS");
        return sdf.format(cal.getTime());
    }

    public SipFormattedUri getRemoteSipUri() {
        // The pay flag marks the URI as external in both the SipUri and the SipFormattedUri.
        SipUri uri = new SipUri(getNumber(), null, getDisplayName(), null);
        uri.setExternal(this.isPay());
        return new SipFormattedUri(uri, this.isPay());
    }

    public boolean isGroupChatType() {
        return this.type == EventsContract.GroupChat.CONTENT_ITEM_TYPE;
    }

    /**
     * Required by Parcelable; it rebuilds events through the Parcel constructor.
     */
    public static final Parcelable.Creator<EventData> CREATOR = new Parcelable.Creator<EventData>() {
        @Override
        public EventData createFromParcel(Parcel source) {
            return new EventData(source);
        }

        @Override
        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(sourceId);
        dest.writeString(confId);
        dest.writeString(number);
        dest.writeString(displayName);
        dest.writeString(gcFrom);
        dest.writeLong(timestamp);
        dest.writeLong(timestampDate);
        dest.writeLong(modifyTimestamp);
        dest.writeLong(processTimestamp);
        dest.writeInt(direction);
        dest.writeInt(state);
        dest.writeInt(dirty);
        dest.writeByte(pay ? (byte) 1 : (byte) 0);
        dest.writeByte(sync ? (byte) 1 : (byte) 0);
        dest.writeInt(isNew);
        dest.writeInt(isStar);
        dest.writeInt(isDeleted);
        dest.writeString(error);
        // The parameter flags shadows the field, so this.flags is the event's flag bits while
        // plain flags below is the parcel write flag.
        dest.writeInt(this.flags);
        dest.writeInt(type);
        dest.writeInt(subType);

        // Writes a count and then key and value pairs, matching the read loop in the Parcel
        // constructor.
        dest.writeInt(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }

        dest.writeLong(size);
        dest.writeLong(transferredBytes);

        // Nested parcelables go last, mirroring the read order; eventDataReplay is written as its
        // own EventData.
        dest.writeParcelable(thread, flags);
        dest.writeString(confIdReplay);
        dest.writeParcelable(eventDataReplay, flags);
    }
}
