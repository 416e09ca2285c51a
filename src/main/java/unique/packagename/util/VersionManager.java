package unique.packagename.util;

import android.os.Build;

import java.util.TimeZone;

import unique.packagename.VippieApplication;
import unique.packagename.version.VParameters;

/**
 * The build's product constants (VParameters) plus the app, device and date formats the web API
 * uses.
 */
public class VersionManager extends VParameters {

	/** Server time with milliseconds and zone, e.g. 2016-03-04T10:15:30.000+0100. */
	public static final SafeSimpleDateFormat SDF = new SafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/** Server time with zone, without milliseconds, e.g. 2016-03-04T10:15:30+0100. */
	public static final SafeSimpleDateFormat SDF2 = new SafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	/** Server time in UTC without zone, e.g. 2016-03-04T09:15:30. */
	public static final SafeSimpleDateFormat SDF_UTC = new SafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	static {
		SDF_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Users starting with these (voicemail, group chat conference) are dialled as they are,
	 * without the external prefix.
	 */
	public static final String[] PREFIXES_TO_AVOID_MODIFY = {"950msg", "88881"};

	public static String getAppVersion() {
		return VippieApplication.getAppVersion();
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getPlatformVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}
}
