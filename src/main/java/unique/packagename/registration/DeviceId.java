/*
 * Builds a device identifier by picking a system id through a chain of fallbacks, appending a
 * fixed suffix, hashing the result with StringUtils.md5 and inserting dashes. The Android id is
 * tried first. If isBadUDID rejects it, generateVippieRegistrationLikeUdidNew tries the telephony
 * id, the build serial, the build id, the Android id again, and finally a random id stored in
 * shared preferences. The formatted value is cached in a static field, and later calls reuse it.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;

import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;

public class DeviceId {

	private static final int MODEL_LENGTH = 4;
	private static final String UDID_PREFS = "pref.udid.random";
	private static final String UDID_RANDOM = "random_udid";

	/**
	 * Holds the formatted id; it is null until the first call to getDeviceIdSipInstanceLikeFormat.
	 */
	private static String sDeviceId;

	private static String getDeviceId() {
		final Context context = VippieApplication.getContext();
		final String udid = generateUDID(context);
		final String name = "YunGO";

		final String id = udid + name;
		return StringUtils.md5(id);
	}

	public static String getDeviceIdSipInstanceLikeFormat() {
		if (sDeviceId == null) {
			String deviceId = getDeviceId();
			StringBuilder sb = new StringBuilder(deviceId);
			// Each insert shifts the later characters by one, so offsets 8, 13, 18 and 23 produce
			// groups of 8, 4, 4 and 4 characters followed by the rest (12 characters for a
			// 32-character digest).
			sb.insert(8, "-");
			sb.insert(13, "-");
			sb.insert(18, "-");
			sb.insert(23, "-");
			sDeviceId = sb.toString();
		}

		return sDeviceId;
	}

	private static String generateUDID(Context context) {
		String udid = generateUdidProperWay(context);
		if (isBadUDID(udid)) {
			udid = generateVippieRegistrationLikeUdidNew(context);
		}
		return udid;
	}

	private static String generateUdidProperWay(Context context) {
		final String udid = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return udid;
	}

	/**
	 * Falls back from the telephony device id to the build serial, the build
	 * id, the Android id and finally a stored random id.
	 */
	public static String generateVippieRegistrationLikeUdidNew(Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String udid = null;
		try {
			udid = tm.getDeviceId();
		} catch (SecurityException e) {
			// Android 10+ keeps the device id from apps: the fallbacks below are used
		}
		Log.d("DeviceId", String.valueOf(udid));
		// Only a null telephony id starts the fallbacks; a non-null one is returned even if
		// isBadUDID would reject it.
		if (udid == null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				udid = android.os.Build.SERIAL;
			}
			if (!isBadUDID(udid)) {
				return udid;
			}
			udid = android.os.Build.ID;
			if (!isBadUDID(udid)) {
				return udid;
			}
			udid = generateUdidProperWay(context);
			if (!isBadUDID(udid)) {
				return udid;
			}

			udid = generateRandomUdid(context);
		}

		Log.d("DeviceId", String.valueOf(udid));
		return udid;
	}

	private static String generateRandomUdid(Context context) {
		final SharedPreferences pref = context
				.getSharedPreferences(UDID_PREFS, Context.MODE_PRIVATE);
		String uuid = pref.getString(UDID_RANDOM, "");

		if (StringUtils.isNullOrEmpty(uuid)) {
			final SharedPreferences.Editor prefEditor = pref.edit();
			final SecureRandom random = new SecureRandom();
			// 64 random bits written in hex give at most 16 digits, fewer when the leading bits
			// are zero. The value is saved so later calls return the same id.
			uuid = new BigInteger(64, random).toString(16);
			prefEditor.putString(UDID_RANDOM, uuid);
			prefEditor.commit();

			com.jalvatra.util.Log.e("DeviceId : random udid " + uuid);
		}
		return uuid;
	}

	/**
	 * @param udid
	 *            - the udid to check
	 * @return true if the udid is missing, a known bad value or too short
	 */
	private static boolean isBadUDID(final String udid) {
		final String KNOWN_BAD_ANDROID_ID = "9774d56d682e549c";
		// Rejects null, this one fixed value, and any id shorter than 15 characters.
		return (udid == null) || udid.equals(KNOWN_BAD_ANDROID_ID)
				|| (udid.length() < 15);
	}
}
