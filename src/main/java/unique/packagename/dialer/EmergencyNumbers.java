package unique.packagename.dialer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Emergency numbers, which the dialer hands to the phone's own dialer instead of calling them
 * over the internet.
 */
public class EmergencyNumbers {

    private static final Set<String> NUMBERS = new HashSet<String>(Arrays.asList(
            "112", "911", "999", "000", "08", "110", "118", "119", "100", "101", "102", "103", "15", "17", "18",
            "190", "192", "193", "997", "998"));

    /**
     * @param number a dialled number; spaces, dashes and dots are ignored
     */
    public static boolean isEmergencyNumner(String number) {
        if (number == null) {
            return false;
        }
        return NUMBERS.contains(number.replaceAll("[\\s\\-.]", ""));
    }
}
