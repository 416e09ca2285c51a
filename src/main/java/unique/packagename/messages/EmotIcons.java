/*
 * Holds the emoticon table, which maps each text shortcut to a drawable. When the class loads, two
 * lookups are derived from it: a map from the exact shortcut to its drawable id, and one combined
 * regex that finds any shortcut in text. Each entry quotes its shortcut literally. Shortcuts
 * beginning with ":" get a lookbehind guard so that the colon in "mailto:" is not read as the
 * start of a smiley. EmotIconsImageGetter resolves a matched shortcut to its drawable through
 * getEmotIconResId.
 */
package unique.packagename.messages;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import unique.packagename.R;

public class EmotIcons {
    /**
     * Several shortcuts may share one drawable. Array order becomes the order of alternatives in
     * the combined pattern, so when two shortcuts match at the same text position the earlier
     * entry wins. This array must stay declared before the two fields below: static fields
     * initialize in textual order, and both builders read it.
     */
    private static final Entry[] sEmotIcons = new Entry[] {
        new Entry("<lol>", R.drawable.ic_emot_1),
        new Entry("<LOL>", R.drawable.ic_emot_1),

        new Entry(";-)", R.drawable.ic_emot_2),
        new Entry(";)", R.drawable.ic_emot_2),

        new Entry("8-)", R.drawable.ic_emot_3),
        new Entry("8)", R.drawable.ic_emot_3),
        new Entry("<bigeyes>", R.drawable.ic_emot_3),

        new Entry(";-P", R.drawable.ic_emot_4),
        new Entry(";P", R.drawable.ic_emot_4),
        new Entry(";-p", R.drawable.ic_emot_4),
        new Entry(";p", R.drawable.ic_emot_4),

        new Entry(";-D", R.drawable.ic_emot_5),
        new Entry(";D", R.drawable.ic_emot_5),
        new Entry(";-d", R.drawable.ic_emot_5),
        new Entry(";d", R.drawable.ic_emot_5),

        new Entry("B-|", R.drawable.ic_emot_6),
        new Entry("B|", R.drawable.ic_emot_6),

        new Entry("B-D", R.drawable.ic_emot_7),
        new Entry("BD", R.drawable.ic_emot_7),

        new Entry(":-o", R.drawable.ic_emot_8),
        new Entry(":o", R.drawable.ic_emot_8),
        new Entry(":-O", R.drawable.ic_emot_8),
        new Entry(":O", R.drawable.ic_emot_8),

        new Entry("O.o", R.drawable.ic_emot_9),
        new Entry("o.O", R.drawable.ic_emot_9),

        new Entry("X-D", R.drawable.ic_emot_10),
        new Entry("XD", R.drawable.ic_emot_10),
        new Entry("x-D", R.drawable.ic_emot_10),
        new Entry("xD", R.drawable.ic_emot_10),


        new Entry(":-*", R.drawable.ic_emot_11),
        new Entry(":*", R.drawable.ic_emot_11),

        new Entry(":-@", R.drawable.ic_emot_12),
        new Entry(":@", R.drawable.ic_emot_12),

        new Entry("<love>", R.drawable.ic_emot_13),

        new Entry("($)", R.drawable.ic_emot_14),
        new Entry("<dollars>", R.drawable.ic_emot_14),

        new Entry("(*)", R.drawable.ic_emot_15),
        new Entry("<stars>", R.drawable.ic_emot_15),

        new Entry(">:o", R.drawable.ic_emot_16),
        new Entry(">:-o", R.drawable.ic_emot_16),
        new Entry(">:O", R.drawable.ic_emot_16),
        new Entry(">:-O", R.drawable.ic_emot_16),

        new Entry("B->", R.drawable.ic_emot_17),
        new Entry("B>", R.drawable.ic_emot_17),

        new Entry("=P", R.drawable.ic_emot_18),
        new Entry("=p", R.drawable.ic_emot_18),

        new Entry("<3", R.drawable.ic_emot_19),
        new Entry("<hearts>", R.drawable.ic_emot_19),

        new Entry(":-)", R.drawable.ic_emot_20),
        new Entry(":)", R.drawable.ic_emot_20),

        new Entry("<omg>", R.drawable.ic_emot_21),

        new Entry(":-(", R.drawable.ic_emot_22),
        new Entry(":(", R.drawable.ic_emot_22),

        new Entry("<smoking>", R.drawable.ic_emot_23),

        new Entry(":'-(", R.drawable.ic_emot_24),
        new Entry(":'(", R.drawable.ic_emot_24),

        new Entry(":-x", R.drawable.ic_emot_25),
        new Entry(":x", R.drawable.ic_emot_25),
        new Entry(":-X", R.drawable.ic_emot_25),
        new Entry(":X", R.drawable.ic_emot_25),

        new Entry("=D", R.drawable.ic_emot_26),

        new Entry(">:-)", R.drawable.ic_emot_27),
        new Entry(">:)", R.drawable.ic_emot_27),

        new Entry(":-|", R.drawable.ic_emot_28),
        new Entry(":|", R.drawable.ic_emot_28),

        new Entry(":-P", R.drawable.ic_emot_29),
        new Entry(":P", R.drawable.ic_emot_29),
        new Entry(":-p", R.drawable.ic_emot_29),
        new Entry(":p", R.drawable.ic_emot_29),

        new Entry("8-*", R.drawable.ic_emot_30),
        new Entry("8*", R.drawable.ic_emot_30),

        new Entry("<search>", R.drawable.ic_emot_31),

        new Entry("B-)", R.drawable.ic_emot_32),
        new Entry("B)", R.drawable.ic_emot_32),

        new Entry(":-<", R.drawable.ic_emot_33),
        new Entry(":<", R.drawable.ic_emot_33),

        new Entry(">:-D", R.drawable.ic_emot_34),
        new Entry(">:D", R.drawable.ic_emot_34),

        new Entry(":-D", R.drawable.ic_emot_35),
        new Entry(":D", R.drawable.ic_emot_35),

        new Entry("<ayfkm>", R.drawable.ic_emot_36),
        
        new Entry("$-D", R.drawable.ic_emot_37),
        new Entry("$D", R.drawable.ic_emot_37),

        new Entry("|-O", R.drawable.ic_emot_38),
        new Entry("|O", R.drawable.ic_emot_38),
        new Entry("<tired>", R.drawable.ic_emot_38),

        new Entry(":->", R.drawable.ic_emot_39),
        new Entry(":>", R.drawable.ic_emot_39),

        new Entry("<mustache>", R.drawable.ic_emot_40),
        new Entry("<santa>", R.drawable.ic_emot_41),
        new Entry("x_x", R.drawable.ic_emot_42),
        new Entry("<dead>", R.drawable.ic_emot_42),
        new Entry("<reindeer>", R.drawable.ic_emot_43),
        new Entry(":-F", R.drawable.ic_emot_44),
        new Entry(":F", R.drawable.ic_emot_44),
        new Entry("O:-)", R.drawable.ic_emot_45),
        new Entry("O:)", R.drawable.ic_emot_45),
        new Entry("<sweat>", R.drawable.ic_emot_46),
        new Entry(":-]", R.drawable.ic_emot_47),
        new Entry(":]", R.drawable.ic_emot_47),
        new Entry("<clover>", R.drawable.ic_emot_48),
        new Entry("<sun>", R.drawable.ic_emot_49),
        new Entry("<flower>", R.drawable.ic_emot_50),
        new Entry("<bear>", R.drawable.ic_emot_51),
        new Entry("<clown>", R.drawable.ic_emot_52)
    };
    /**
     * Duplicate shortcut strings would keep only the last entry's id, since HashMap.put replaces
     * earlier values.
     */
    private final static Map<String, Integer> EMOT_STRING_MAPPINGS = createEmotStringsMapping();
    /**
     * Built once at class load; group 1 of each match is the whole matched shortcut.
     */
    public static final Pattern ALL_EMOT_STRINGS_PATTERN = createAllEmotStringsPattern();

    private static Map<String, Integer> createEmotStringsMapping() {
        Map<String, Integer> map = new HashMap<String, Integer>(sEmotIcons.length);
        for (Entry e : sEmotIcons) {
            map.put(e.emotString(), e.iconResId());
        }

        return map;
    }

    /**
     * For two entries the result is "((?:\Q<lol>\E)|(?:\Q<LOL>\E))". Each entry is wrapped in a
     * non-capturing group so its own lookbehind or alternation stays local to it.
     */
    private static Pattern createAllEmotStringsPattern() {
        int lastEntryIndex = sEmotIcons.length - 1;

        StringBuffer sb = new StringBuffer(512);
        sb.append("(");
        for (int i = 0; i <= lastEntryIndex; i++) {
            Entry e = sEmotIcons[i];
            sb.append(String.format("(?:%s)", e.regexPattern().pattern()));
            if (i < lastEntryIndex) {
                sb.append("|");
            }
        }
        sb.append(")");

        return Pattern.compile(sb.toString());
    }

    /**
     * Lookup is by exact, case-sensitive string. Anything not in the table throws
     * IllegalArgumentException rather than returning a default id.
     */
    public synchronized static int getEmotIconResId(String emotString) {
        if (!EMOT_STRING_MAPPINGS.containsKey(emotString)) {
            throw new IllegalArgumentException("Icon not found for emot string: " + emotString);
        }

        return EMOT_STRING_MAPPINGS.get(emotString);
    }

    /**
     * Returns the live array, not a copy. Changing its elements would not update the map or the
     * pattern, which were built once at class load.
     */
    public synchronized static Entry[] getEmotIcons() {
        return sEmotIcons;
    }

    /**
     * One shortcut with its drawable id and a compiled pattern that matches it in text.
     */
    public static class Entry {
        private String mEmotString;
        private int mEmotIconResId;
        private Pattern mRegexPattern;

        /**
         * \Q...\E quotes the shortcut so characters such as "(", "*", "$" and "|" match literally;
         * "($)" becomes "\Q($)\E".
         */
        public Entry(String emoticonString, int emoticonIconResId) {
            this(emoticonString, emoticonIconResId, String.format("\\Q%s\\E", emoticonString));
        }

        public Entry(String emoticonString, int emoticonIconResId, String pattern) {
            mEmotString = emoticonString;
            mEmotIconResId = emoticonIconResId;
            // Applied to the final pattern, including one passed directly to this constructor.
            if (needMailtoFix(emoticonString)) {
                pattern = applyMailtoFix(pattern);
            }
            mRegexPattern = Pattern.compile(pattern);
        }

        public String emotString() {
            return mEmotString;
        }

        public int iconResId() {
            return mEmotIconResId;
        }

        @Override
        public String toString() {
            return mEmotString;
        }

        public Pattern regexPattern() {
            return mRegexPattern;
        }

        /**
         * Only shortcuts starting with ":" qualify; ">:o" or "O:)" start with another character
         * and are left unguarded.
         */
        private boolean needMailtoFix(String emoticon) {
            return emoticon.startsWith(":");
        }

        /**
         * With the default quoting the colon sits at index 2, right after "\Q", so insertion at
         * index 0 puts the guard before the quote. "\Q:p\E" becomes "(?<!mailto)\Q:p\E", which
         * stops ":p" matching inside "mailto:peter". If the colon is missing or found before index
         * 2, the pattern is returned unchanged.
         */
        private String applyMailtoFix(String regexPattern) {
            final int i = regexPattern.indexOf(":") - 2;
            if (i > -1) {
                StringBuilder sb = new StringBuilder(regexPattern);
                sb.insert(i, "(?<!mailto)");

                return sb.toString();
            } else {
                return regexPattern;
            }
        }
    }
}
