/*
 * Creates, upgrades and holds one shared SQLite connection for the app's group chats, group
 * members, number marks, avatars and per-contact policies. The five tables and the policies index
 * are defined as SQL strings built from the column-name constants, so each name in a CREATE or
 * ALTER matches what other code queries. open() builds the helper once and keeps the writable
 * connection in a static field; getDatabase(), clearData() and release() all act on that field.
 * Opening a fresh file runs onCreate; opening a file whose stored version is lower runs onUpgrade,
 * which applies step-by-step changes or, failing that, drops and rebuilds every table.
 */
package unique.packagename;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvatra.util.Log;

public class VippieDatabase extends SQLiteOpenHelper  {
	
	// Database fields from policies table
	public static final String TABLE_POLICIES = "policies";
	/**
	 * Policies rows are found by identify plus type through a non-unique index, so two rows may
	 * share the same pair.
	 */
	public static final String KEY_POLICIES_IDENTIFY = "identify";
	public static final String KEY_POLICIES_TYPE = "type";
	public static final String KEY_POLICIES_ENABLE_CUSTOM_NOTIFICATION = "enable_customNotification";
	public static final String KEY_POLICIES_MESSAGE_RINGTONE = "message_ringtone";
	public static final String KEY_POLICIES_MESSAGE_VIBRATE = "message_vibrate";
	public static final String KEY_POLICIES_MESSAGE_POPUP_NOTIFICATION = "message_popup_notification";
	public static final String KEY_POLICIES_MESSAGE_LIGHT_HEX_TEXT = "message_light_hex_text";
	public static final String KEY_POLICIES_CALL_RINGTONE = "call_ringtone";
	public static final String KEY_POLICIES_CALL_VIBRATE = "call_vibrate";
	public static final String KEY_POLICIES_SAVE_INCOMING_MEDIA = "save_incoming_media";
	public static final String KEY_POLICIES_MUTE = "mute";
	public static final String KEY_POLICIES_SHOW_NOTIFICATIONS = "show_notifications";
	public static final String KEY_POLICIES_BACKROUND_IMAGE = "background_image";
	public static final String KEY_POLICIES_MUTE_PERIOD = "mute_period";
	
	// Database fields from Multichat groups table
	public static final String TABLE_GROUP_CHAT_GROUPS = "group_chat_groups";
	/**
	 * Members point back to their group through the same "chat_id" column name; the schema
	 * declares no foreign key, so nothing stops members that have no matching group row.
	 */
	public static final String KEY_GROUP_CHAT_ID = "chat_id";
	public static final String KEY_GROUP_SUBJECT = "subject";
	public static final String KEY_GROUP_OWNER = "owner";
	public static final String KEY_GROUP_DATE = "date";
	public static final String KEY_GROUP_STATUS = "status";
	public static final String KEY_GROUP_PHOTO_TIMESTAMP = "photo_timestamp";
	public static final String KEY_GROUP_PHOTO_EXIST = "photo_exist";
	
	// Database fields from Multichat group members table
	public static final String TABLE_GROUP_CHAT_MEMBERS = "group_chat_members";
	public static final String KEY_MEMBER_CHAT_ID = "chat_id";
	public static final String KEY_MEMBER_LOGIN = "login";
	public static final String KEY_MEMBER_NAME = "name";
	public static final String KEY_MEMBER_DATE = "date";
	public static final String KEY_MEMBER_STATUS = "status";	
	public static final String KEY_MEMBER_ADMIN = "admin";
	
	// Database fields from Vippie numbers mark table
	public static final String TABLE_VIPPIE_NUMBERS = "vippie_numbers";
	/**
	 * Primary key with autoincrement in the numbers table; the avatars table's id column works the
	 * same way.
	 */
	public static final String KEY_NUMBERS_ID = "id";
	public static final String KEY_NUMBERS_PHONE_NUMBER = "phone_number";
	public static final String KEY_NUMBERS_VIPPIE_NUMBER = "vippie_number";
	public static final String KEY_NUMBERS_MARK = "vippie_mark";
	public static final String KEY_NUMBERS_VIPPIE_ID = "vippie_id";
	public static final String KEY_NUMBERS_OS = "vippie_os";	
	
	//Database fields from Vippie avatars table
	public static final String TABLE_VIPPIE_AVATARS = "vippie_avatars";
	public static final String KEY_AVATAR_ID = "id";
	public static final String KEY_AVATAR_VIPPIE_LOGIN = "vippie_login";
	public static final String KEY_AVATAR_LAST_CHANGE = "avatar_last_change";
	public static final String KEY_AVATAR_THUMBNAIL_FILENAME = "avatar_thumbnail_fialename";
	public static final String KEY_AVATAR_FILENAME = "avatar_filename";
	public static final String KEY_AVATAR_DOWNLOADED = "downloaded";
	
	// Database creation sql statement for Multichat groups table
	public static final String DATABASE_CREATE_GROUPCHAT_GROUPS_TABLE = "CREATE TABLE " + TABLE_GROUP_CHAT_GROUPS + " (" + 
										KEY_GROUP_CHAT_ID    				+ " integer not null, " + 	
										KEY_GROUP_SUBJECT   				+ " text, " +
										KEY_GROUP_OWNER   					+ " text, " + 
										KEY_GROUP_DATE    					+ " date text," + 
										KEY_GROUP_STATUS 					+ " integer," + 
										KEY_GROUP_PHOTO_TIMESTAMP			+ " integer," +
										KEY_GROUP_PHOTO_EXIST 				+ " integer);";
	
	// Database creation sql statement for Multichat group members table										
	public static final String DATABASE_CREATE_GROUPCHAT_MEMBERS_TABLE = "CREATE TABLE " + TABLE_GROUP_CHAT_MEMBERS + " (" + 
										KEY_MEMBER_CHAT_ID 					+ " integer not null, " +	
										KEY_MEMBER_LOGIN 					+ " text, " +
										KEY_MEMBER_NAME 					+ " text, " +
										KEY_MEMBER_DATE    					+ " date text, " + 
										KEY_MEMBER_STATUS 					+ " integer, " +
										KEY_MEMBER_ADMIN 					+ " integer);";
		
	// Database creation sql statement for Vippie numbers table										
	public static final String DATABASE_CREATE_NUMBERS_TABLE = "CREATE TABLE " + TABLE_VIPPIE_NUMBERS + " (" + 
										KEY_NUMBERS_ID						+ " integer primary key autoincrement, " + 					
										KEY_NUMBERS_PHONE_NUMBER			+ " text not null, " +
										KEY_NUMBERS_VIPPIE_NUMBER			+ " text not null, " + 
										KEY_NUMBERS_MARK					+ " integer, " + 
										KEY_NUMBERS_VIPPIE_ID				+ " integer, " +
										KEY_NUMBERS_OS						+ " text);";	
	
	// Database creation sql statement for Vippie avatar table										
	public static final String DATABASE_CREATE_AVATART_TABLE = "CREATE TABLE " + TABLE_VIPPIE_AVATARS + " (" + 
										KEY_AVATAR_ID								+ " integer primary key autoincrement, " + 
										KEY_AVATAR_VIPPIE_LOGIN						+ " text not null, " +
										KEY_AVATAR_LAST_CHANGE						+ " text not null, " + 
										KEY_AVATAR_THUMBNAIL_FILENAME				+ " text, " +
										KEY_AVATAR_FILENAME							+ " text, " +
										KEY_AVATAR_DOWNLOADED						+ " text);";
	
	// Database creation sql statement for Policies table										
	public static final String DATABASE_CREATE_POLICIES_TABLE = "CREATE TABLE " + TABLE_POLICIES + " (" + 
										KEY_POLICIES_IDENTIFY							+ " text not null, " +
										KEY_POLICIES_TYPE								+ " integer, " +
										KEY_POLICIES_ENABLE_CUSTOM_NOTIFICATION			+ " integer default 0, " +
										KEY_POLICIES_MESSAGE_RINGTONE					+ " text, " + 
										KEY_POLICIES_MESSAGE_VIBRATE					+ " integer, " + 
										KEY_POLICIES_MESSAGE_POPUP_NOTIFICATION			+ " integer, " +
										KEY_POLICIES_MESSAGE_LIGHT_HEX_TEXT				+ " text not null default '', " +
										KEY_POLICIES_CALL_RINGTONE						+ " text, " +
										KEY_POLICIES_CALL_VIBRATE						+ " integer, " +
										KEY_POLICIES_SAVE_INCOMING_MEDIA				+ " integer default 0, " +
										KEY_POLICIES_MUTE								+ " integer, " +
										KEY_POLICIES_SHOW_NOTIFICATIONS					+ " integer, " +
										KEY_POLICIES_BACKROUND_IMAGE					+ " text, " +
										KEY_POLICIES_MUTE_PERIOD						+ " text);";
	
		// Database creation sql statement for Policies table index										
	public static final String DATABASE_CREATE_INDEX_POLICIES  = "CREATE INDEX indetify_typee ON " + TABLE_POLICIES + " (" + 
			KEY_POLICIES_IDENTIFY + ", " +
			KEY_POLICIES_TYPE + ") ";
	
	// SQL statement for alter groupchat table add admin column
	public static final String DATABASE_ALTER_GROUPCHAT_MEMBER_TABLE_ADD_ADMIN = "ALTER TABLE " + 
											TABLE_GROUP_CHAT_MEMBERS + " ADD COLUMN " + 
											KEY_MEMBER_ADMIN + " integer";	
	
	/**
	 * Used only by the upgrade path for databases first created at versions 14 to 20; a fresh
	 * create already has this column in the CREATE statement, and running the ALTER again would
	 * fail on the duplicate column.
	 */
	public static final String DATABASE_ALTER_GROUPCHAT_TABLE_ADD_KEY_PHOTO_TIMESTAMP = "ALTER TABLE " + 
			TABLE_GROUP_CHAT_GROUPS + " ADD COLUMN " + 
			KEY_GROUP_PHOTO_TIMESTAMP + " integer";
	
	public static final String DATABASE_ALTER_GROUPCHAT_TABLE_ADD_KEY_PHOTO_EXIST = "ALTER TABLE " + 
			TABLE_GROUP_CHAT_GROUPS + " ADD COLUMN " + 
			KEY_GROUP_PHOTO_EXIST + " integer";
												
	/**
	 * File name handed to SQLiteOpenHelper, so every open() reaches the same database file.
	 */
	private static final String DATABASE_NAME = "data";
	/**
	 * Raising this number makes the next open call onUpgrade with the stored version as
	 * oldVersion. A schema change needs both a new block in applyDatabaseUpgrades and the same
	 * change in the CREATE strings, so fresh and upgraded files end up with the same columns.
	 */
	private static final int DATABASE_VERSION = 21;
    /**
     * Process-wide connection: null until open() succeeds and again after release().
     */
    private static SQLiteDatabase mDb;
    

    /**
     * Private, so open() is the only place a helper gets built.
     */
    private VippieDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Runs only when the file has no schema yet; it builds all five tables plus the index.
    	createTables(db);        
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.i(String.format("VippieDatabase - onUpgrade: %d -> %d", oldVersion, newVersion));
    	boolean recreate = false;
    	// Files older than version 10 are not stepped forward; they go straight to the
    	// drop-and-rebuild below.
    	if (oldVersion < 10) {
    		recreate = true;
    	} else {
	    	boolean ownTransaction = !db.inTransaction();
	    	try {
	    		// All upgrade steps commit together. A transaction is begun here only when none
	    		// is open yet; otherwise the steps join the one already open.
	    		if (ownTransaction) {
	    			db.beginTransaction();
	    		}
				applyDatabaseUpgrades(db, oldVersion, newVersion);
				if (ownTransaction) {
	                // Without this mark, endTransaction in the finally block rolls the steps back;
	                // it is skipped when any step throws, so a half-applied upgrade is never
	                // committed here.
	                db.setTransactionSuccessful();
				}
	    		Log.i("VippieDatabase - onUpgrade successful!");
	    	} catch (Exception ex) {
	    		Log.e("VippieDatabase - Error while upgrading database - recreate needed");
	    		// The exception is swallowed, so the open still succeeds; the data is lost through
	    		// the rebuild instead of the open failing.
	    		recreate = true;				
	    	} finally {
	    		// inTransaction is checked too because beginTransaction itself may have thrown,
	    		// and ending a transaction that never began would raise a new error from inside
	    		// finally.
	    		if (ownTransaction && db.inTransaction()) {
	    			db.endTransaction();
	    		}
	    	}
    	}
    	
		//if something goes wrong, just recreate schema
		if (recreate) {
    		// Runs after the upgrade steps have ended. Every row in the five tables is
    		// lost.
    		recreateDatabase(db);
    	}  
    }
    
    /**
     * Drops before creating because the CREATE statements have no IF NOT EXISTS; the drops use IF
     * EXISTS, so the rebuild also works when some tables were never made.
     */
    private static void recreateDatabase(SQLiteDatabase db) {
    	Log.d("VippieDatabase - recreating database");
    	dropTables(db);
    	createTables(db);
    }
    
    /**
     * Each block is keyed on the range oldVersion falls in, so one call can apply several steps in
     * order. Example 15 to 21: the first block is skipped because 15 is above 13, then the admin
     * column, the policies table and both photo columns are added. Example 12 to 21: the group
     * tables are created with all their columns, the policies table follows, and both ALTER blocks
     * are skipped because oldVersion is not above 13.
     */
    private void applyDatabaseUpgrades(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.d("VippieDatabase - applying database upgrades");
    	if ((oldVersion <= 13) && (newVersion > 13)) {
    		Log.v("Creating groupchat tables");
    		db.execSQL(DATABASE_CREATE_GROUPCHAT_GROUPS_TABLE);
    		db.execSQL(DATABASE_CREATE_GROUPCHAT_MEMBERS_TABLE);
    	}
    	
    	// Limited to oldVersion above 13 because files at 13 or below get the members table from
    	// the first block, already holding the admin column.
    	if ((oldVersion > 13) && (oldVersion <= 16) && (newVersion > 16)) {
    		Log.v("ltering messages table v16");
    		db.execSQL(DATABASE_ALTER_GROUPCHAT_MEMBER_TABLE_ADD_ADMIN);
    	}
    	// The index is created after the table because it refers to it.
    	if ((oldVersion <= 19) && (newVersion > 19)) {
    		Log.v("Creating policies table ");
    		db.execSQL(DATABASE_CREATE_POLICIES_TABLE);
    		db.execSQL(DATABASE_CREATE_INDEX_POLICIES);
    	}
    	if ((oldVersion > 13) && (oldVersion <= 20) && (newVersion > 20)) {
    		Log.v("add GC photo timestamp and status");
    		db.execSQL(DATABASE_ALTER_GROUPCHAT_TABLE_ADD_KEY_PHOTO_TIMESTAMP);
    		db.execSQL(DATABASE_ALTER_GROUPCHAT_TABLE_ADD_KEY_PHOTO_EXIST);
    	}    	
    }
    
    /**
     * Builds the connection only once; later calls do nothing until release() clears the field.
     * getWritableDatabase is where onCreate or onUpgrade actually runs.
     */
    public static void open(Context context) {
    	if (mDb == null) {
    		try {
    			mDb = new VippieDatabase(context).getWritableDatabase();
			} catch (Exception e) {
				// On failure mDb stays null, so getDatabase() returns null and the next open()
				// tries again.
				e.printStackTrace();
				Log.e("Error getting writable database");
			}
    	}
    }
    
    /**
     * Returns null before a successful open() and after release(); callers get no exception for
     * that case.
     */
    public static SQLiteDatabase getDatabase() {
    	return mDb;
    }
    
    /**
     * Removes every row but keeps the tables and index; does nothing if the database was never
     * opened.
     */
    public static void clearData() {
    	if (mDb != null) {
    		clearTables(mDb);
    	}
    }
    
    /**
     * Closing and nulling the field lets a later open() build a fresh connection.
     */
    public static void release() {
    	if (mDb != null) {
    		mDb.close();
    		mDb = null;
    	}
    }
    
    /**
     * The index must follow the policies table it refers to.
     */
    private static void createTables(SQLiteDatabase db) {
    	db.execSQL(DATABASE_CREATE_GROUPCHAT_GROUPS_TABLE);
    	db.execSQL(DATABASE_CREATE_GROUPCHAT_MEMBERS_TABLE);
    	db.execSQL(DATABASE_CREATE_NUMBERS_TABLE);
    	db.execSQL(DATABASE_CREATE_AVATART_TABLE);
    	db.execSQL(DATABASE_CREATE_POLICIES_TABLE);
    	db.execSQL(DATABASE_CREATE_INDEX_POLICIES);
    }
    
    /**
     * Dropping the policies table also drops its index in SQLite, so no separate DROP INDEX is
     * needed before createTables runs again.
     */
    private static void dropTables(SQLiteDatabase db) {
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_CHAT_GROUPS);
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_CHAT_MEMBERS);
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIPPIE_NUMBERS);
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIPPIE_AVATARS);
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_POLICIES);
    }
    
    private static void clearTables(SQLiteDatabase db) {
    	db.execSQL("DELETE FROM " + TABLE_GROUP_CHAT_GROUPS);
    	db.execSQL("DELETE FROM " + TABLE_GROUP_CHAT_MEMBERS);
    	db.execSQL("DELETE FROM " + TABLE_VIPPIE_NUMBERS);
    	db.execSQL("DELETE FROM " + TABLE_VIPPIE_AVATARS);
    	db.execSQL("DELETE FROM " + TABLE_POLICIES);
    }
}
