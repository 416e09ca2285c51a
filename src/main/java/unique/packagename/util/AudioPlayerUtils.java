/*
 * Formats a play time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
package unique.packagename.util;

import java.util.Locale;

public class AudioPlayerUtils {

	/**
	 * 65000 gives "1:05", 3725000 gives "1:02:05".
	 */
	public static String milliSecondsToTimer(int milliseconds) {
		// Negative input counts as 0, giving "0:00".
		int totalSeconds = Math.max(0, milliseconds) / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds % 3600) / 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
