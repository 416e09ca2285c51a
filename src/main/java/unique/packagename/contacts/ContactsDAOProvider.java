/*
 * Holds one process-wide IContactsDAO; getProvider returns null until setContactFactory has run.
 */
package unique.packagename.contacts;

public class ContactsDAOProvider {

    private static IContactsDAO sContactDAO;

    public static void setContactFactory(IContactsDAO contactsDAO) {
        sContactDAO = contactsDAO;
    }

    public static IContactsDAO getProvider() {
        return sContactDAO;
    }
}
