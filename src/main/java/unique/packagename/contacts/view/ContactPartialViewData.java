package unique.packagename.contacts.view;

/**
 * What the contact lists know about a buddy contact before its full data is read: the photo the
 * app stored for it, or null when the app has none.
 */
public class ContactPartialViewData {

    public String tumbPhotoUri;
}
