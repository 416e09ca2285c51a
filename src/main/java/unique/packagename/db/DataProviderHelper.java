/*
 * Creates and migrates the SQLite schema for the events, threads and thread_params tables. A fresh
 * database gets the full current schema from createTables. An existing one goes through onUpgrade,
 * where blocks keyed on the old version add the columns and table that later versions introduced.
 * Each migration statement has its own try/catch, so one failure is logged and the following
 * statements still run. clearAllData empties the same three tables through the content resolver
 * rather than through this helper.
 */
package unique.packagename.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;

public class DataProviderHelper extends SQLiteOpenHelper {

	private static final String TAG = DataProviderHelper.class.getSimpleName();

	// v1: initial version
	// v2: +data_replay

	public DataProviderHelper(Context ctx) {
		// The version comes from EventsContract.DATABASE_VERSION; raising it makes the framework
		// call onUpgrade on existing installs. The null factory means default cursors.
		super(ctx, "com.norvilia.yungo", null, EventsContract.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
		Log.i(TAG, String.format("DataProviderHelper - onUpgrade: %d -> %d", oldv, newv));

		// Each block runs when the old version is at or below its step and the new one is above
		// it. For example, 1 -> 3 runs both blocks and 2 -> 3 runs only the second.
		if (oldv <= 1 && newv > 1) {
			try {
				Log.v(TAG, "add column replay");
				// If the column already exists, SQLite throws a duplicate-column SQLException,
				// which is logged and skipped.
				db.execSQL(DataProviderHelper.DATABASE_ALTER_EVENT_DATA_REPLAY);
			} catch (SQLException e) {
				Log.e(TAG, "add column replay", e);
			}
		}

		// Columns are added to events first, then to threads, and then thread_params is created.
		// Each statement succeeds or fails on its own.
		if (oldv <= 2 && newv > 2) {
			try {
				db.execSQL(DataProviderHelper.DATABASE_ALTER_EVENT_DATA_FLAGS);
			} catch (SQLException e) {
				Log.e(TAG, "add column flags", e);
			}
            try {
                db.execSQL(DataProviderHelper.DATABASE_ALTER_EVENT_DATA_ARCHIVED);
            } catch (SQLException e) {
                Log.e(TAG, "add column ARCHIVED", e);
            }
            try {
                db.execSQL(DataProviderHelper.DATABASE_ALTER_EVENT_DATA_TRANSFERRED_BYTES);
            } catch (SQLException e) {
                Log.e(TAG, "add column TRANSFERRED_BYTES", e);
            }
            try {
                db.execSQL(DataProviderHelper.DATABASE_ALTER_THREADS_SYNC);
            } catch (SQLException e) {
                Log.e(TAG, "add column TRANSFERRED_BYTES", e);
            }
            try {
                db.execSQL(DataProviderHelper.DATABASE_ALTER_THREADS_DATA3);
            } catch (SQLException e) {
                Log.e(TAG, "add column DATA3", e);
            }
            try {
                db.execSQL(DataProviderHelper.DATABASE_ALTER_THREADS_DATA4);
            } catch (SQLException e) {
                Log.e(TAG, "add column DATA4", e);
            }
            try {
                db.execSQL(DataProviderHelper.DATABASE_ALTER_THREADS_DATA5);
            } catch (SQLException e) {
                Log.e(TAG, "add column DATA5", e);
            }
            try {
                db.execSQL(DataProviderHelper.DATABASE_ALTER_THREADS_DATA6);
            } catch (SQLException e) {
                Log.e(TAG, "add column DATA6", e);
            }
            try {
                // CREATE TABLE without IF NOT EXISTS throws if the table is already there; the
                // catch turns that into a log entry.
                db.execSQL(DataProviderHelper.DATABASE_CREATE_THREAD_PARAMS_TABLE);
            } catch (SQLException e) {
                Log.e(TAG, "execute DATABASE_CREATE_THREAD_PARAMS_TABLE", e);
            }
        }
	}

	/**
	 * Statements here are not caught, so any failure propagates out of onCreate. Each table is
	 * created before the indexes on it.
	 */
	private void createTables(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_EVENTS_TABLE);
		db.execSQL(DATABASE_CREATE_EVENTS_NUMBER_INDEX);
		db.execSQL(DATABASE_CREATE_EVENTS_SOURCE_ID_INDEX);
		db.execSQL(DATABASE_CREATE_EVENTS_CONF_ID_INDEX);
		db.execSQL(DATABASE_CREATE_EVENTS_TYPE_INDEX);
		db.execSQL(DATABASE_CREATE_EVENTS_SUBTYPE_INDEX);
		db.execSQL(DATABASE_CREATE_EVENTS_DIRTY_INDEX);
        db.execSQL(DATABASE_CREATE_THREADS_TABLE);
        db.execSQL(DATABASE_CREATE_THREAD_PARAMS_TABLE);
        db.execSQL(DATABASE_CREATE_THREADS_NUMBER_TYPE_INDEX);
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	/**
	 * Already includes every column the ALTER statements add (data_replay, flags, archived,
	 * transferredBytes), so a fresh database never needs onUpgrade. archived has the same DEFAULT
	 * 0 as its ALTER, so fresh and upgraded rows start alike. transferredBytes is the column the
	 * data-usage screen sums.
	 */
	public static final String DATABASE_CREATE_EVENTS_TABLE = "CREATE TABLE events ("
			+ "_id integer primary key, "

			// dest/orig account
	        + "source_id integer, "

			// conf ID
	        + "conf_id text, "

			// recipient/sender
	        + "number text not null, "
	        + "display_name text, "
	        + "gc_from text, "

			// message type
	        + "type integer, "
			// call/message subtype
	        + "subtype integer, "

			// constant timestamp - sort events
	        + "timestamp integer, "
			// visible timestamp
	        + "date integer, "
	        + "mod_timestamp integer, "
	        + "process_timestamp integer, "

			// direction: in/out
	        + "direction integer, "
	        + "state integer, "
	        + "pay integer, "
	        + "sync integer, "
	        + "dirty integer, "
	        + "priority integer, "
	        + "new integer, "
	        + "star integer, "
	        + "deleted integer, "
		    + "archived integer DEFAULT 0, "

	        + "error text, "

	        + "flags integer, "

            + "size integer, "
	        + "transferredBytes integer, "

            + "data_replay text, "

	        + "data1 text,"
	        + "data2 text,"
	        + "data3 text,"
            + "data4 text,"
	        + "data5 text,"
	        + "data6 text,"
	        + "data7 text"
	        + ");";

	/**
	 * Single-column indexes on columns used for lookups and filtering. Index names must be unique
	 * within the database.
	 */
	public static final String DATABASE_CREATE_EVENTS_NUMBER_INDEX = "CREATE INDEX event_numer_idx ON events(number);";
	public static final String DATABASE_CREATE_EVENTS_SOURCE_ID_INDEX = "CREATE INDEX event_source_idx ON events(source_id);";
	public static final String DATABASE_CREATE_EVENTS_CONF_ID_INDEX = "CREATE INDEX event_conf_idx ON events(conf_id);";
	public static final String DATABASE_CREATE_EVENTS_TYPE_INDEX = "CREATE INDEX event_type_idx ON events(type);";
	public static final String DATABASE_CREATE_EVENTS_SUBTYPE_INDEX = "CREATE INDEX event_subtype_idx ON events(subtype);";

	public static final String DATABASE_CREATE_EVENTS_DIRTY_INDEX = "CREATE INDEX event_dirty_idx ON events(dirty);";

    /**
     * th_sync and th_data3 to th_data6 appear here and also in the ALTERs below, for databases
     * created before they existed.
     */
    public static final String DATABASE_CREATE_THREADS_TABLE = "CREATE TABLE threads ("
            + "_id integer primary key, "

            // recipient/sender
            + "th_number text not null, "
            + "th_type integer, "
            + "th_name text, "

            + "th_archive integer, "
            // sync state
            + "th_sync integer, "

            + "th_data1 text,"
            + "th_data2 text,"
            + "th_data3 text,"
            + "th_data4 text,"
            + "th_data5 text,"
            + "th_data6 text"
            + ");";

    /**
     * Each row belongs to a thread through thread_id -> threads._id. SQLite checks this constraint
     * only when foreign-key enforcement is on for the connection.
     */
    public static final String DATABASE_CREATE_THREAD_PARAMS_TABLE = "CREATE TABLE thread_params ("
            + "_id integer primary key, "

            // keys threads
            + "thread_id integer not null, "
            + "mime_type integer not null, "

            + "th_pa_data1 text, "
            + "th_pa_data2 text, "
            + "th_pa_data3 text,"
            + "th_pa_data4 text,"
            + "th_pa_data5 text,"
            + "th_pa_data6 text,"
            + "FOREIGN KEY(thread_id) REFERENCES threads(_id )"
            + ");";

    /**
     * A composite index that serves lookups by th_number alone or by th_number together with
     * th_type.
     */
    public static final String DATABASE_CREATE_THREADS_NUMBER_TYPE_INDEX = "CREATE INDEX thread_number_type_idx ON threads(th_number,th_type);";

	/**
	 * Sql query to do an ALTER TABLE and add a new column "data_replay" to the events table
	 */
	public static final String DATABASE_ALTER_EVENT_DATA_REPLAY = "ALTER TABLE events ADD COLUMN data_replay text ";
    /**
     * Sql query to do an ALTER TABLE and add a new column "flags" to the events table
     */
    public static final String DATABASE_ALTER_EVENT_DATA_FLAGS = "ALTER TABLE events ADD COLUMN flags integer ";

    /**
     * Sql query to do an ALTER TABLE and add a new column "transferredBytes" to the events table
     */
    public static final String DATABASE_ALTER_EVENT_DATA_TRANSFERRED_BYTES = "ALTER TABLE events ADD COLUMN transferredBytes integer ";
    /**
     * Sql query to do an ALTER TABLE and add a new column "archived" to the events table
     */
    public static final String DATABASE_ALTER_EVENT_DATA_ARCHIVED = "ALTER TABLE events ADD COLUMN archived integer DEFAULT 0 ";
    /**
     * Sql query to do an ALTER TABLE and add a new column "th_sync" to the threads table
     */
    public static final String DATABASE_ALTER_THREADS_SYNC = "ALTER TABLE threads ADD COLUMN th_sync integer ";

    /**
     * This and the next three ALTERs match the th_data3 to th_data6 columns in the threads create
     * statement.
     */
    public static final String DATABASE_ALTER_THREADS_DATA3 = "ALTER TABLE threads ADD COLUMN th_data3 text ";

    public static final String DATABASE_ALTER_THREADS_DATA4 = "ALTER TABLE threads ADD COLUMN th_data4 text ";

    public static final String DATABASE_ALTER_THREADS_DATA5 = "ALTER TABLE threads ADD COLUMN th_data5 text ";

    public static final String DATABASE_ALTER_THREADS_DATA6 = "ALTER TABLE threads ADD COLUMN th_data6 text ";

    /**
     * A null selection deletes every row behind each URI: events, then threads, then thread
     * params. It needs only a Context, not an open SQLiteDatabase.
     */
    public static void clearAllData(Context context) {

        context.getContentResolver().delete(EventsContract.DataColumns.CONTENT_URI,null,null);
        context.getContentResolver().delete(ThreadsContract.DataColumns.CONTENT_URI,null,null);
        context.getContentResolver().delete(ThreadsContract.ThreadsParamsColumns.CONTENT_URI,null,null);

    }
}
