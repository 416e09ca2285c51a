package unique.packagename.events;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Schema of database
 * 
 */
public interface EventsContract {

	/**
	 * the application's internal name
	 */
	String DATABASE_NAME = "com.norvilia.yungo";

	/**
	 * database version
	 */
	int DATABASE_VERSION = 3;

	/**
	 * Prefix for the MIME strings below, for example "vnd.android.cursor.dir/calls" for Call.
	 */
	String BASE_CONTENT_TYPE = "vnd.android.cursor.dir/";
	String BASE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/";

	/**
	 * content URI to the provider
	 */
	String AUTHORITY = "com.norvilia.yungo.db.provider";

	/**
	 * main content URI
	 */
	Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/** interface of commands */
	interface Commands {
		int SIPLINK_CONTENT_ITEM_TYPE = -1;
	}

	/**
	 * table of initial data
	 */
	interface DataColumns extends BaseColumns {

		public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/events";

		public final String CONTENT_ITEM_TYPE_NAME = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/events";

		/**
		 * Shares the value -1 with Commands.SIPLINK_CONTENT_ITEM_TYPE.
		 */
		int CONTENT_ITEM_SUBTYPE_TO_IGNORE = -1;

		/**
		 * the table name
		 */
		String TABLE_NAME = "events";

		String JOINED_TABLE = TABLE_NAME + "_thread";

		/**
		 * obtaining data content URI
		 */
		Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "events");

		/**
		 * get query data with joined
		 */
		Uri CONTENT_JOIN_URI = Uri.withAppendedPath(AUTHORITY_URI, JOINED_TABLE);

		/**
		 * Nested under CONTENT_URI, giving the path "events/events_group_by_date".
		 */
		Uri CONTENT_GROUP_BY_DATE_URI = Uri.withAppendedPath(CONTENT_URI, "events_group_by_date");

		Uri CONTENT_GROUP_BY_NAME_URI = Uri.withAppendedPath(CONTENT_URI, "events_group_by_name");

		/**
		 * Qualified as "events._id" because the joined projections also select threads._id, and a
		 * bare _id would be ambiguous in those queries.
		 */
		String ID = TABLE_NAME + "." + _ID;

		int ID_CURSOR_INDEX = 0;
		/**
		 * id
		 */
		String SOURCE_ID = "source_id";

		int SOURCE_ID_CURSOR_INDEX = 1;

		/*
		 * conference id(call) or group id(chat)
		 */
		String CONF_ID = "conf_id";

		//CHECKSTYLE:OFF
		int CONF_ID_CURSOR_INDEX = 2;
		//CHECKSTYLE:ON

		String NUMBER = "number";

		int NUMBER_CURSOR_INDEX = 3;

		/**
		 * display name from Contacts
		 */
		String DISPLAY_NAME = "display_name";

		int DISPLAY_NAME_CURSOR_INDEX = 4;

		/**
		 * the 'from' field for group
		 */
		String GC_FROM = "gc_from";

		int GC_FROM_CURSOR_INDEX = 5;

		String TYPE = "type";
		int TYPE_CURSOR_INDEX = 6;

		String SUBTYPE = "subtype";
		int SUBTYPE_CURSOR_INDEX = 7;

		String TIMESTAMP = "timestamp";
		int TIMESTAMP_CURSOR_INDEX = 8;

		String DATE = "date";
		int DATE_CURSOR_INDEX = 9;

		String MODIFY_TIMESTAMP = "mod_timestamp";
		int MODIFY_TIMESTAMP_CURSOR_INDEX = 10;

		String PROCESS_TIMESTAMP = "process_timestamp";
		int PROCESS_TIMESTAMP_CURSOR_INDEX = 11;

		String DIRECTION = "direction";

		int DIRECTION_CURSOR_INDEX = 12;

		/**
		 * delivery status
		 */
		String STATE = "state";

		int STATE_CURSOR_INDEX = 13;

		String PAY = "pay";

		int PAY_CURSOR_INDEX = 14;

		String SYNC = "sync";

		int SYNC_CURSOR_INDEX = 15;

		String DIRTY = "dirty";

		int DIRTY_CURSOR_INDEX = 16;

		String PRIORITY = "priority";

		int PRIORITY_CURSOR_INDEX = 17;

		String NEW = "new";

		int NEW_CURSOR_INDEX = 18;

		String STAR = "star";

		int STAR_CURSOR_INDEX = 19;

		String DELETED = "deleted";

		int DELETED_CURSOR_INDEX = 20;

		String ARCHIVED = "archived";

		int ARCHIVED_CURSOR_INDEX = 21;

		String ERROR = "error";

		int ERROR_CURSOR_INDEX = 22;

		String FLAGS = "flags";

		interface Flags {
			/* flag which indicate if field pay contain opened value */
			public static final int FLAG_OPEN_STORAGE = 1;
		};
		
		int FLAGS_CURSOR_INDEX = 23;

		/**
		 * size of object
		 */
		String SIZE = "size";

		int SIZE_CURSOR_INDEX = 24;

		/**
		 * number of bytes transferred
		 */
		String TRANSFERRED_BYTES = "transferredBytes";

		int TRANSFERRED_BYTES_CURSOR_INDEX = 25;

		String DATA_REPLAY = "data_replay";

		int DATA_REPLAY_CURSOR_INDEX = 26;

		String DATA1 = "data1";

		int DATA1_CURSOR_INDEX = 27;

		String DATA2 = "data2";

		int DATA2_CURSOR_INDEX = 28;

		String DATA3 = "data3";

		int DATA3_CURSOR_INDEX = 29;

		String DATA4 = "data4";

		int DATA4_CURSOR_INDEX = 30;

		String DATA5 = "data5";

		int DATA5_CURSOR_INDEX = 31;

		String DATA6 = "data6";

		int DATA6_CURSOR_INDEX = 32;

		String DATA7 = "data7";

		int DATA7_CURSOR_INDEX = 33;

		/**
		 * history message direction
		 */
		interface Direction {
			public static final int OUTGOING = 0;

			public static final int INCOMING = 1;
		}

		/**
		 * The order of this array defines the *_CURSOR_INDEX constants above, from ID at 0 to
		 * DATA7 at 33. Adding, removing or moving a column means renumbering those constants and
		 * the matching entries in AGGREGATE_PROJECTION and JOINED_PROJECTION.
		 */
		String[] PROJECTION = { ID, SOURCE_ID, CONF_ID, NUMBER, DISPLAY_NAME, GC_FROM, TYPE, SUBTYPE, TIMESTAMP, DATE, MODIFY_TIMESTAMP, PROCESS_TIMESTAMP, DIRECTION, STATE,
				PAY, SYNC, DIRTY, PRIORITY, NEW, STAR, DELETED, ARCHIVED, ERROR, FLAGS, SIZE, TRANSFERRED_BYTES, DATA_REPLAY, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7 };

		/**
		 * Positions 0 to 33 line up with PROJECTION, so the same cursor indices work on grouped
		 * rows. Some of those positions hold aggregates: distinct display names joined at 4,
		 * sum(new) at 18, summed size at 24 and summed transferred bytes at 25. Thread columns
		 * fill 34 to 45 and count(*) is at 46. The group_concat and sum(new) columns have no
		 * alias, so read them by index, not by the names DISPLAY_NAME or NEW.
		 */
		String[] AGGREGATE_PROJECTION = { ID, SOURCE_ID, CONF_ID, NUMBER, "group_concat(distinct " + DISPLAY_NAME + ")", GC_FROM, TYPE, SUBTYPE, TIMESTAMP, DATE, MODIFY_TIMESTAMP,
				PROCESS_TIMESTAMP, DIRECTION, STATE, PAY, SYNC, DIRTY, PRIORITY, "sum(new)", STAR, DELETED, ARCHIVED, ERROR, FLAGS, "sum(size) as size", "sum(" + TRANSFERRED_BYTES
						+ ") as " + TRANSFERRED_BYTES, DATA_REPLAY, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, "threads._id as th_id", "th_number", "th_type",
				"th_name", "th_archive", "th_sync",
				"th_data1",
				"th_data2", "th_data3",
				"th_data4", "th_data5",
				"th_data6", "count(*) as count" };

		/**
		 * Holds the same 34 event columns at the same positions, then the thread columns at 34 to
		 * 45. It has no aggregates and no count column.
		 */
		String[] JOINED_PROJECTION = { ID, SOURCE_ID, CONF_ID, NUMBER, DISPLAY_NAME, GC_FROM, TYPE, SUBTYPE, TIMESTAMP, DATE, MODIFY_TIMESTAMP, PROCESS_TIMESTAMP, DIRECTION, STATE,
				PAY, SYNC, DIRTY, PRIORITY, NEW, STAR, DELETED, ARCHIVED, ERROR, FLAGS, SIZE, TRANSFERRED_BYTES, DATA_REPLAY,
				DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, "threads._id", "th_number",
				"th_type", "th_name", "th_archive", "th_sync",
				"th_data1", "th_data2", "th_data3", "th_data4",
				"th_data5", "th_data6" };

	}

	/**
	 * table of call information
	 */
	interface Call extends DataColumns {
		String TYPE_NAME = "calls";
		/**
		 * obtaining call content URI
		 */
		Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * get call with voicemails URI
		 */
		Uri CONTENT_CALLS_WITH_VOICEMAILS_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, "callWithVoicemails");

		/**
		 * get last called number URI
		 */
		Uri CONTENT_LAST_CALLED_NUMBER_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, "lastCalledNumber");

		/**
		 * MIME type for multiple call information
		 */
		String CONTENT_TYPE = BASE_CONTENT_TYPE + TYPE_NAME;

		/**
		 * MIME type for single call information
		 */
		String CONTENT_ITEM_TYPE_NAME = BASE_CONTENT_ITEM_TYPE + TYPE_NAME;
		int CONTENT_ITEM_TYPE = 1;

		/**
		 * Call rows reuse data1 for the duration. Each type's meaning for the DATA columns applies
		 * only to rows of that type.
		 */
		String CALL_DURATION = DATA1;
		int CALL_DURATION_CURSOR_INDEX = DATA1_CURSOR_INDEX;

		/**
		 * Hides DataColumns.Direction and keeps its 0 and 1 values, adding MISSED and FAILED.
		 */
		interface Direction {
			public static final int OUTGOING = 0;

			public static final int INCOMING = 1;

			public static final int MISSED = 2;

			public static final int FAILED = 3;
		}

	}

	/**
	 * table of group chat message's data
	 */
	interface GroupChat extends Message {
		/**
		 * Extends Message, so it inherits MESSAGE_BODY and the status codes. Its CONTENT_ITEM_TYPE
		 * of 4 hides Message's 3.
		 */
		String TYPE_NAME = "groupchat";

		/**
		 * content URI to the provider
		 */
		Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);
		
		/**
		 * joined type name
		 */
		String JOINED_TYPE_NAME = "groupchat_thread";
		
		Uri CONTENT_JOIN_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, JOINED_TYPE_NAME);

		int CONTENT_ITEM_TYPE = 4;

		/**
		 * content item subtype
		 */
		int CONTENT_ITEM_SUBTYPE = 0;

		String MESSAGE_BODY = DATA1;

		/**
		 * The group's id is kept in the number column.
		 */
		String CHAT_ID = NUMBER;
	}

	/**
	 * table of sticker's data
	 */
	interface Stickers extends DataColumns {
		String TYPE_NAME = "stickers";

		/**
		 * content URI to the provider
		 */
		Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * content item subtype
		 */
		int CONTENT_ITEM_SUBTYPE = 8;

		String MESSAGE_BODY = DATA1;
	}

	/**
	 * table of notifications which describe actions in group chat
	 */
	interface GroupChatNotification extends GroupChat {
		String TYPE_NAME = "gcnotification";

		/**
		 * content URI to the provider
		 */
		Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * These names share DATA1 and DATA2. Which meaning applies depends on the row's SubType;
		 * for example SUBJECT_CHANGE reads the old subject from data1 and the new one from data2.
		 */
		String OLD_SUBJECT = DATA1;
		String NEW_SUBJECT = DATA2;
		String MEMBER_LOGIN = DATA1;
		String MEMBER_DISPLAY_NAME = DATA2;
		String PHOTO_CHANGE_TIMESTAMP = DATA1;
		String VIDEO_CHANGE_TIMESTAMP = DATA1;
		String MEMBER_LIST_JSON = DATA1;

		/**
		 * Each constant adds itself to intToSubtype in its constructor. The map lives in the
		 * enclosing interface because an enum constructor may not refer to the enum's own static
		 * fields. Two constants with the same number would leave only the later one in the map.
		 * The values 41 to 53 do not overlap the message subtypes 0 to 8.
		 */
		enum SubType {
			NEW_GROUP(41),
			LEAVE_GROUP(42),
			DEL_MEMBER(43),
			SUBJECT_CHANGE(44),
			PHOTO_CHANGE(45),
			ADD_MEMBER(46),
			DEL_GROUP(47),
			JOIN_GROUP(48),
			ADD_ADMINS(49),
			DEL_ADMINS(50),
			DEL_YOU(51),
			VIDEO_CHANGE(52),
			FAKE(53);

			private int subtype;
			private SubType(int subtype) {
				this.subtype = subtype;
				intToSubtype.put(subtype, this);
			}
			public int getSubtype() {
				return this.subtype;
			}

			/**
			 * Returns null for a number no constant uses, including null. Calling this loads
			 * SubType first, so the map is already filled.
			 */
			public static SubType fromSubtype(Integer subtype) {
				return intToSubtype.get(subtype);
			}
		}
		/**
		 * Stays empty until SubType is first used, so read it through fromSubtype rather than
		 * directly.
		 */
		HashMap<Integer, SubType> intToSubtype = new HashMap<Integer, SubType>();
	}

	/**
	 * table of message's data
	 */
	interface Message extends DataColumns {
		String TYPE_NAME = "messages";

		/**
		 * content URI to the provider
		 */
		Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * content type
		 */
		String CONTENT_TYPE = BASE_CONTENT_TYPE + "messages";
		String CONTENT_ITEM_TYPE_NAME = BASE_CONTENT_ITEM_TYPE + "messages";

		// CHECKSTYLE:OFF
		int CONTENT_ITEM_TYPE = 3;
		// CHECKSTYLE:ON

		/**
		 * content item subtype
		 */
		int CONTENT_ITEM_SUBTYPE = 0;

		String MESSAGE_BODY = DATA1;

		interface IncomingStatus {
			int NEW = 0;
			int CONFIRMED = 1;
			int READ = 2;
		}

		interface OutgoingStatus {
			int BLOCKED = -2;
			int FORWARD = -1;
			int NEW = 0;
			int SENT = 1;
			int DELIVERED = 2;
			int DISPLAYED = 3;
		}
	}

	/**
	 * table of image's data
	 */
	interface Image extends DataColumns {
		String TYPE_NAME = "image";

		/**
		 * content URI to the provider
		 */
		Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		String TEMPORARY_FILENAME = DATA2;
		String EXTENSION = DATA3;
		String CAPTION = DATA5;
		String HAS_DOWNLOAD_FULL_CONTENT = DATA7;

		String ATT_SOURCE_ID = DATA1;

		/**
		 * content item subtype
		 */
		int CONTENT_ITEM_SUBTYPE = 2;
	}

	/**
	 * table of video's data
	 */
	interface Video extends Image {
		String TYPE_NAME = "video";
		/**
		 * content URI to the provider
		 */
		Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * content item subtype
		 */
		int CONTENT_ITEM_SUBTYPE = 3;

		/**
		 * Video and Audio use data4 for duration; File uses the same column for TEMPORARY_URI.
		 */
		String DURATION = DATA4;
	}

	/**
	 * table of audio's data
	 */
	interface Audio extends Image {
		String TYPE_NAME = "audio";
		/**
		 * content URI to the provider
		 */
		Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * content item subtype
		 */
		// CHECKSTYLE:OFF
		int CONTENT_ITEM_SUBTYPE = 4;
		// CHECKSTYLE:ON

		String DURATION = DATA4;
	}

	/**
	 * table of contact vcard's data
	 */
	interface ContactVCard extends DataColumns {
		String TYPE_NAME = "contact_vcard";
		/**
		 * content URI to the provider
		 */
		Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * content item subtype
		 */
		int CONTENT_ITEM_SUBTYPE = 5;

		String VCARD = DATA1;
		String CONTACT_NAME = DATA2;
		String CONTACT_LOGIN = DATA3;
		String PHOTO_ID = DATA4;
		String PHOTO_TEMP_ID = DATA5;
	}

	/**
	 * table of file's data without preview
	 */
	interface File extends Image {
		String TYPE_NAME = "file";
		/**
		 * content URI to the provider
		 */
		Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * content item subtype
		 */
		int CONTENT_ITEM_SUBTYPE = 6;

		/**
		 * data5 holds the file name here, while the inherited CAPTION also points at data5.
		 */
		String FILENAME = DATA5;
		String TEMPORARY_URI = DATA4;
		/**
		 * Inside File this name is the column "data6", not a MIME type. It hides the
		 * DataColumns.CONTENT_TYPE string.
		 */
		String CONTENT_TYPE = DATA6;
	}

	/**
	 * table of link's data
	 */
	interface Link extends DataColumns {
		String TYPE_NAME = "link";

		/**
		 * content URI to the provider
		 */
		Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * content item subtype
		 */
		int CONTENT_ITEM_SUBTYPE = 7;

		String MESSAGE_BODY = DATA1;
		String MESSAGE_LINK = DATA2;
		String HEADLINE = DATA3;
		String DESCRIPTION = DATA4;
		String ICON_LINK = DATA5;
	}

	/**
	 * table of location's data
	 */
	interface Location extends DataColumns {
		String TYPE_NAME = "location";
		/**
		 * content URI to the provider
		 */
		Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * content item subtype
		 */
		int CONTENT_ITEM_SUBTYPE = 1;

		String LONGITUDE = DATA1;

		String LATITIDE = DATA2;

		String ZOOMLEVEL = DATA3;

		String TEXT = DATA4;

		String PLACENAME = DATA5;

		String PLACEURL = DATA6;

		String PLACEADRESS = DATA7;
	}

	interface VoiceMail extends DataColumns {

		String TYPE_NAME = "voicemails";
		Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		String CONTENT_TYPE = BASE_CONTENT_TYPE + "voicemails";
		String CONTENT_ITEM_TYPE_NAME = BASE_CONTENT_ITEM_TYPE + "voicemails";
		int CONTENT_ITEM_TYPE = 2;

		String CALL_DURATION = DATA1;
		int CALL_DURATION_CURSOR_INDEX = DATA1_CURSOR_INDEX;

		String VOICEMAIL_ID = DATA2;
		int VOICEMAIL_ID_CURSOR_INDEX = DATA2_CURSOR_INDEX;

		// Message Status
		int STATUS_NEW = Message.IncomingStatus.NEW;
		/**
		 * Takes the value 1 from IncomingStatus.CONFIRMED.
		 */
		int STATUS_SENT = Message.IncomingStatus.CONFIRMED;

	}
}
