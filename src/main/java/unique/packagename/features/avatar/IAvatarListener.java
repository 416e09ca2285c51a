/*
 * Callbacks telling listeners that a contact's avatar, its thumbnail or the user's own profile
 * avatar has been downloaded.
 */
package unique.packagename.features.avatar;

public interface IAvatarListener
{
	void onNewAvatarDownloaded(String contactId);

	void onNewAvatarThumbnailDownloaded(String contactId);

	void onMyProfileAvatarDownloaded();
}
