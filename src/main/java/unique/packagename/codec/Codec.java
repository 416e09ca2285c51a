/*
 * Enumerates the audio and video codecs. Each constant carries its type, a title string resource,
 * and a priority and enabled flag that can be changed. Enum constants are singletons, so
 * setPriority and setEnable change state that every user of the constant in the process sees.
 */
package unique.packagename.codec;

import unique.packagename.R;

public enum Codec {
	OPUS(TYPE.AUDIO, R.string.settings_key_OPUS),
	G729(TYPE.AUDIO, R.string.settings_key_G729),
	G722(TYPE.AUDIO, R.string.settings_key_G722),
	PCMU(TYPE.AUDIO, R.string.settings_key_PCMU_8000),
	PCMA(TYPE.AUDIO, R.string.settings_key_PCMA_8000),
	ISAC(TYPE.AUDIO, R.string.settings_key_ISAC),
	VP8(TYPE.VIDEO, R.string.settings_key_VP8),
	H264(TYPE.VIDEO, R.string.settings_key_H264_90000);

	public enum TYPE {
		AUDIO,
		VIDEO
	};

	private TYPE mType;
	private int mTitleId;
	/**
	 * The default priority follows declaration order starting at 1, so OPUS gets 1 and H264 gets
	 * 8. CodecStorage sorts lower values first.
	 */
	private int mPriority = ordinal() + 1;
	private boolean mIsEnable = true;

	Codec(TYPE type, int titleId) {
		mType = type;
		mTitleId = titleId;
	}
	
	public TYPE getType() {
		return mType;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}
	
	public int getPriority() {
		return mPriority;
	}
	
	public int getTitleId() {
		return mTitleId;
	}
	
	public void setEnable(boolean isEnable) {
		mIsEnable = isEnable;
	}
	
	public boolean isEnable() {
		return mIsEnable;
	}
	
	@Override
	public String toString() {
		return String.format("Codec %s: %s  enable:%b priority:%d", mType, name(), mIsEnable, mPriority);
	}
}
