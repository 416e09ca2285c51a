/*
 * A dialpad key that appends one of several characters, from the array given to setCharacters, to
 * the text view. A tap appends the first entry; a long press appends the second if there is one.
 * Each handler message replaces the last character with the next entry, vibrates, and schedules
 * the next change 600 ms later.
 */
package unique.packagename.dialer.widget.buttons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

public class DialpadButton extends TextEditButton {
	private static final int CHARACTER_CHANGE_PERIOD = 600;
	private static final int MSG_WHAT_UPDATE_CHARACTER = 1;
	private String mCharacters[];
	private Context context;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_UPDATE_CHARACTER:
				// Example with {"1","a","b"} at index 1: removes "a", moves the index to 2 and
				// appends "b"; the next round wraps the index to 0 and appends "1".
				backspace();

				mCharacterNumber++;
				if (mCharacterNumber >= mCharacters.length) {
					mCharacterNumber = 0;
				}

				appendText(mCharacters[mCharacterNumber]);

				vibrate();
				
				updateDeleyed();
				break;
			}
		}
	};

	private SoundPool mSoundPool;
	private int mCharacterNumber;
	private static Typeface mTypeFace;

	public DialpadButton(Context context) {
		super(context);
		this.context = context;

	}

	public DialpadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public DialpadButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	private void updateDeleyed() {
		mHandler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_CHARACTER,
				CHARACTER_CHANGE_PERIOD);
	}

	public void setCharacters(String[] characters) {
		mCharacters = characters;
	}

	/**
	 * Left empty so the inherited down handling runs only after release or long press has chosen a
	 * character.
	 */
	@Override
	public void actionDown() {
	}

	@Override
	public void actionUp() {
		// Index 0 means no long press appended a character, so this tap appends the first one;
		// otherwise the long press already did, and the index resets for the next tap.
		if (mCharacterNumber == 0) {
			super.actionDown();
			appendText(mCharacters[0]);
		} else {
			mCharacterNumber = 0;
		}

		super.actionUp();
	}

	@Override
	public void actionCancel(boolean upNeeded) {
		super.actionCancel(upNeeded);
	}

	@Override
	public boolean actionLongClick() {
		if (mCharacters.length > 1) {
			super.actionDown();
			appendText(mCharacters[1]);
			mCharacterNumber = 1;
		}

		return super.actionLongClick();
	}

	@Override
	public SoundPool getSoundPool() {
		return mSoundPool;
	}

	public void setSoundPool(SoundPool soundPool) {
		mSoundPool = soundPool;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		mSoundPool = null;
	}
}
