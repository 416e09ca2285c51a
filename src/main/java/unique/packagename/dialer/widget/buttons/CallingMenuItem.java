/*
 * An in-call menu entry shown as white text on a transparent background and tagged with an integer
 * button id from the Id constants. Both equality and hash depend only on that id, so two items
 * with the same id count as one in sets and maps.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import unique.packagename.widget.Button;

public class CallingMenuItem extends Button {
	/**
	 * Defaults to 0, which matches ID_MUTE_UNMUTE until setButtonId is called.
	 */
	private int mMenuButtonId;

	public class Id {
		public static final int ID_MUTE_UNMUTE = 0;
		public static final int ID_HOLD_UNHOLD = 1;
		public static final int ID_SPEAKER_ON_OFF = 2;
		public static final int ID_ADD_CALL = 3;
		public static final int ID_KEYPAD = 4;
		public static final int ID_VIDEO_ON_OFF = 5;
		public static final int ID_MERGE_SPLIT = 6;
		public static final int ID_CALL_TRANSFER = 7;
		public static final int ID_RECORD_ON_OFF = 8;
		public static final int ID_SEND_MESSAGE = 9;
		public static final int ID_ATTENDED_CALL_TRANSFER = 10;
	}

	public CallingMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CallingMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CallingMenuItem(Context context) {
		super(context);
		init();
	}

	private void init() {
		this.setTextColor(Color.WHITE);
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	public int getButtonId() {
		return mMenuButtonId;
	}

	public void setButtonId(int mMenuButtonId) {
		this.mMenuButtonId = mMenuButtonId;
	}

	@Override
	public boolean equals(Object o) {
		return this.getButtonId() == ((CallingMenuItem) o).getButtonId();
	}

	@Override
	public int hashCode() {
		// The id itself serves as the hash, so ID_ADD_CALL hashes to 3, in line with equals.
		return getButtonId();
	}

}
