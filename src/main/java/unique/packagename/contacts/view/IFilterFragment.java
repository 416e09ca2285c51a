package unique.packagename.contacts.view;

/**
 * A list that narrows its rows to a typed search text; null or empty text shows every row.
 */
public interface IFilterFragment {

    void filter(String text);
}
