/*
 * Holds notification and chat settings for one key made of an identify string and a type: message
 * and call ringtones, vibration, popup, light color, media saving, mute state and background
 * image. Fields start at defaults. PoliciesRepository.fetch fills them from a stored row and sets
 * the written flag, and save() uses that flag to choose between update and insert. Mute is kept as
 * an expiry date. isShowNotifications and isMuteEnabledAndValidate both clear the mute once that
 * date has passed, and only the latter also saves the reset. FetchValues carries the key through
 * Intents and Bundles so another component can load the same policy.
 */
package unique.packagename.features.policies;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.EventsContract;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;
import unique.packagename.util.imageloader.AppImageLoader;

public class Policy {

	/**
	 * Second half of the lookup key alongside mIdentify; stored in the "type" column.
	 */
	public static final int TYPE_SIP_LOGIN = 0;
	public static final int TYPE_GROUP_ID = 1;

	public static final String INDENTIFY_GLOBAL = "settings_global";

	/**
	 * Gives the policy type to use for an event's content item type: messages, voicemail and calls
	 * map to TYPE_SIP_LOGIN, and group chat maps to TYPE_GROUP_ID.
	 */
	public static final Map<Integer, Integer> EVENT_TYPE_MAP = new HashMap<Integer, Integer>();
	static {
		EVENT_TYPE_MAP.put(EventsContract.Message.CONTENT_ITEM_TYPE, TYPE_SIP_LOGIN);
		EVENT_TYPE_MAP.put(EventsContract.VoiceMail.CONTENT_ITEM_TYPE, TYPE_SIP_LOGIN);
		EVENT_TYPE_MAP.put(EventsContract.GroupChat.CONTENT_ITEM_TYPE, TYPE_GROUP_ID);
		EVENT_TYPE_MAP.put(EventsContract.Call.CONTENT_ITEM_TYPE, TYPE_SIP_LOGIN);
	}

	// MUTE
	public static final int PERIOD_8H = 0;
	public static final int PERIOD_1W = 1;
	public static final int PERIOD_1Y = 2;

	/**
	 * A mute date of -1 ms means not muted. The current time is always after it, so
	 * validateMuteState treats it as already expired.
	 */
	private static final long MUTE_DATE_DISABLE = -1;

	private String mIdentify;
	private int mType;

	private boolean mEnableCustomNotification = false;

	public static final String MESSAGES_LIGHT_DEFAULT = "#ffffff";

	/**
	 * Assigned in the static block near the end of the class. Class initialization completes
	 * before any constructor runs, so the ringtone fields below already receive these URIs.
	 */
	private static final String CALL_RINGTONE_DEFAULT;
	private static final String MESSAGES_RINGTONE_DEFAULT;

	private String mMessageRingtone = MESSAGES_RINGTONE_DEFAULT;
	private VibrationPreference.Type mMessageVibrateType = VibrationPreference.Type.TYPE_DEFAULT;
	private PopupNotificationPreference.Type mMessagePopupNotificationType = PopupNotificationPreference.Type.TYPE_NO_POPUP;
	private String mMessageLightColorHexString = MESSAGES_LIGHT_DEFAULT;
	private String mCallRingtone = CALL_RINGTONE_DEFAULT;
	private VibrationPreference.Type mCallVibrateType = VibrationPreference.Type.TYPE_DEFAULT;

	private boolean mSaveIncomingMedia = false;

	private Date mMuteDate = new Date(MUTE_DATE_DISABLE);

	private int mMuteDatePeriodId = getDefaultMutePeriodId();

	private boolean mMuteButNotifications = false; // currently not use

	private boolean showNotifications = true; // default is true

	private String mBackgroundImage = "";

	/**
	 * Decides whether save() updates the existing row or inserts a new one.
	 */
	private boolean wasWritten = false; // set to true if policy is in local storage

	/**
	 * Package-private, so code outside this package obtains a Policy through
	 * PoliciesRepository.fetch.
	 */
	Policy(String identify, int type) {
		mIdentify = identify;
		mType = type;
	}

	private int getDefaultMutePeriodId() {
		return PERIOD_8H;
	}

	public void setEnableCustomNotification(boolean customNotification) {
		mEnableCustomNotification = customNotification;
	}

	public void setMessageRingtone(String ringtone) {
		mMessageRingtone = ringtone;
	}

	public void setMessageVibrateInt(int vibrateType) {
		mMessageVibrateType = VibrationPreference.getTypeByIndex(vibrateType);
	}

	public void setMessageVibrateType(VibrationPreference.Type vibrateType) {
		mMessageVibrateType = vibrateType;
	}

	public void setMessagePopupNotificationInt(int messagePopupNotificationType) {
		mMessagePopupNotificationType = PopupNotificationPreference.getTypeByIndex(messagePopupNotificationType);
	}

	public void setMessagePopupNotificationType(PopupNotificationPreference.Type messagePopupNotificationType) {
		mMessagePopupNotificationType = messagePopupNotificationType;
	}

	/**
	 * The alpha byte is dropped before formatting. Example: 0xFF00FF00 becomes #00FF00.
	 */
	public void setMessageLightColor(int color) {
		color &= 0x00FFFFFF;
		this.mMessageLightColorHexString = String.format("#%06X", color);
	}

	public void setMessageLightColorHexString(String colorHexString) {
		this.mMessageLightColorHexString = colorHexString;
	}

	public void setCallRingtone(String ringtone) {
		mCallRingtone = ringtone;
	}

	public void setCallVibrateInt(int callVibrateInt) {
		mCallVibrateType = VibrationPreference.getTypeByIndex(callVibrateInt);
	}

	public void setCallVibrateType(VibrationPreference.Type callVibrateType) {
		mCallVibrateType = callVibrateType;
	}

	public void setSaveIncomingMedia(boolean saveIncomingMedia) {
		mSaveIncomingMedia = saveIncomingMedia;
	}

	public void setMuteDate(Date date) {
		mMuteDate = date;
	}

	public void setMutePeriodId(int mutePeriod) {
		mMuteDatePeriodId = mutePeriod;
	}

	void setMutePeriodIdByPeriodNumber(int muteDatePeriodNumber) {
		mMuteDatePeriodId = getMutePeriodIdForMutePeriodNumber(muteDatePeriodNumber);
	}

	/**
	 * Changes only the in-memory state; persisting the reset needs save().
	 */
	public void resetMute() {
		mMuteDate = new Date(MUTE_DATE_DISABLE);
		showNotifications = true;
	}

	/**
	 * The repository passes the stored show_notifications column here.
	 */
	public void setShowNotifications(boolean status) {
		this.showNotifications = status;
	}

	public void setBackgroundImage(final String imagePath) {
		Log.d("Policy setBackgroundImage: " + imagePath);
		this.mBackgroundImage = imagePath;
	}

	/**
	 * The cache is cleaned before the path is replaced, because the cleanup looks entries up by
	 * the current mBackgroundImage.
	 */
	public void setBackgroundImage(final String imagePath, boolean cleanFromCacheBitmap) {
		Log.d("Policy setBackgroundImage: " + imagePath);

		// clean image background from cache
		if (cleanFromCacheBitmap) {
			cleanBackgroundImageFromCache();
		}

		this.mBackgroundImage = imagePath;
	}

	/**
	 * The current background path is the key for both the disk cache and the memory cache. A
	 * cached bitmap is recycled before its entry is removed.
	 */
	public void cleanBackgroundImageFromCache() {
		File file = AppImageLoader.getInstance().getDiskCache().get(mBackgroundImage);
		if (file.exists()) {
			file.delete();
		}
		Bitmap bitmap = AppImageLoader.getInstance().getMemoryCache().get(mBackgroundImage);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		// remove image from cache
		AppImageLoader.getInstance().getMemoryCache().remove(mBackgroundImage);
	}

	public String getIdentify() {
		return mIdentify;
	}

	public int getType() {
		return mType;
	}

	public boolean enableCustomNotification() {
		return mEnableCustomNotification;
	}

	public String getMessageRingtone() {
		return mMessageRingtone;
	}

	public Uri getMessageRingtoneUri() {
		return parsePath(mMessageRingtone);
	}

	/**
	 * Stored values are enum ordinals, so reordering the VibrationPreference.Type constants
	 * changes what existing rows mean. The popup and call getters work the same way.
	 */
	public int getMessageVibrateInt() {
		return mMessageVibrateType.ordinal();
	}

	public VibrationPreference.Type getMessageVibrateType() {
		return mMessageVibrateType;
	}

	public int getMessagePopupNotificationInt() {
		return mMessagePopupNotificationType.ordinal();
	}

	public PopupNotificationPreference.Type getMessagePopupNotificationType() {
		return mMessagePopupNotificationType;
	}

	/**
	 * Treats a null or empty hex string as the light being off.
	 */
	public boolean isEnableMessageLight() {
		return !TextUtils.isEmpty(mMessageLightColorHexString);
	}

	/**
	 * Returns null when Color.parseColor rejects the stored text, so callers must be ready for
	 * null.
	 */
	public Integer getMessageLightColor() {
		Integer color;
		try {
			color = Color.parseColor(mMessageLightColorHexString);
		} catch (IllegalArgumentException e) {
			Log.e("Policy error getMessageLightColor: ", e);
			color = null;
		}
		return color;
	}

	public String getMessageLightColorHexString() {
		return mMessageLightColorHexString;
	}

	public String getCallRingtone() {
		return mCallRingtone;
	}

	public Uri getCallRingtoneUri() {
		return parsePath(mCallRingtone);
	}

	public int getCallVibrateInt() {
		return mCallVibrateType.ordinal();
	}

	public VibrationPreference.Type getCallVibrateType() {
		return mCallVibrateType;
	}

	public boolean enableSaveIncomingMedia() {
		return mSaveIncomingMedia;
	}

	public Date getMuteDate() {
		return mMuteDate;
	}

	public int getMutePeriodId() {
		return mMuteDatePeriodId;
	}

	public boolean getMuteButNotifications() {
		return mMuteButNotifications;
	}

	/**
	 * Because validateMuteState runs first, false can only be returned while the mute date is
	 * still in the future. Example: with the default mute date of -1, the check resets the mute
	 * and this returns true.
	 */
	public boolean isShowNotifications() {
		validateMuteState();
		return showNotifications;
	}

	public String getBackgroundImage() {
		Log.d("Policy getBackgroundImage: " + mBackgroundImage);
		return mBackgroundImage;
	}

	public Uri getBackgroundImageUri() {
		return parsePath(mBackgroundImage);
	}

	void setWritten(boolean written) {
		this.wasWritten = written;
	}

	public boolean wasWritten() {
		return wasWritten;
	}

	/**
	 * Creates a repository on each call. The flag is set before the insert, so a second save() on
	 * the same object becomes an update.
	 */
	public void save() {
		final IPoliciesRepository policiesRepository = new PoliciesRepository();
		if (wasWritten) {
			policiesRepository.update(this);
		} else {
			wasWritten = true;
			policiesRepository.add(this);
		}
	}

	/**
	 * Null or empty text yields a null Uri instead of a parsed empty one.
	 */
	private Uri parsePath(String uriString) {
		return TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString);
	}

	/**
	 * Parcelable carrier of the identify and type pair, stored under a single extra key in an
	 * Intent or a Bundle.
	 */
	public static class FetchValues implements Parcelable {
		private static final String EXTRA_FETCH_VALUES = "policy_fetch_values";

		public final String identifier;
		public final int type;

		public static void addPolicyFetchValues(final Intent intent, final FetchValues values) {
			intent.putExtra(EXTRA_FETCH_VALUES, values);
		}

		public static void addPolicyFetchValues(final Bundle bundle, final FetchValues values) {
			bundle.putParcelable(EXTRA_FETCH_VALUES, values);
		}

		public static FetchValues getPolicyFetchValues(Intent intent) {
			return getPolicyFetchValues(intent.getExtras());
		}

		public static FetchValues getPolicyFetchValues(Bundle bundle) {
			return bundle.getParcelable(EXTRA_FETCH_VALUES);
		}

		public FetchValues(final String identifier, final int type) {
			this.identifier = identifier;
			this.type = type;
		}

		/**
		 * Must read in the same order writeToParcel writes, string first and then int.
		 */
		protected FetchValues(Parcel in) {
			identifier = in.readString();
			type = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(identifier);
			dest.writeInt(type);
		}

		public static final Creator<FetchValues> CREATOR = new Creator<FetchValues>() {
			@Override
			public FetchValues createFromParcel(Parcel in) {
				return new FetchValues(in);
			}

			@Override
			public FetchValues[] newArray(int size) {
				return new FetchValues[size];
			}
		};

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("FetchValues{");
			sb.append("identifier='").append(identifier).append('\'');
			sb.append(", type=").append(type);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Lists the valid period ids that both lookup methods below search. Ids and period numbers use
	 * the same values.
	 */
	private static final int[] PERIODS = { PERIOD_8H, PERIOD_1W, PERIOD_1Y };
	static {
		CALL_RINGTONE_DEFAULT = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
		MESSAGES_RINGTONE_DEFAULT = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
	}

	/**
	 * Not before means the mute date is now or already past. The reset stays in memory and is not
	 * saved.
	 */
	public void validateMuteState() {
		final Calendar nowCalendar = Calendar.getInstance();
		Date now = nowCalendar.getTime();
		if (!now.before(mMuteDate)) {
			resetMute();
		}
	}

	/**
	 * Returns false at once for the -1 marker. A mute date that has passed is reset and persisted
	 * through save(), while a future date leaves the state untouched.
	 */
	public boolean isMuteEnabledAndValidate() {
		boolean isMute;
		if (mMuteDate.getTime() <= MUTE_DATE_DISABLE) {
			isMute = false;
		} else {
			final Calendar nowCalendar = Calendar.getInstance();
			final Date now = nowCalendar.getTime();
			isMute = now.before(mMuteDate);
			if (!isMute) {
				resetMute();
				save();
			}
		}
		return isMute;
	}

	/**
	 * Returns the value itself when it is one of PERIODS, otherwise PERIOD_8H. Example: 5 gives 0.
	 */
	int getMutePeriodIdForMutePeriodNumber(int period) {
		int id = getDefaultMutePeriodId();
		for (int i = 0; i < PERIODS.length; i++) {
			if (PERIODS[i] == period) {
				id = PERIODS[i];
				break;
			}
		}
		return id;
	}

	int getMutePeriodNumber() {
		return getMutePeriodNumberForMutePeriodId(this.mMuteDatePeriodId);
	}

	/**
	 * Same search as above but with a fallback of 1. Example: 7 gives 1, while 2 gives 2.
	 */
	int getMutePeriodNumberForMutePeriodId(int period) {
		int id = 1;
		for (int i = 0; i < PERIODS.length; i++) {
			if (PERIODS[i] == period) {
				id = PERIODS[i];
				break;
			}
		}
		return id;
	}

	/**
	 * Enums are printed as ordinals, the same numbers that are stored in the table.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Policy{");
		sb.append("mIdentify='").append(mIdentify).append('\'');
		sb.append(", mType=").append(mType);
		sb.append(", mEnableCustomNotification=").append(mEnableCustomNotification);
		sb.append(", mMessageRingtone='").append(mMessageRingtone).append('\'');
		sb.append(", mMessageVibrateType=").append(mMessageVibrateType.ordinal());
		sb.append(", mMessagePopupNotificationType=").append(mMessagePopupNotificationType.ordinal());
		sb.append(", mMessageLightColorHexString=").append(mMessageLightColorHexString);
		sb.append(", mCallRingtone='").append(mCallRingtone).append('\'');
		sb.append(", mCallVibrate=").append(mCallVibrateType.ordinal());
		sb.append(", mSaveIncomingMedia=").append(mSaveIncomingMedia);
		sb.append(", mMuteDate=").append(mMuteDate);
		sb.append(", mMuteDatePeriod=").append(mMuteDatePeriodId);
		sb.append(", mShowNotifications=").append(showNotifications);
		sb.append(", mBackgroundImage='").append(mBackgroundImage).append('\'');
		sb.append(", wasWritten=").append(wasWritten);
		sb.append('}');
		return sb.toString();
	}
}
