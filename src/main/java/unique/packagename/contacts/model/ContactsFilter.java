package unique.packagename.contacts.model;

/**
 * Which contacts a list shows: every phone book contact, the starred ones, or only the contacts
 * that have an account in the app (buddies). Screens pass it between each other as its ordinal.
 */
public enum ContactsFilter {
    ALL, FAVORITE, BUDDY
}
