/*
 * Maps the subtype part of a document MIME type to a pair of icon and label resources. Input is
 * lowercased before lookup, and unknown types return null.
 */
package unique.packagename.util;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.R;

public class MimeTypeResolver {
    /**
     * Keys are lowercase subtypes without the "application/" prefix, so a full type such as
     * "application/pdf" finds no entry.
     */
    private static final Map<String, Res> mimeTypeMap;

    static {
        mimeTypeMap = new HashMap<String, Res>();

        mimeTypeMap.put("vnd.ms-excel", new Res(R.drawable.ic_excel, R.string.document_type_excel));
        mimeTypeMap.put("vnd.openxmlformats-officedocument.spreadsheetml.sheet", new Res(R.drawable.ic_excel, R.string.document_type_excel));
        mimeTypeMap.put("vnd.ms-powerpoint", new Res(R.drawable.ic_powerpoint, R.string.document_type_ppt));
        mimeTypeMap.put("vnd.openxmlformats-officedocument.presentationml.presentation", new Res(R.drawable.ic_powerpoint, R.string.document_type_ppt));
        mimeTypeMap.put("msword", new Res(R.drawable.ic_word, R.string.document_type_word));
        mimeTypeMap.put("vnd.openxmlformats-officedocument.wordprocessingml.document", new Res(R.drawable.ic_word, R.string.document_type_word));

        mimeTypeMap.put("pdf", new Res(R.drawable.ic_doc, R.string.document_type_pdf));
    }

    public static Res getResourcesByMimetype(String mimetype) {
        // Only the argument is lowercased, so keys must be stored in lowercase; "PDF" finds the
        // pdf entry, and a null argument throws NullPointerException.
        return mimeTypeMap.get(mimetype.toLowerCase());
    }

    public static class Res {
        private final int iconId;
        private final int stringId;

        public Res(int iconId, int stringId) {
            this.iconId = iconId;
            this.stringId = stringId;
        }

        public int getIconId() {
            return iconId;
        }

        public int getStringId() {
            return stringId;
        }
    }
}
