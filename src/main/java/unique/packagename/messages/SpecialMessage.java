package unique.packagename.messages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpecialMessage {
    // a single tilde that is not part of a run of tildes
    private static final String SINGLE_TILDE_REGEX = "(?<!~)~(?!~)";
    private static final Pattern SPECIAL_MESSAGE_PATTERN = Pattern.compile(SINGLE_TILDE_REGEX);

    /**
     * True if the message contains at least one lone tilde. For example, "a~b" matches but "a~~b"
     * does not. A null message throws.
     */
    public static boolean isSpecialMessage(String message) {
        Matcher matcher = SPECIAL_MESSAGE_PATTERN.matcher(message);
        return matcher.find();
    }
}
