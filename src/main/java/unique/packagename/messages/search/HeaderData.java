/*
 * Immutable section header: a section type, which SectionMultiAdapter uses as its key, and a title
 * string resource.
 */
package unique.packagename.messages.search;

public class HeaderData {
    private int titleResId;
    private int type;

    public HeaderData(int type, int titleResId) {
        this.titleResId = titleResId;
        this.type = type;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getType() {
        return type;
    }
}
