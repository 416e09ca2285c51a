package unique.packagename.messages;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns one-line markup (*bold*, _italic_, ~strike~) into styled text. Tag characters are removed
 * from the text and their positions become the span bounds.
 */
public class StringDecorator {
    /**
     * The opening tag must be at the start of the input or after whitespace, and the tagged text
     * must end in a non-whitespace character. "." stops at line breaks, so a pair never spans
     * lines. In "hi *yo*" the match is " *yo*".
     */
    private static final String TAG_REGEX = "(?:^|\\s)%s(.*?\\S)%s";

    /**
     * Convert String with decoration tags to CharSequence with decoration spans
     *

     * *bold* - Bold text<br>
     * _italic_ - Italic text<br>
     * ~strike-through~ - Strike-through text<br>
     {@literal
        use only one line!
        _I&#39;m a developer_
        I&#39;m a*developer*
        He said ~“**What?**”~.
        `Can I haz cheezeburger?` She asked.
     }
     *
     * @param original CharSequence with decoration tags
     * @return CharSequence with spans
     */
    public static CharSequence getDecoratedString(CharSequence original) {
        CharSequence decorated;
        // canBeDecorated uses the same pattern as the span search, so when it is true the span
        // list is non-empty. That matters because trimming with an empty list returns "".
        if (canBeDecorated(original.toString())) {
            decorated = original;
            List<SpanInfo> spanInfoList = getDecorationSpansInfoList(decorated.toString());
            // Calls the CharSequence overload, so spans already on the input are kept in the
            // result.
            decorated = trimDecorationTagsAndAdjustSpans(original, spanInfoList);
            if (!spanInfoList.isEmpty()) {
                decorated = new SpannableString(decorated);
                applySpans(spanInfoList, (Spannable) decorated);
                return decorated;
            }
        }
        // When there is no tag pair, the input object itself is returned, not a copy.
        decorated = original;
        return decorated;
    }


    /**
     * Convert String with decoration tags to CharSequence with decoration spans
     *

     * *bold* - Bold text<br>
     * _italic_ - Italic text<br>
     * ~strike-through~ - Strike-through text<br>
     {@literal
        use only one line!
        _I&#39;m a developer_
        I&#39;m a*developer*
        He said ~“**What?**”~.
        `Can I haz cheezeburger?` She asked.
     }
     *
     * @param original String with decoration tags
     * @return CharSequence with spans
     */
    public static CharSequence getDecoratedString(String original) {
        SpannableString decorated = new SpannableString(original);
        if (canBeDecorated(original)) {
            List<SpanInfo> spanInfoList = getDecorationSpansInfoList(original);
            // Trimming rewrites the span indexes in place, so it must run before applySpans.
            decorated = new SpannableString(trimDecorationTagsAndAdjustSpans(original, spanInfoList));
            if (!spanInfoList.isEmpty()) {
                applySpans(spanInfoList, decorated);
            }
        }
        return decorated;
    }

    /**
     * Remove decoration tags from String and adjust Span indexes
     * @param original String with original message
     * @param spanInfoList - sorted list of SpanInfo objects
     * @return Message without decoration tags
     */
    @NonNull
    static public String trimDecorationTagsAndAdjustSpans(String original, List<SpanInfo> spanInfoList) {
        // The list must be sorted ascending and is changed in place; trimming twice with one list
        // shifts the indexes twice. An empty list gives an empty string.
        int subStringIndex = 0;
        StringBuilder string = new StringBuilder();
        for (int i = 0; i < spanInfoList.size(); i++) {
            SpanInfo spanInfo = spanInfoList.get(i);
            // Each tag is one character. Copy up to it, skip it, and shift its index by the number
            // of tags already removed. In "a *b* c" the tags at 2 and 4 become 2 and 3 in "a b c":
            // the start of 'b' and the exclusive end.
            string.append(original.substring(subStringIndex, spanInfo.index));
            subStringIndex = spanInfo.index + 1;
            spanInfo.index -= i;
        }
        if (spanInfoList.size() > 0) {
            string.append(original.substring(subStringIndex , original.length()));
        }
        return string.toString();
    }


    /**
     * Remove decoration tags from CharSequence and adjust Span indexes
     * @param original CharSequence with original message
     * @param spanInfoList - sorted list of SpanInfo objects
     * @return Message without decoration tags
     */
    @NonNull
    static public CharSequence trimDecorationTagsAndAdjustSpans(CharSequence original, List<SpanInfo> spanInfoList) {
        int subStringIndex = 0;
        SpannableStringBuilder string = new SpannableStringBuilder();
        for (int i = 0; i < spanInfoList.size(); i++) {
            SpanInfo spanInfo = spanInfoList.get(i);
            string.append(original.subSequence(subStringIndex, spanInfo.index));
            subStringIndex = spanInfo.index + 1;
            spanInfo.index -= i;
        }
        if (spanInfoList.size() > 0) {
            string.append(original.subSequence(subStringIndex, original.length()));
        }
        return string;
    }


    /**
     * Calculates list of SpanInfo objects based on its positional information found in original String.
     * Only tags that have a matching closing tag are included.
     * Result list is always sorted.
     * @param original String
     * @return sorted List of SpanInfo objects
     */
    @NonNull
    static public List<SpanInfo> getDecorationSpansInfoList(String original) {
        List<SpanInfo> spanInfoList = new ArrayList<>();
        spanInfoList.addAll(getSpanInfosFortype(original, SpanInfo.TYPE_BOLD, SpanInfo.CHARACTER_BOLD));
        spanInfoList.addAll(getSpanInfosFortype(original, SpanInfo.TYPE_ITALIC, SpanInfo.CHARACTER_ITALIC));
        spanInfoList.addAll(getSpanInfosFortype(original, SpanInfo.TYPE_STRIKETHROUGH, SpanInfo.CHARACTER_STRIKETHROUGH));
        // Indexes are distinct: each position holds one tag character, and matches of one type
        // never overlap.
        Collections.sort(spanInfoList);
        return spanInfoList;
    }


    /**
     * Apply spans into Spannable string
     * @param spanInfoList sorted list of SpanInfo objects with adjusted indexes
     * @param string target for the spans
     */
    @NonNull
    static public void applySpans(List<SpanInfo> spanInfoList, Spannable string) {

        // isStart is not read. Tags of a type pair up in sorted order, the first opening and the
        // next closing. This holds because each match adds its start and end one after the other.
        SpanInfo startSpanBold = null, startSpanItalic = null, startSpanStrike = null;
        for (SpanInfo spanInfo : spanInfoList) {
            switch (spanInfo.type) {
                case SpanInfo.TYPE_BOLD:
                    if (startSpanBold != null) {
                        // INCLUSIVE_INCLUSIVE lets text inserted later at either bound take the
                        // style.
                        string.setSpan(new StyleSpan(Typeface.BOLD), startSpanBold.index, spanInfo.index, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        startSpanBold = null;
                    } else {
                        startSpanBold = spanInfo;
                    }
                    break;
                case SpanInfo.TYPE_ITALIC:
                    if (startSpanItalic != null) {
                        string.setSpan(new StyleSpan(Typeface.ITALIC), startSpanItalic.index, spanInfo.index, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        startSpanItalic = null;
                    } else {
                        startSpanItalic = spanInfo;
                    }
                    break;
                case SpanInfo.TYPE_STRIKETHROUGH:
                    if (startSpanStrike != null) {
                        string.setSpan(new StrikethroughSpan(), startSpanStrike.index, spanInfo.index, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        startSpanStrike = null;
                    } else {
                        startSpanStrike = spanInfo;
                    }
                    break;
            }
        }
    }


    /**
     * Finds opening and closing tags of the given type. An opening tag must be at the
     * start of the string or preceded by whitespace, and the tagged text must end with
     * a non-whitespace character.
     * @param original text to search
     * @param spanType type of span: bold, italic, strike-through
     * @param spanCharacter regex-escaped tag character
     * @return List of SpanInfo objects, start and end for each match
     *
     */
    @NonNull
    static private List<SpanInfo> getSpanInfosFortype(String original, int spanType, String spanCharacter) {

        String regex = String.format(TAG_REGEX, spanCharacter, spanCharacter);
        List<SpanInfo> spanInfoList = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex, 0).matcher(original);
        String separator = System.getProperty("line.separator");


        while (matcher.find()) {
            // start() is the whitespace before the tag, so +1 lands on the tag. A match at offset
            // 0 begins with the zero-width ^, where +1 overshoots, so the next line steps back.
            // The backslash is stripped so "\\*" compares as a literal "*".
            int start = matcher.start() + 1;
            if ((start == 1) && original.startsWith(spanCharacter.replace("\\", ""))) {
                start--;
            }
            spanInfoList.add(new SpanInfo(start, spanType, true));
            // end() is just past the closing tag, so -1 is the tag itself.
            spanInfoList.add(new SpanInfo(matcher.end() - 1, spanType, false));
        }
        return spanInfoList;
    }

    public static boolean canBeDecorated (String text) {
        return containsDecorationTag(text, SpanInfo.CHARACTER_BOLD) || containsDecorationTag(text, SpanInfo.CHARACTER_ITALIC) || containsDecorationTag(text, SpanInfo.CHARACTER_STRIKETHROUGH);
    }

    private static boolean containsDecorationTag (String text, String decorationTag) {
        String regex = String.format(TAG_REGEX, decorationTag, decorationTag);
        Matcher matcher = Pattern.compile(regex, 0).matcher(text);
        return matcher.find();
    }




    /**
     * Span information view
     *
     * index - position from start of string
     * type - type of span: bold, italic, strike-through
     * isStart flag that marks start of span
     */
    public static class SpanInfo implements Comparable<SpanInfo> {
        static final String CHARACTER_BOLD = "\\*";
        static final String CHARACTER_ITALIC = "_";
        static final String CHARACTER_STRIKETHROUGH = "~";

        static final int TYPE_BOLD = 0;
        static final int TYPE_ITALIC = 1;
        static final int TYPE_STRIKETHROUGH = 2;
        /**
         * trimDecorationTagsAndAdjustSpans rewrites this from a position in the tagged input to
         * one in the stripped text.
         */
        int index = -1;

        int type;
        boolean isStart;
        public SpanInfo(int index, int type, boolean isStart) {
            this.index = index;
            this.type = type;
            this.isStart = isStart;
        }

        @Override
        public int compareTo(SpanInfo another) {
            // Sorts by index ascending. It never returns 0, but equal indexes do not occur in one
            // list.
            return another.index > this.index ? -1 : 1;
        }
    }
}
