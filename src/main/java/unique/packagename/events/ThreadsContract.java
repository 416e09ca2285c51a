/*
 * Defines the column names, content URIs, MIME types and fixed cursor projections for two tables,
 * threads and thread_params, both served under EventsContract's authority. Each table has generic
 * numbered data columns, and the sub-interfaces give those columns a meaning for one kind of row:
 * group chat threads, message threads and group chat members. Each PROJECTION array is ordered to
 * match its *_CURSOR_INDEX constants, so a cursor queried with that projection can be read by
 * position. GroupChatThread adds a projection that spans both tables, for a query joining thread
 * rows with their member rows.
 */
package unique.packagename.events;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class ThreadsContract
{
	/**
	 * Columns of the threads table; a thread is looked up by its number and type together, as
	 * SELECTION_THREADS shows.
	 */
	public interface DataColumns extends BaseColumns
	{
		public static final String TABLE_NAME = "threads";
		public static final String NUMBER = "th_number";
		public static final String TYPE = "th_type";
		public static final String NAME = "th_name";
		public static final String ARCHIVE = "th_archive";
		public static final String SYNC = "th_sync";
		// type-specific data columns
		public static final String DATA1 = "th_data1";
		public static final String DATA2 = "th_data2";
		public static final String DATA3 = "th_data3";
		public static final String DATA4 = "th_data4";
		public static final String DATA5 = "th_data5";
		public static final String DATA6 = "th_data6";
		/**
		 * Qualified with the table name so the column stays unambiguous when threads is joined
		 * with thread_params, which has its own _id.
		 */
		public static final String ID = "threads._id";


		/**
		 * Selection template with two placeholders, bound in order to the thread number and then
		 * the thread type.
		 */
		public static final String SELECTION_THREADS = NUMBER + "=? AND " + TYPE + "=?";

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of threads.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + '/' + TABLE_NAME;

		/**
		 * The MIME type of a single thread.
		 */
		public static final String CONTENT_ITEM_TYPE_NAME = ContentResolver.CURSOR_ITEM_BASE_TYPE + '/' + TABLE_NAME;

		/**
		 * URI of this table.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract.AUTHORITY_URI, TABLE_NAME);

		/**
		 * Positions of the PROJECTION entries below; the constants and the array order must change
		 * together, or positional cursor reads return the wrong column.
		 */
		public static final int ID_CURSOR_INDEX = 0;
		public static final int NUMBER_CURSOR_INDEX = 1;
		public static final int TYPE_CURSOR_INDEX = 2;
		public static final int NAME_CURSOR_INDEX = 3;
		public static final int ARCHIVE_CURSOR_INDEX = 4;
		public static final int SYNC_CURSOR_INDEX = 5;
		public static final int DATA1_CURSOR_INDEX = 6;
		public static final int DATA2_CURSOR_INDEX = 7;
		public static final int DATA3_CURSOR_INDEX = 8;
		public static final int DATA4_CURSOR_INDEX = 9;
		public static final int DATA5_CURSOR_INDEX = 10;
		public static final int DATA6_CURSOR_INDEX = 11;
		public static final String[] PROJECTION = new String[]{ID, NUMBER, TYPE, NAME, ARCHIVE, SYNC, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6};
	}

	/**
	 * Group chat threads reuse the generic thread data columns under the aliases below, and their
	 * URI is the threads URI with the type name appended.
	 */
	public interface GroupChatThread extends DataColumns
	{
		public static final String TYPE_NAME = "group_chat";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		// group chat
		public static final String OWNER = DATA1;
		public static final String TIMESTAMP = DATA2;
		public static final String PHOTO_TIMESTAMP = DATA3;
		public static final String PHOTO_EXIST = DATA4;
		public static final String VIDEO_TIMESTAMP = DATA5;
		public static final String VIDEO_FILE_ID = DATA6;


		/**
		 * The first twelve entries mirror DataColumns.PROJECTION, so indices 0 to 11 still apply;
		 * from index 12 come the param id, thread id and mime type, then the member fields through
		 * GroupChatMember aliases and finally th_pa_data6. The th_ and th_pa_ prefixes keep the
		 * joined column names distinct.
		 */
		public static final String[] PROJECTION_JOINED_WITH_MEMBER = new String[]{ID, NUMBER, TYPE, NAME, ARCHIVE, SYNC, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6,
				ThreadsParamsColumns.ID, ThreadsParamsColumns.THREAD_ID, ThreadsParamsColumns.MIME_TYPE,
				GroupChatMember.LOGIN, GroupChatMember.DISPLAY_NAME, GroupChatMember.TIMESTAMP, GroupChatMember.STATUS, GroupChatMember.IS_ADMIN, ThreadsParamsColumns.DATA6};
	}

	/**
	 * Message threads keep the contact lookup key in the first generic data column.
	 */
	public interface Message extends DataColumns
	{
		public static final String CONTACT_LOOKUPKEY = DATA1;
	}

	public interface ThreadsParamsColumns extends BaseColumns
	{
		public static final String TABLE_NAME = "thread_params";
		/**
		 * Qualified like DataColumns.ID so _id stays unambiguous in joins with the threads table.
		 */
		public static final String ID = TABLE_NAME + "." + _ID;
		public static final String THREAD_ID = "thread_id";
		public static final String MIME_TYPE = "mime_type";

		public static final String DATA1 = "th_pa_data1";
		public static final String DATA2 = "th_pa_data2";
		public static final String DATA3 = "th_pa_data3";
		public static final String DATA4 = "th_pa_data4";
		public static final String DATA5 = "th_pa_data5";
		public static final String DATA6 = "th_pa_data6";
		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of thread params.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + '/' + TABLE_NAME;
		/**
		 * The MIME type of a single thread param.
		 */
		public static final String CONTENT_ITEM_TYPE_NAME = ContentResolver.CURSOR_ITEM_BASE_TYPE + '/' + TABLE_NAME;
		/**
		 * URI of this table.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract.AUTHORITY_URI, TABLE_NAME);

		/**
		 * Positions of the PROJECTION entries below; both must change together.
		 */
		public static final int ID_CURSOR_INDEX = 0;
		public static final int THREAD_ID_CURSOR_INDEX = 1;
		public static final int MIME_TYPE_CURSOR_INDEX = 2;
		public static final int DATA1_CURSOR_INDEX = 3;
		public static final int DATA2_CURSOR_INDEX = 4;
		public static final int DATA3_CURSOR_INDEX = 5;
		public static final int DATA4_CURSOR_INDEX = 6;
		public static final int DATA5_CURSOR_INDEX = 7;
		public static final int DATA6_CURSOR_INDEX = 8;
		public static final String[] PROJECTION = new String[]{ID, THREAD_ID, MIME_TYPE, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6};

	}

	/**
	 * Group chat members are thread_params rows whose fields are aliases over the generic param
	 * data columns; DATA6 is left without an alias.
	 */
	public interface GroupChatMember extends ThreadsParamsColumns
	{
		int CONTENT_MIME_TYPE = 1;
		// group chat
		public static final String LOGIN = DATA1;
		public static final String DISPLAY_NAME = DATA2;
		public static final String TIMESTAMP = DATA3;
		public static final String STATUS = DATA4;
		public static final String IS_ADMIN = DATA5;

	}
}
