/*
 * Persists codec priorities and enabled flags in one SharedPreferences file per settings profile,
 * named from this class name plus the current profile name. storeCodecs clears the file and writes
 * every Codec under its name, encoding a disabled codec as its negated priority. loadSortedCodecs
 * reads those values back into the enum constants and returns all codecs sorted by ascending
 * priority. Both methods keep the sorted list in a field, which getCodecOrderedList reuses once it
 * is set.
 */
package unique.packagename.codec;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import unique.packagename.settings.profile.SettingsProfileStorage;

public class CodecStorage {
    private static final String CODEC_FILENAME_PREFIX = CodecStorage.class.getSimpleName();
    private List<Codec> sSortedCodec;
    private SettingsProfileStorage profileStorage = new SettingsProfileStorage();

    static class CodecsComparator implements Comparator<Codec> {
        @Override
        public int compare(Codec c1, Codec c2) {
            // Sorts in ascending order, so a lower priority value comes first.
            return c1.getPriority() - c2.getPriority();
        }
    }

    private String getFilename(Context context) {
        return CODEC_FILENAME_PREFIX + profileStorage.getCurrentProfileName(context);
    }


    void storeCodecs(Context context) {
        String filename = getFilename(context);
        SharedPreferences sp = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Clearing first removes any key that is not rewritten below, so the file holds exactly
        // one entry per current Codec.
        edit = edit.clear();
        // For example, an enabled OPUS at priority 1 stores 1, while a disabled G729 at priority 2
        // stores -2. A priority of 0 would lose the disabled mark, since -0 is 0.
        for (Codec codec : Codec.values()) {
            if (codec.isEnable()) {
                edit.putInt(codec.name(), codec.getPriority());
                continue;
            }
            // disabled codecs are stored with a negative priority
            edit.putInt(codec.name(), codec.getPriority() * -1);
        }
        edit.commit();
        // Arrays.asList over a fresh values() array gives a fixed-size list that can be sorted in
        // place without affecting the enum's own order.
        sSortedCodec = Arrays.asList(Codec.values());
        Collections.sort(sSortedCodec, new CodecsComparator());
    }

    public List<Codec> loadSortedCodecs(Context context) {
        String filename = getFilename(context);
        SharedPreferences sp = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        Map<String, ?> all = sp.getAll();
        // If the file is missing or empty, the constants keep their current values, which start as
        // declaration order with every codec enabled.
        if (all != null && !all.isEmpty()) {
            for (Codec codec : Codec.values()) {
                // A codec without a stored key keeps its current priority and flag.
                if (sp.contains(codec.name())) {
                    int codecPriority = sp.getInt(codec.name(), 0);
                    //a negative priority marks a disabled codec
                    if (codecPriority >= 0) {
                        codec.setPriority(codecPriority);
                        codec.setEnable(true);
                        continue;
                    }
                    // For example, a stored -2 gives priority 2 with the codec disabled.
                    codec.setPriority(Math.abs(codecPriority));
                    codec.setEnable(false);
                }
            }
        }
        sSortedCodec = Arrays.asList(Codec.values());
        Collections.sort(sSortedCodec, new CodecsComparator());
        return sSortedCodec;
    }

    public List<Codec> getCodecOrderedList(Context context) {
        // Reuses the list from this instance's last store or load. It is null until one of them
        // has run.
        if (sSortedCodec == null) {
            return loadSortedCodecs(context);
        }
        return sSortedCodec;
    }
}
