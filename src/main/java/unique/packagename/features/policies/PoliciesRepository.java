/*
 * Stores Policy objects as rows of the "policies" SQLite table and rebuilds them from those rows.
 * add and update both serialize every field through getContentValues. update and fetch find rows
 * with a WHERE clause built by getSelection. fetch hands the first matching row to loadEntry.
 * fetch never returns null: when no row matches it returns a Policy holding defaults whose written
 * flag stays false, so a later Policy.save inserts it instead of updating.
 */
package unique.packagename.features.policies;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import unique.packagename.VippieDatabase;

public class PoliciesRepository implements IPoliciesRepository {

	private final SQLiteDatabase mDb;

	public PoliciesRepository() {
		mDb = VippieDatabase.getDatabase();
	}

	public void add(Policy policy) {
		mDb.insert("policies", null, getContentValues(policy));
	}

	public void update(Policy policy) {
		final String selection = getSelection(policy.getIdentify(), policy.getType());
		mDb.update("policies", getContentValues(policy), selection, null);
	}

	/**
	 * A null WHERE clause makes this change save_incoming_media on every row in the table,
	 * whatever its identify or type.
	 */
	public void updateSaveIncomingMediaGlobally(boolean saveIncomingMedia) {
		final ContentValues values = new ContentValues();
		values.put("save_incoming_media", saveIncomingMedia ? 1 : 0);
		mDb.update("policies", values, null, null);
	}

	/**
	 * Column names must match the ones loadEntry reads back. Booleans become 1 or 0, vibrate and
	 * popup types become enum ordinals, and the mute date becomes epoch milliseconds, which is -1
	 * when not muted.
	 */
	private ContentValues getContentValues(final Policy policy) {
		final ContentValues values = new ContentValues();

		values.put("identify", policy.getIdentify());
		values.put("type", policy.getType());
		values.put("enable_customNotification", policy.enableCustomNotification());
		values.put("message_ringtone", policy.getMessageRingtone());
		values.put("message_vibrate", policy.getMessageVibrateInt());
		values.put("message_popup_notification", policy.getMessagePopupNotificationInt());
		values.put("message_light_hex_text", policy.getMessageLightColorHexString());
		values.put("call_ringtone", policy.getCallRingtone());
		values.put("call_vibrate", policy.getCallVibrateInt());
		values.put("save_incoming_media", policy.enableSaveIncomingMedia() ? 1 : 0);
		values.put("mute", policy.getMuteDate().getTime());
		// Stored as a period number; an id outside the PERIODS values is written as 1.
		values.put("mute_period", policy.getMutePeriodNumber());
		// isShowNotifications first runs validateMuteState, which resets the object's mute date
		// and show flag when the mute date is not in the future.
		values.put("show_notifications", policy.isShowNotifications() == true ? 1 : 0);
		values.put("background_image", policy.getBackgroundImage());

		return values;
	}

	public Policy fetch(Policy.FetchValues fetchValues) {
		return fetch(fetchValues.identifier, fetchValues.type);
	}

	public Policy fetch(String identify, int type) {
		final String selection = getSelection(identify, type);

		// Distinct query over all columns, with the selection inlined and no bind arguments.
		final Cursor cursor = mDb.query(true, "policies", null, selection, null, null, null, null, null);
		// Built before the query so that a missing row still yields a Policy with defaults and
		// wasWritten false.
		Policy policy = new Policy(identify, type);
		try {
			// When several rows match, only the first is used.
			if (cursor.moveToFirst()) {
				policy = loadEntry(policy, cursor);
			}
		} finally {
			cursor.close();
		}
		return policy;
	}

	/**
	 * String.valueOf turns a null identify into the text null. Example: identify o'k with type 1
	 * gives identify='o''k' AND type=1.
	 */
	private String getSelection(String identify, int type) {
		// quotes are doubled so the identifier stays inside the SQL string literal
		String selection = "identify='" + String.valueOf(identify).replace("'", "''") + "'";
		selection += " AND " + "type" + "=" + type;
		return selection;
	}

	/**
	 * Fills and returns the same object it is given. Marking it written makes a later save() call
	 * update rather than insert.
	 */
	protected Policy loadEntry(final Policy policy, final Cursor c) {
		policy.setEnableCustomNotification(c.getInt(c.getColumnIndex("enable_customNotification")) > 0);
		policy.setMessageRingtone(c.getString(c.getColumnIndex("message_ringtone")));
		policy.setMessageVibrateInt(c.getInt(c.getColumnIndex("message_vibrate")));
		policy.setMessagePopupNotificationInt(c.getInt(c.getColumnIndex("message_popup_notification")));
		policy.setMessageLightColorHexString(c.getString(c.getColumnIndex("message_light_hex_text")));
		policy.setCallRingtone(c.getString(c.getColumnIndex("call_ringtone")));
		policy.setCallVibrateInt(c.getInt(c.getColumnIndex("call_vibrate")));
		policy.setSaveIncomingMedia(c.getInt(c.getColumnIndex("save_incoming_media")) > 0);

		// A stored -1 is the not-muted marker used by Policy.
		long longMute = c.getLong(c.getColumnIndex("mute"));
		policy.setMuteDate(new Date(longMute));

		int muteDatePeriodNumber = c.getInt(c.getColumnIndex("mute_period"));
		// Numbers not found in Policy's PERIODS fall back to PERIOD_8H.
		policy.setMutePeriodIdByPeriodNumber(muteDatePeriodNumber);

		int mute_but_notifications = c.getInt(c.getColumnIndex("show_notifications"));
		// Only exactly 1 reads as true here, while the other boolean columns treat any value above
		// 0 as true.
		policy.setShowNotifications(mute_but_notifications == 1 ? true : false);
		policy.setBackgroundImage(c.getString(c.getColumnIndex("background_image")));

		policy.setWritten(true);
		return policy;
	}
}
