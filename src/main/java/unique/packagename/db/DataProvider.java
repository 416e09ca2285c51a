/*
 * A content provider over one SQLite database with three tables: events, threads and
 * thread_params. Each URI pattern maps to a numeric code whose hundreds digit picks the table
 * family, so query, insert, update and delete divide the code by 100 and hand off to a per-table
 * method that switches on the full code to pick the table, join and fixed filter. Event reads add
 * a soft-delete filter and take a row limit from the URI's query string. Event writes fill a date
 * column from the timestamp, then notify the written URI, a fixed set of aggregate event URIs and
 * any group-chat notification URIs built from the written values. onCreate must run first, since
 * every data method reads the helper it creates.
 */
package unique.packagename.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.util.StringUtils;

public class DataProvider extends ContentProvider {
    private static final String TAG = DataProvider.class.getSimpleName();

    /**
     * Event codes stay between 1 and 26, so code / 100 is 0 (TABLE_INDEX_START_EVENTS). A new
     * event pattern must stay below 100, or the dispatchers route it to another table family.
     */
    private static final int EVENT_LIST = 1;
    private static final int EVENT_JOINED_LIST = 2;
    private static final int EVENT_ID = 3;
    private static final int EVENT_GROUP_BY_DATE = 4;
    private static final int EVENT_GROUP_BY_NAME = 5;
    private static final int CALL_LIST = 6;
    private static final int CALL_ID = 7;
    private static final int MSG_LIST = 8;
    private static final int MSG_ID = 9;
    private static final int GC_LIST = 10;
    private static final int GC_JOINED_LIST = 11;
    private static final int GC_ID = 12;
    private static final int IMAGE_LIST = 13;
    private static final int IMAGE_ID = 14;
    private static final int AUDIO_LIST = 15;
    private static final int AUDIO_ID = 16;
    private static final int VIDEO_LIST = 17;
    private static final int VIDEO_ID = 18;
    private static final int LOCATION_LIST = 19;
    private static final int LOCATION_ID = 20;
    private static final int CONTACTS_VCARD_LIST = 21;
    private static final int CONTACTS_VCARD_ID = 22;
    private static final int VOICEMAIL_LIST = 23;
    private static final int VOICEMAIL_ID = 24;
    private static final int CALL_WITH_VOICEMAIL = 25;
    private static final int CALL_LAST_CALLED_NUMBER = 26;

    /**
     * Thread codes sit in the 100s, so code / 100 is 1 and they reach the thread methods.
     */
    private static final int THREAD_LIST = 100;
    private static final int THREAD_ID = 101;
    private static final int THREAD_GROUP_CHAT_LIST = 102;

    /**
     * Thread-parameter codes sit in the 200s, so code / 100 is 2.
     */
    private static final int THREAD_PARAMS_LIST = 200;
    private static final int THREAD_PARAMS_ID = 201;

    /**
     * These are the quotients the dispatchers switch on. UriMatcher.NO_MATCH is -1, and -1 / 100
     * is 0 in Java integer division, so an unmatched URI lands in the events branch, where the
     * per-table method's default throws IllegalArgumentException.
     */
    private static final int TABLE_INDEX_START_EVENTS = 0;
    private static final int TABLE_INDEX_START_THREADS = 1;
    private static final int TABLE_INDEX_START_THREAD_PARAMS = 2;
    /**
     * Two positional placeholders, bound in order: thread number first, then thread type.
     */
    private static final String SELECTION_THREADS = "th_number=? AND th_type=?";

    /**
     * The left outer join keeps every event and leaves the thread columns null when no thread has
     * the same number and type pair. Thread columns carry a th_ prefix, so unqualified filters
     * such as type=4 still resolve to the events column.
     */
    private static final String JOINED_EVENTS_WITH_THREAD =
            "events LEFT OUTER JOIN threads ON (number = th_number AND type = th_type)";
    /**
     * threads._id is qualified because thread_params has its own _id column, as the
     * thread_params._id filters below show.
     */
    private static final String JOINED_THREAD_WITH_PARAMS =
            "threads LEFT OUTER JOIN thread_params ON (threads._id = thread_id)";

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "#" matches only a numeric segment, so events/42 resolves to EVENT_ID while named
        // segments such as events/calls reach their own codes. Names such as events_thread and
        // groupchat_thread are single literal segments, not children of the shorter patterns.
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events", EVENT_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events_thread", EVENT_JOINED_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/#", EVENT_ID);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/events_group_by_date",
                EVENT_GROUP_BY_DATE);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/events_group_by_name",
                EVENT_GROUP_BY_NAME);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/calls",
                CALL_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/calls/#",
                CALL_ID);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/messages",
                MSG_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/messages/#",
                MSG_ID);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/groupchat",
                GC_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/groupchat_thread",
                GC_JOINED_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/groupchat/#",
                GC_ID);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/image",
                IMAGE_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/image/#",
                IMAGE_ID);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/audio",
                AUDIO_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/audio/#",
                AUDIO_ID);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/video",
                VIDEO_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/video/#",
                VIDEO_ID);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/location",
                LOCATION_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/location/#",
                LOCATION_ID);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/contact_vcard",
                CONTACTS_VCARD_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/contact_vcard/#",
                CONTACTS_VCARD_ID);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/voicemails",
                VOICEMAIL_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/voicemails/#",
                VOICEMAIL_ID);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/callWithVoicemails",
                CALL_WITH_VOICEMAIL);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "events/lastCalledNumber",
                CALL_LAST_CALLED_NUMBER);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "threads",
                THREAD_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "threads/#",
                THREAD_ID);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "threads/group_chat",
                THREAD_GROUP_CHAT_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "thread_params",
                THREAD_PARAMS_LIST);
        sURIMatcher.addURI("com.norvilia.yungo.db.provider", "thread_params/#",
                THREAD_PARAMS_ID);
    }

    /**
     * Created in onCreate; every data method fetches its database from this helper on each call
     * instead of keeping a database field.
     */
    private DataProviderHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DataProviderHelper(getContext());
        return true;
    }

    /**
     * Closes the helper's database. Nothing in this class calls it, so whoever holds the provider
     * must.
     */
    public void close() {
        mHelper.close();
    }

    @Override
    public String getType(Uri uri) {
        // Stays null for any code the switch does not list, such as threads, media, joined lists
        // and unmatched URIs.
        String mimeType = null;

        final int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case EVENT_LIST:
            case EVENT_GROUP_BY_DATE:
            case EVENT_GROUP_BY_NAME:
                mimeType = "vnd.android.cursor.dir/events";
                break;
            case EVENT_ID:
                mimeType = "vnd.android.cursor.item/events";
                break;
            case CALL_LIST:
                mimeType = "vnd.android.cursor.dir/calls";
                break;
            case CALL_ID:
                mimeType = "vnd.android.cursor.item/calls";
                break;
            case MSG_LIST:
                mimeType = "vnd.android.cursor.dir/messages";
                break;
            case MSG_ID:
                mimeType = "vnd.android.cursor.item/messages";
                break;
            // Group-chat URIs report the same MIME types as message URIs.
            case GC_LIST:
                mimeType = "vnd.android.cursor.dir/messages";
                break;
            case GC_ID:
                mimeType = "vnd.android.cursor.item/messages";
                break;
        }

        return mimeType;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For example, THREAD_ID (101) / 100 = 1 goes to queryThreadTable, while EVENT_ID (3) /
        // 100 = 0 goes to queryEventTable.
        final int uriType = sURIMatcher.match(uri) / 100;

        Cursor cursor;
        switch (uriType) {
            case TABLE_INDEX_START_THREADS:
                cursor = queryThreadTable(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case TABLE_INDEX_START_THREAD_PARAMS:
                cursor = queryThreadParamsTable(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case TABLE_INDEX_START_EVENTS:
            default:
                cursor = queryEventTable(uri, projection, selection, selectionArgs, sortOrder);
        }
        return cursor;
    }

    /**
     * Query Events table or join with threads
     */
    public Cursor queryEventTable(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // Using SQLiteQueryBuilder instead of plain query() method
        // this makes it easy to set selection conditions for query from providers table
        SQLiteDatabase mDb = mHelper.getReadableDatabase();
        // The builder later ANDs whatever appendWhere adds with the caller's selection, so the
        // fixed filters set below cannot be widened by the caller's selection.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        String where = null;
        String groupBy = null;
        // Only the codes listed here are readable. Media and voicemail item URIs, and any other
        // code, fall to the default and throw.
        final int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case EVENT_LIST:
                queryBuilder.setTables("events");
                break;
            case EVENT_JOINED_LIST:
                queryBuilder.setTables(JOINED_EVENTS_WITH_THREAD);
                break;
            case EVENT_ID:
                queryBuilder.setTables("events");
                where = "_id=" + uri.getLastPathSegment();
                break;
            case EVENT_GROUP_BY_DATE:
                queryBuilder.setTables(JOINED_EVENTS_WITH_THREAD);
                // One row per type, number and day, because handleTimestamp stores a day-truncated
                // date for non-voicemail events. Columns outside the grouping come from a row
                // SQLite picks in each group, unless the projection aggregates them.
                groupBy = TextUtils.join(",", new String[]{
                        "type",
                        "number",
                        "date"
                });
                break;
            case EVENT_GROUP_BY_NAME:
                queryBuilder.setTables(JOINED_EVENTS_WITH_THREAD);
                // One row per type and number pair, whatever the date.
                groupBy = TextUtils.join(",", new String[]{
                        "type",
                        "number"
                });
                break;
            case CALL_LIST:
                queryBuilder.setTables("events");
                where = "type=1";
                break;
            case CALL_WITH_VOICEMAIL:
                queryBuilder.setTables("events");
                where = "type in (1,2)";
                break;
            case CALL_LAST_CALLED_NUMBER:
                queryBuilder.setTables("events");
                // newest outgoing call
                where = "_id= (select max(_id) from events where type=1 AND direction=0)";

                break;
            case MSG_LIST:
                queryBuilder.setTables("events");
                where = "type=3";
                break;
            case GC_LIST:
                queryBuilder.setTables("events");
                where = "type=4";
                break;
            case GC_JOINED_LIST:
                queryBuilder.setTables(JOINED_EVENTS_WITH_THREAD);
                where = "type=4";
                break;
            case VOICEMAIL_LIST:
                queryBuilder.setTables("events");
                where = "type=2";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // This runs after the switch so the fixed filter is known. It must run before query,
        // because the builder only applies filters appended before the query is built.
        appendWhere(queryBuilder, where, selection);

        // The raw encoded query string is used as the SQL LIMIT. For example,
        // ".../events/messages?20" yields LIMIT 20, and a URI without a query string gives null,
        // meaning no limit.
        String limit = uri.getEncodedQuery();
        Cursor cursor = queryBuilder.query(mDb, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    private void appendWhere(SQLiteQueryBuilder queryBuilder, String where, String selection) {
        // A caller's selection that mentions "deleted" takes over that column, so no deleted=0 is
        // added. For example, where "type=3" with selection null gives "type=3 AND deleted=0",
        // while the same where with selection "deleted=1" gives only "type=3". With no fixed
        // filter and a deleted-aware selection, nothing is appended.
        if (selection == null || !selection.contains(
                "deleted")) {
            if (TextUtils.isEmpty(where)) {
                queryBuilder.appendWhere("deleted=0");
            } else {
                queryBuilder.appendWhere(where
                        + " AND deleted=0");
            }
        } else if (!TextUtils.isEmpty(where)) {
            queryBuilder.appendWhere(where);
        }
    }

    /**
     * Thread reads apply no deleted filter and no URI limit, and set no notification URI on the
     * returned cursor.
     */
    private Cursor queryThreadTable(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                    String sortOrder) {
        SQLiteDatabase mDb = mHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        final int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case THREAD_LIST:
                queryBuilder.setTables("threads");
                break;
            case THREAD_ID:
                queryBuilder.setTables("threads");
                // The id filter is appended, so it is ANDed with any caller selection.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case THREAD_GROUP_CHAT_LIST:
                queryBuilder.setTables(JOINED_THREAD_WITH_PARAMS);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // No grouping, having or limit, so the query goes straight through with the caller's
        // projection and order.
        return queryBuilder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder, null);
    }

    private Cursor queryThreadParamsTable(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                          String sortOrder) {
        SQLiteDatabase mDb = mHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Both accepted codes read thread_params, so the table is set before the switch. The
        // switch only adds the id filter or rejects the URI.
        queryBuilder.setTables("thread_params");
        final int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case THREAD_PARAMS_LIST:
                break;
            case THREAD_PARAMS_ID:
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return queryBuilder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Same hundreds-digit dispatch as query. An unmatched URI (-1) goes to insertIntoEvent,
        // whose default throws.
        final int uriType = sURIMatcher.match(uri) / 100;

        Uri uriResult;

        switch (uriType) {
            case TABLE_INDEX_START_THREADS:
                uriResult = insertIntoThread(uri, values);
                break;
            case TABLE_INDEX_START_THREAD_PARAMS:
                uriResult = insertIntoThreadParams(uri, values);
                break;

            case TABLE_INDEX_START_EVENTS:
            default:
                uriResult = insertIntoEvent(uri, values);
        }

        return uriResult;
    }

    /**
     * Each accepted code inserts into the events table; the code only decides whether a type is
     * forced. The method fails by exception rather than by a null return. Notification covers the
     * new row's URI, the aggregate URIs in notifyChange and any group-chat extras.
     */
    public Uri insertIntoEvent(Uri uri, ContentValues values) {
        SQLiteDatabase mDb = mHelper.getWritableDatabase();

        long id;
        List<Uri> extraNotifications = new ArrayList<>();
        switch (sURIMatcher.match(uri)) {
            case EVENT_LIST:
            // These list codes keep the caller's type, so their values must already carry one
            // whenever timestamp is positive, because handleTimestamp reads it.
            case IMAGE_LIST:
            case AUDIO_LIST:
            case VIDEO_LIST:
            case LOCATION_LIST:
            case CONTACTS_VCARD_LIST:
                handleTimestamp(values);
                id = mDb.insert("events", null, values);
                break;
            case CALL_LIST:
                // The type is put before handleTimestamp because that method reads it to choose
                // full or day precision. It also overwrites any type the caller supplied.
                values.put("type", EventsContract.Call.CONTENT_ITEM_TYPE);
                handleTimestamp(values);
                id = mDb.insert("events", null, values);
                break;
            case VOICEMAIL_LIST:
                values.put("type", EventsContract.VoiceMail.CONTENT_ITEM_TYPE);
                handleTimestamp(values);
                id = mDb.insert("events", null, values);
                break;
            case MSG_LIST:
                values.put("type", EventsContract.Message.CONTENT_ITEM_TYPE);
                handleTimestamp(values);
                id = mDb.insert("events", null, values);
                break;
            case GC_LIST:
                values.put("type", EventsContract.GroupChat.CONTENT_ITEM_TYPE);
                handleTimestamp(values);
                id = mDb.insert("events", null, values);
                // This runs after the insert but before the -1 check. If the insert failed, the
                // exception below discards the collected URIs unsent.
                dispatchOnInsertExtraNotificationBasedOnType(extraNotifications, values);

                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing. Turning that
        // into an exception lets callers, including applyBatch, see the failure.
        if (-1 == id) {
            throw new SQLiteException("Insert error:" + uri);
        }

        // For example, inserting through events/messages with new id 42 returns
        // events/messages/42, which matches MSG_ID and can be passed straight to update or delete.
        Uri uriWithId = Uri.withAppendedPath(uri, Long.toString(id));
        notifyChange(uriWithId, extraNotifications);

        Log.d(TAG, "Insert done with uri:" + uriWithId);
        return uriWithId;
    }

    /**
     * Only the plain threads URI accepts inserts. No change notification is sent for new threads.
     */
    private Uri insertIntoThread(Uri uri, ContentValues values) {
        SQLiteDatabase mDb = mHelper.getWritableDatabase();

        switch (sURIMatcher.match(uri)) {
            case THREAD_LIST:
                long id = mDb.insert("threads", null, values);
                if (-1 == id) {
                    throw new SQLiteException("insertIntoThread error:" + uri);
                }

                Uri uriWithId = Uri.withAppendedPath(uri, Long.toString(id));
                Log.d(TAG, "insertIntoThread done with uri:" + uriWithId);
                return uriWithId;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private Uri insertIntoThreadParams(Uri uri, ContentValues values) {
        SQLiteDatabase mDb = mHelper.getWritableDatabase();

        switch (sURIMatcher.match(uri)) {
            case THREAD_PARAMS_LIST:
                long id = mDb.insert("thread_params", null, values);
                if (-1 == id) {
                    throw new SQLiteException("insertIntoThreadParams error:" + uri);
                }
                // The returned URI, such as thread_params/5, matches THREAD_PARAMS_ID for later
                // item-level calls.
                Uri uriWithId = Uri.withAppendedPath(uri, Long.toString(id));
                Log.d(TAG, "insertIntoThreadParams done with uri:" + uriWithId);
                notifyChange(uriWithId);
                return uriWithId;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Builds a group-chat notification URI of the form CONTENT_URI/<number>?subtype=<NAME> from
     * the inserted values. It is queued only for the two subtypes in the switch; a null subtype or
     * any other subtype adds nothing.
     */
    protected void dispatchOnInsertExtraNotificationBasedOnType(List<Uri> extraNotifications, ContentValues values) {
        EventsContract.GroupChatNotification.SubType subtype = EventsContract.GroupChatNotification.SubType.fromSubtype(values.getAsInteger("subtype"));

        if (null != subtype) {
            Uri.Builder builder = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon();
            builder.appendPath(values.getAsString("number"));
            builder.appendQueryParameter("subtype", subtype.name());

            switch (subtype) {
                // There is no break, so SUBJECT_CHANGE adds its data2 parameter and then falls
                // into PHOTO_CHANGE, which queues the URI for both.
                case SUBJECT_CHANGE:
                    builder.appendQueryParameter("data2", values.getAsString("data2"));
                case PHOTO_CHANGE:
                    extraNotifications.add(builder.build());
            }
        }
    }

    /**
     * Reads subtype, number, gc_from and direction from the update's values, not from the stored
     * row, so callers that want these notifications must include those columns in the update.
     */
    protected void dispatchOnUpdateExtraNotificationBasedOnType(List<Uri> extraNotifications, ContentValues values) {
        EventsContract.GroupChatNotification.SubType subtype = EventsContract.GroupChatNotification.SubType.fromSubtype(values.getAsInteger("subtype"));

        if (null != subtype) {
            Uri.Builder builder = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon();
            builder.appendPath(values.getAsString("number"));
            builder.appendQueryParameter("subtype", subtype.name());
            builder.appendQueryParameter("gc_from", values.getAsString("gc_from"));

            switch (subtype) {
                case PHOTO_CHANGE:
                    // direction is unboxed for the comparison, so it must be present whenever the
                    // subtype is PHOTO_CHANGE.
                    if (values.getAsInteger("direction") == EventsContract.DataColumns.Direction.INCOMING) {
                        extraNotifications.add(builder.build());
                    }
                    break;
                // There is no break: NEW_GROUP adds data2 and error, then continues into the
                // JOIN/LEAVE branch for data1 and queuing.
                case NEW_GROUP:
                    builder.appendQueryParameter("data2", values.getAsString("data2"));
                    builder.appendQueryParameter("error", values.getAsString("error"));
                case JOIN_GROUP:
                case LEAVE_GROUP:
                    // data1 names the sender for incoming changes and the literal "me" otherwise.
                    if (values.getAsInteger("direction") == EventsContract.DataColumns.Direction.INCOMING) {
                        builder.appendQueryParameter("data1", values.getAsString("gc_from"));
                    } else {
                        builder.appendQueryParameter("data1", "me");
                    }
                    extraNotifications.add(builder.build());
                    break;
                // These four add the affected member as data1, then fall into DEL_YOU, which
                // queues the URI without data1. Subtypes not named in this switch queue nothing.
                case ADD_ADMINS:
                case DEL_ADMINS:
                case ADD_MEMBER:
                case DEL_MEMBER:
                    builder.appendQueryParameter("data1", values.getAsString("data1"));
                case DEL_YOU:
                    extraNotifications.add(builder.build());
                    break;
            }
        }
    }

    /**
     * Sends the fixed aggregate notifications with no extra URIs.
     */
    protected void notifyChange(Uri uri) {
        notifyChange(uri, null);
    }

    /**
     * Notifies the written URI, then every list view built on messages, group chats, the joined
     * and grouped event queries and calls with voicemails, since one changed event row can alter
     * any of them. A null observer argument means every registered observer is told.
     */
    protected void notifyChange(Uri uri, List<Uri> extraNotificiations) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(EventsContract.Message.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(EventsContract.Message.CONTENT_JOIN_URI, null);
        getContext().getContentResolver().notifyChange(EventsContract.GroupChat.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(EventsContract.GroupChat.CONTENT_JOIN_URI, null);
        getContext().getContentResolver().notifyChange(EventsContract.DataColumns.CONTENT_GROUP_BY_DATE_URI, null);
        getContext().getContentResolver().notifyChange(EventsContract.DataColumns.CONTENT_GROUP_BY_NAME_URI, null);
        getContext().getContentResolver().notifyChange(EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, null);

        // The extra list may be null (single-URI overload) or empty (no group-chat subtype
        // matched).
        if (null != extraNotificiations) {
            for (Uri extra : extraNotificiations) {
                getContext().getContentResolver().notifyChange(extra, null);
            }
        }
    }

    /**
     * The timestamp is unboxed, so values must carry one. A value of 0 or less leaves date as the
     * caller set it or leaves it absent. The type is unboxed too, so it must be present when the
     * timestamp is positive.
     */
    private void handleTimestamp(ContentValues values) {
        long timestamp = values.getAsLong("timestamp");
        if (timestamp > 0) {
            // voicemails keep the full timestamp, other events only the day
            if (values.getAsInteger("type") == EventsContract.VoiceMail.CONTENT_ITEM_TYPE) {
                values.put("date", timestamp);
            } else {
                // Non-voicemail events get a day-level date, which is what lets
                // EVENT_GROUP_BY_DATE collapse each day into one row per conversation.
                values.put("date", StringUtils.truncateToDate(timestamp));
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "delete:" + uri);
        int rowsDeleted = 0;
        // Same hundreds-digit dispatch as query and insert.
        final int uriType = sURIMatcher.match(uri) / 100;
        switch (uriType) {
            case TABLE_INDEX_START_THREADS:
                rowsDeleted = deleteThreads(uri, selection, selectionArgs);
                break;
            case TABLE_INDEX_START_THREAD_PARAMS:
                rowsDeleted = deleteThreadsParams(uri, selection, selectionArgs);
                break;
            case TABLE_INDEX_START_EVENTS:
            default:
                rowsDeleted = deleteEvents(uri, selection, selectionArgs);
        }

        return rowsDeleted;
    }

    /**
     * This removes rows from the events table rather than setting the deleted flag that reads
     * filter on. The URI supplies a fixed filter, which is combined with the caller's selection.
     */
    public int deleteEvents(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase mDb = mHelper.getWritableDatabase();
        final int uriType = sURIMatcher.match(uri);
        String internalSelection = null;
        switch (uriType) {
            case EVENT_ID:
            case CALL_ID:
            case MSG_ID:
            case IMAGE_ID:
            case AUDIO_ID:
            case VIDEO_ID:
            case LOCATION_ID:
            case CONTACTS_VCARD_ID:
            case VOICEMAIL_ID:
            case GC_ID:
                // The table name qualifies _id. The numeric segment is guaranteed by the "#"
                // patterns for these codes.
                internalSelection = "events._id="
                        + uri.getLastPathSegment();
                break;
            // There is no fixed filter. With an empty caller selection, a null where clause
            // reaches SQLiteDatabase.delete, which removes every events row.
            case EVENT_LIST:
                break;
            case CALL_LIST:
                internalSelection = "type=1";
                break;
            case MSG_LIST:
                internalSelection = "type=3";
                break;
            case GC_LIST:
                internalSelection = "type=4";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        int rowsDeleted = 0;
        // If the caller gave no selection, only the fixed filter is used. If there is no fixed
        // filter, only the caller's is used. Otherwise they are joined with AND; for example
        // events/messages/7 with "read=0" gives "events._id=7 AND (read=0)".
        if (TextUtils.isEmpty(selection)) {
            rowsDeleted = mDb.delete("events", internalSelection, selectionArgs);
        } else {
            if (TextUtils.isEmpty(internalSelection)) {
                rowsDeleted = mDb.delete("events", selection, selectionArgs);
            } else {
                // The caller's selection is parenthesized so an OR inside it cannot escape the
                // fixed filter. The fixed part has no placeholders, so selectionArgs bind only the
                // caller's.
                rowsDeleted = mDb.delete("events",
                        TextUtils.join(" AND ", new String[]{internalSelection, "(" + selection + ")"}), selectionArgs);
            }
        }

        // Observers are only told when something was removed, so a no-op delete triggers no
        // requery.
        if (rowsDeleted > 0) {
            Log.d(TAG, "Deleted rows count:" + rowsDeleted + " for uri:" + uri);
            notifyChange(uri);
        }

        return rowsDeleted;
    }

    /**
     * Uses the same fixed-plus-caller selection rules as deleteEvents, on the threads table. It
     * logs the count but sends no change notification.
     */
    public int deleteThreads(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase mDb = mHelper.getWritableDatabase();
        final int uriType = sURIMatcher.match(uri);
        String internalSelection = null;

        switch (uriType) {
            case THREAD_ID:
                internalSelection = "threads._id="
                        + uri.getLastPathSegment();
                break;
            case THREAD_LIST:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        int rowsDeleted = 0;
        if (TextUtils.isEmpty(selection)) {
            rowsDeleted = mDb.delete("threads", internalSelection, selectionArgs);
        } else {
            if (TextUtils.isEmpty(internalSelection)) {
                rowsDeleted = mDb.delete("threads", selection, selectionArgs);
            } else {
                rowsDeleted = mDb.delete("threads",
                        TextUtils.join(" AND ", new String[]{internalSelection, "(" + selection + ")"}), selectionArgs);
            }
        }

        if (rowsDeleted > 0) {
            Log.d(TAG, "deleteThreads rows count:" + rowsDeleted + " for uri:" + uri);
        }

        return rowsDeleted;
    }

    /**
     * Uses the same selection rules on thread_params, and notifies only when rows were removed.
     */
    public int deleteThreadsParams(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase mDb = mHelper.getWritableDatabase();
        final int uriType = sURIMatcher.match(uri);
        String internalSelection = null;
        switch (uriType) {
            case THREAD_PARAMS_LIST:
                break;
            case THREAD_PARAMS_ID:
                internalSelection = "thread_params._id=" + uri.getLastPathSegment();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        int rowsDeleted = 0;
        if (TextUtils.isEmpty(selection)) {
            rowsDeleted = mDb.delete("thread_params", internalSelection, selectionArgs);
        } else {
            if (TextUtils.isEmpty(internalSelection)) {
                rowsDeleted = mDb.delete("thread_params", selection, selectionArgs);
            } else {
                rowsDeleted = mDb.delete("thread_params",
                        TextUtils.join(" AND ", new String[]{internalSelection, "(" + selection + ")"}), selectionArgs);
            }
        }

        if (rowsDeleted > 0) {
            Log.d(TAG, "deleteThreadsParams rows count:" + rowsDeleted + " for uri:" + uri);
            notifyChange(uri);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Same hundreds-digit dispatch. Unmatched URIs reach updateEvent's default and throw.
        final int uriType = sURIMatcher.match(uri) / 100;

        int rowsUpdated;
        switch (uriType) {
            case TABLE_INDEX_START_THREADS:
                rowsUpdated = updateThread(uri, values, selection, selectionArgs);
                break;
            case TABLE_INDEX_START_THREAD_PARAMS:
                rowsUpdated = updateThreadParams(uri, values, selection, selectionArgs);
                break;
            case TABLE_INDEX_START_EVENTS:
            default:
                rowsUpdated = updateEvent(uri, values, selection, selectionArgs);
        }

        return rowsUpdated;
    }

    /**
     * Every branch updates the events table. The URI adds an id and/or a type filter ahead of the
     * caller's selection. With no caller selection, the fixed values are bound as arguments; with
     * one, they are inlined so the caller's selectionArgs still line up with the caller's
     * placeholders only.
     */
    public int updateEvent(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase mDb = mHelper.getWritableDatabase();
        final int uriType = sURIMatcher.match(uri);

        int rowsUpdated = 0;
        List<Uri> extraNotifications = new ArrayList<>();
        switch (uriType) {
            case EVENT_LIST:
                // The plain list URI adds no filter, so a null selection updates every events row.
                rowsUpdated = mDb.update("events", values, selection, selectionArgs);
                break;
            case EVENT_ID:
            case IMAGE_ID:
            case AUDIO_ID:
            case VIDEO_ID:
            case LOCATION_ID:
            case CONTACTS_VCARD_ID:
                String id = uri.getLastPathSegment();
                // With no caller selection, the caller's arguments are dropped (null) because the
                // id filter has no placeholders.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = mDb.update("events", values,
                            "events._id=" + id, null);
                } else {

                    rowsUpdated = mDb.update("events", values,
                            "events._id=" + id + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case CALL_LIST:
                if (TextUtils.isEmpty(selection)) {
                    // With no selection, the type is bound as "?". With a selection, the literal
                    // is inlined instead, because adding an argument would shift the caller's
                    // positional arguments.
                    rowsUpdated = mDb.update("events", values,
                            "type=?",
                            new String[]{Integer.toString(EventsContract.Call.CONTENT_ITEM_TYPE)});
                } else {
                    rowsUpdated = mDb.update("events", values,
                            "type=1 and (" + selection + ")",
                            selectionArgs);
                }
                break;
            // Both the id and the call type must match, so an id belonging to another event type
            // updates 0 rows through this URI.
            case CALL_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = mDb.update("events", values,
                            "events._id=? AND type=?",
                            new String[]{id, Integer.toString(EventsContract.Call.CONTENT_ITEM_TYPE)});
                } else {
                    rowsUpdated = mDb.update("events", values,
                            "events._id=" + id + " and type=1"
                                    + " and (" + selection + ")", selectionArgs);
                }
                break;
            case MSG_LIST:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = mDb.update("events", values,
                            "type=?",
                            new String[]{Integer.toString(EventsContract.Message.CONTENT_ITEM_TYPE)});
                } else {
                    rowsUpdated = mDb.update("events", values,
                            "type=3 and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case MSG_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = mDb.update("events", values,
                            "events._id=? AND type=?",
                            new String[]{id, Integer.toString(EventsContract.Message.CONTENT_ITEM_TYPE)});
                } else {
                    rowsUpdated = mDb.update("events", values,
                            "events._id=" + id + " and type=3"
                                    + " and (" + selection + ")", selectionArgs);
                }
                break;
            case GC_LIST:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = mDb.update("events", values,
                            "type=?",
                            new String[]{Integer.toString(EventsContract.GroupChat.CONTENT_ITEM_TYPE)});
                } else {
                    rowsUpdated = mDb.update("events", values,
                            "type=4 and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case GC_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = mDb.update("events", values,
                            "events._id=? AND type=?",
                            new String[]{id, Integer.toString(EventsContract.GroupChat.CONTENT_ITEM_TYPE)});
                } else {
                    rowsUpdated = mDb.update("events", values,
                            "events._id=" + id + " and type=4"
                                    + " and (" + selection + ")", selectionArgs);
                }
                // Built whether or not any row changed, but sent only when rowsUpdated is above
                // zero.
                dispatchOnUpdateExtraNotificationBasedOnType(extraNotifications, values);

                break;
            case VOICEMAIL_LIST:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = mDb.update("events", values,
                            "type=?",
                            new String[]{Integer.toString(EventsContract.VoiceMail.CONTENT_ITEM_TYPE)});
                } else {
                    rowsUpdated = mDb.update("events", values,
                            "type=2 and (" + selection + ")",
                            selectionArgs);
                }
                break;
            // Restricts the update to the two type values listed, bound or inlined by the same
            // rule as the other list cases.
            case CALL_WITH_VOICEMAIL:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = mDb.update("events", values,
                            "type in (?,?)",
                            new String[]{Integer.toString(EventsContract.Call.CONTENT_ITEM_TYPE),
                                    Integer.toString(EventsContract.VoiceMail.CONTENT_ITEM_TYPE)});
                } else {
                    rowsUpdated = mDb.update("events", values,
                            "type in (1,2) and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case VOICEMAIL_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = mDb.update("events", values,
                            "events._id=? AND type=?",
                            new String[]{id, Integer.toString(EventsContract.VoiceMail.CONTENT_ITEM_TYPE)});
                } else {
                    rowsUpdated = mDb.update("events", values,
                            "events._id=" + id + " and type=2"
                                    + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Log.d(TAG, "Updated rows count:" + rowsUpdated + " done with uri:" + uri);
        // All notifications, extras included, are skipped when no row changed.
        if (rowsUpdated > 0) {
            notifyChange(uri, extraNotifications);
        }

        return rowsUpdated;
    }

    /**
     * The same id-and-selection combination as updateEvent, on the threads table. It notifies only
     * the given URI and the fixed aggregate set, with no extras.
     */
    private int updateThread(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase mDb = mHelper.getWritableDatabase();
        final int uriType = sURIMatcher.match(uri);

        int rowsUpdated = 0;

        switch (uriType) {
            case THREAD_LIST:
                rowsUpdated = mDb.update("threads", values, selection, selectionArgs);
                break;
            case THREAD_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = mDb.update("threads", values,
                            "threads._id=" + id, null);
                } else {

                    rowsUpdated = mDb.update("threads", values,
                            "threads._id=" + id + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Log.d(TAG, "updateThread rows count:" + rowsUpdated + " done with uri:" + uri);
        if (rowsUpdated > 0) {
            notifyChange(uri);
        }
        return rowsUpdated;
    }

    /**
     * Mirrors updateThread for thread_params, with the id qualified by the thread_params table
     * name.
     */
    private int updateThreadParams(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase mDb = mHelper.getWritableDatabase();
        final int uriType = sURIMatcher.match(uri);

        int rowsUpdated = 0;

        switch (uriType) {
            case THREAD_PARAMS_LIST:
                rowsUpdated = mDb.update("thread_params", values, selection, selectionArgs);
                break;
            case THREAD_PARAMS_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = mDb.update("thread_params", values,
                            "thread_params._id=" + id, null);
                } else {
                    rowsUpdated = mDb.update("thread_params", values,
                            "thread_params._id=" + id + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Log.d(TAG, "updateThreadParam rows count:" + rowsUpdated + " done with uri:" + uri);
        if (rowsUpdated > 0) {
            notifyChange(uri);
        }
        return rowsUpdated;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case EVENT_LIST:
                SQLiteDatabase mDb = mHelper.getWritableDatabase();
                // A single transaction makes the batch one commit, instead of one per row.
                mDb.beginTransaction();
                List<Long> ids = new ArrayList<Long>(values.length);
                try {
                    for (ContentValues value : values) {
                        handleTimestamp(value);
                        // A failed row is recorded as -1 instead of aborting, so the others still
                        // commit.
                        ids.add(mDb.insert("events", null, value));
                    }
                    mDb.setTransactionSuccessful();
                } finally {
                    // If handleTimestamp throws, endTransaction runs without the success mark, so
                    // every row in the batch rolls back and the exception skips the notification
                    // and count.
                    mDb.endTransaction();
                }
                // a single notification for the whole batch
                getContext().getContentResolver().notifyChange(uri, null);
                // For example, five values with one failed insert give ids [1, 2, -1, 3, 4], and
                // the method returns 4.
                int inserted = 0;
                for (Long rowId : ids) {
                    if (rowId != -1) {
                        inserted++;
                    }
                }
                return inserted;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(
            @NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        Log.d(TAG, "applyBatch");

        final int numOperations = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
        int i = 0;

        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentProviderOperation operation : operations) {
                // Passing the results array lets an operation use the outcome of an earlier one as
                // a back-reference, such as an id returned by a previous insert.
                results[i] = operation.apply(this, results, i + 1);
                i++;
            }
            // Marking success only after the loop means a failure in any operation skips this and
            // rolls back all of them.
            db.setTransactionSuccessful();
        } catch (final OperationApplicationException ex) {
            // the transaction is rolled back and the failure is passed to the caller
            Log.d(TAG, "batch failed: "
                    + ex.getLocalizedMessage());
            throw ex;
        } finally {
            db.endTransaction();
        }

        return results;
    }
}
