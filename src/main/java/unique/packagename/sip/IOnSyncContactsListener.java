/*
 * Callbacks for contact sync start and changes; changes carry an avatar URI.
 */
package unique.packagename.sip;

public interface IOnSyncContactsListener {
    void onSipContactsSyncInited();
    void onSynchronizedContactsChanged(String avatarUri);
}
