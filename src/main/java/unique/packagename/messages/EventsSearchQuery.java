/*
 * Holds an optional text style resource id and an optional background colour resource id, both
 * fixed at construction and either of which may be null. It also holds a search text that stays
 * null until setTextSearchQuery is called and can be replaced at any time.
 */
package unique.packagename.messages;

import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;

public class EventsSearchQuery {
    private Integer styleTextId;
    private Integer colorBackgroundId;
    private String textSearchQuery;

    public EventsSearchQuery(@Nullable @StyleRes Integer styleTextId, @ColorRes @Nullable Integer colorBackgroundId) {
        this.styleTextId = styleTextId;
        this.colorBackgroundId = colorBackgroundId;
    }

    public String getTextSearchQuery() {
        return textSearchQuery;
    }

    public void setTextSearchQuery(String textSearchQuery) {
        this.textSearchQuery = textSearchQuery;
    }

    public Integer getStyleId() {
        return styleTextId;
    }

    public Integer getColorBackgroundId() {
        return colorBackgroundId;
    }
}
