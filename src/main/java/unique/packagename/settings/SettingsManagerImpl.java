/*
 * Holds the app settings as a lazily built singleton: a SettingsStorage for the current profile's
 * file plus one SettingsEditor that lives as long as the instance. Every getter reads through the
 * storage on each call, with no caching here. Every setter goes through SettingsEditor.store,
 * which validates, writes and commits at once. Switching profiles replaces the storage in
 * changeFilename, which SettingsEditor.changeFilenameTo calls after dropping its pending values.
 * release() drops the singleton so the next getInstance() builds a new one.
 */
package unique.packagename.settings;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import java.io.File;

import unique.packagename.VippieApplication;
import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.settings.profile.SettingsProfileStorage;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The app settings, kept in the preferences file of the current settings profile (see
 * SettingsProfileStorage). Getters read the file; changes go through getEditor() and commit().
 */
public class SettingsManagerImpl implements AndroidSettings {

    /**
     * Lives in the app's files directory, outside the settings file, so it is the same for every
     * settings profile.
     */
    private static final String ZRTP_FILE = "zrtp.zid";
    /**
     * The modulus in useOtherTunnelNextTime, so tunnel numbers alternate between 0 and 1.
     */
    private static final int TUNNEL_COUNT = 2;

    /**
     * Written only under the class lock in getInstance and release.
     */
    private static SettingsManagerImpl sInstance;

    private final Context mContext;
    /**
     * Not final because changeFilename swaps it; reads go through the synchronized getStorage so
     * other threads see the new file.
     */
    private SettingsStorage mStorage;
    /**
     * Final: the same editor serves every profile file.
     */
    private final SettingsEditor mEditor;

    private SettingsManagerImpl(Context context) {
        mContext = context;
        // The profile filename is read once here; afterwards only changeFilename moves the
        // instance to another file.
        mStorage = new SettingsStorage(context,
                new SettingsProfileStorage().getCurrentProfileFilename(context), SettingsEntry.values());
        mEditor = new SettingsEditor(this);
    }

    /**
     * Builds the instance on first use with the application context, not an activity context, so
     * the singleton keeps no activity alive.
     */
    public static synchronized SettingsManagerImpl getInstance() {
        if (sInstance == null) {
            sInstance = new SettingsManagerImpl(VippieApplication.getContext());
        }
        return sInstance;
    }

    /**
     * Forgets the instance, so the next getInstance() reads the settings file again.
     */
    public static synchronized void release() {
        // Code that still holds the old instance keeps using it, together with its own editor and
        // any pending values in that editor; the next instance starts with an empty editor.
        sInstance = null;
    }

    /**
     * Locking pairs with changeFilename. A caller that keeps the returned storage across a profile
     * switch keeps writing to the old file.
     */
    synchronized SettingsStorage getStorage() {
        return mStorage;
    }

    /**
     * Called from SettingsEditor.changeFilenameTo while the editor's lock is held. Locks are taken
     * editor first, then manager (store does the same through getStorage), so code holding this
     * instance's lock must not call into the editor.
     */
    synchronized void changeFilename(String filename) {
        mStorage = new SettingsStorage(mContext, filename, SettingsEntry.values());
    }

    /**
     * Puts every setting of the current file back to its default.
     */
    public void clearToDefaultValues() {
        // Goes straight to storage and bypasses the editor, so values still pending there survive
        // and a later commit() writes them over the defaults.
        getStorage().clearToDefaultValues(SettingsEntry.values());
    }

    /**
     * The read helpers call getStorage() on each call, so they follow a profile switch.
     */
    private String string(SettingsEntry entry) {
        return getStorage().getString(entry);
    }

    private int integer(SettingsEntry entry) {
        return getStorage().getInt(entry);
    }

    private boolean bool(SettingsEntry entry) {
        return getStorage().getBoolean(entry);
    }

    /**
     * SettingsEditor.store parses INT text first and throws NumberFormatException on bad input. It
     * then writes and commits synchronously and clears any pending editor value for the same
     * setting, so a value set through the editor but not yet committed is lost.
     */
    private void set(SettingsEntry entry, String value) {
        mEditor.store(entry, value);
    }

    private void set(SettingsEntry entry, int value) {
        set(entry, String.valueOf(value));
    }

    private void set(SettingsEntry entry, boolean value) {
        set(entry, String.valueOf(value));
    }

    /**
     * Set while the user has the app running (from its start until exit); kept across reboots.
     */
    public boolean isApplicationRunning() {
        // Written with an immediate commit, so a process that ends without
        // setApplicationRunning(false) leaves it true for the next start.
        return bool(SettingsEntry.APPLICATION_RUNNING);
    }

    public void setApplicationRunning(boolean running) {
        set(SettingsEntry.APPLICATION_RUNNING, running);
    }

    // ---- AndroidSettings ----

    @Override
    public SettingsEditor getEditor() {
        // Always returns the same editor, so pending values survive between calls to getEditor.
        return mEditor;
    }

    @Override
    public String getSipInstance() {
        return string(SettingsEntry.SIP_INSTANCE);
    }

    @Override
    public void setSipInstance(String sipInstance) {
        set(SettingsEntry.SIP_INSTANCE, sipInstance);
    }

    @Override
    public String getMSISDN() {
        // Returns the same stored value as getRegistrationNumber; the prefix below is the country
        // code setting.
        return getRegistrationNumber();
    }

    @Override
    public String getMSISDNPrefix() {
        return getCoutryCode();
    }

    @Override
    public boolean isBluetoothEnable() {
        return bool(SettingsEntry.BLUETOOTH);
    }

    @Override
    public int getRegId() {
        return integer(SettingsEntry.REG_ID);
    }

    @Override
    public void setRegId(int id) {
        set(SettingsEntry.REG_ID, id);
    }

    @Override
    public File getZrtpConfigFile(Context context) {
        return new File(context.getFilesDir(), ZRTP_FILE);
    }

    @Override
    public Uri getRingtoneUri() {
        String uri = string(SettingsEntry.RINGTONE);
        // Empty text means the system default ringtone; any other text is passed to Uri.parse
        // without checks.
        return TextUtils.isEmpty(uri) ? android.provider.Settings.System.DEFAULT_RINGTONE_URI : Uri.parse(uri);
    }

    @Override
    public Uri getSmsRingtoneUri() {
        String uri = string(SettingsEntry.SMS_RINGTONE);
        return TextUtils.isEmpty(uri) ? android.provider.Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(uri);
    }

    @Override
    public void useOtherTunnelNextTime() {
        set(SettingsEntry.TUNNEL_NR, (getCurrentTunnelNr() + 1) % TUNNEL_COUNT);
    }

    @Override
    public int getCurrentTunnelNr() {
        return integer(SettingsEntry.TUNNEL_NR);
    }

    @Override
    public String getTunnelID() {
        // The current tunnel number as decimal text, e.g. "1".
        return String.valueOf(getCurrentTunnelNr());
    }

    @Override
    public boolean isActivated() {
        return bool(SettingsEntry.ACTIVATED);
    }

    @Override
    public boolean isTurnFromApiDisabled() {
        return bool(SettingsEntry.TURN_FROM_API_DISABLED);
    }

    @Override
    public boolean getWasRegistered() {
        return bool(SettingsEntry.WAS_REGISTERED);
    }

    @Override
    public void setWasRegistered(boolean state) {
        set(SettingsEntry.WAS_REGISTERED, state);
    }

    // ---- Settings ----

    @Override
    public boolean autoStartSipManager() {
        return bool(SettingsEntry.AUTO_START_SIP_MANAGER);
    }

    @Override
    public String getUserDid() {
        return string(SettingsEntry.USER_DID);
    }

    @Override
    public String getUserName() {
        return string(SettingsEntry.USER_NAME);
    }

    @Override
    public String getSipServer() {
        return string(SettingsEntry.SIP_SERVER);
    }

    @Override
    public String getProvisioningUrl() {
        return string(SettingsEntry.PROVISIONING_URL);
    }

    @Override
    public String getDisplayName() {
        return string(SettingsEntry.DISPLAY_NAME);
    }

    @Override
    public String getAuthUserName() {
        return string(SettingsEntry.AUTH_USER_NAME);
    }

    @Override
    public String getOutboundProxy() {
        return string(SettingsEntry.OUTBOUND_PROXY);
    }

    @Override
    public int getSipPort() {
        return integer(SettingsEntry.SIP_PORT);
    }

    @Override
    public int getVideoCamera() {
        return integer(SettingsEntry.VIDEO_CAMERA);
    }

    /**
     * 0 when the bitrate limit is off.
     */
    @Override
    public int getVideoBPS() {
        // With the defaults (VIDEO_BITRATE_ENABLED false) this returns 0 even though VIDEO_BITRATE
        // is 512.
        return bool(SettingsEntry.VIDEO_BITRATE_ENABLED) ? integer(SettingsEntry.VIDEO_BITRATE) : 0;
    }

    @Override
    public String getPassword() {
        return string(SettingsEntry.PASSWORD);
    }

    @Override
    public boolean isIceEnabled() {
        return bool(SettingsEntry.ICE_ENABLED);
    }

    @Override
    public int getVideoFPS() {
        return integer(SettingsEntry.VIDEO_FRAME_RATE);
    }

    /**
     * Parsed from "WIDTHxHEIGHT"; text in another form gives the default size.
     */
    @Override
    public VideoSize getVideoSize() {
        VideoSize size = parseVideoSize(string(SettingsEntry.VIDEO_RESOLUTION));
        // If the stored text does not parse, the default "640x480" is parsed instead and gives 640
        // by 480.
        return size != null ? size : parseVideoSize(SettingsEntry.VIDEO_RESOLUTION.getDefaultValue());
    }

    private static VideoSize parseVideoSize(String text) {
        // Lower-casing lets "1280X720" parse. split drops trailing empty parts, so "640x" yields
        // one part and returns null. Spaces around the numbers are trimmed, so " 640 x 480 " still
        // parses. null text gives an empty array, so it also returns null.
        String[] parts = text == null ? new String[0] : text.toLowerCase().split("x");
        if (parts.length == 2) {
            try {
                return new VideoSize(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String getStunServer() {
        return string(SettingsEntry.STUN_SERVER);
    }

    @Override
    public String getTurnServer() {
        return string(SettingsEntry.TURN_SERVER);
    }

    @Override
    public String getTurnUsername() {
        return string(SettingsEntry.TURN_USERNAME);
    }

    @Override
    public String getTurnPassword() {
        return string(SettingsEntry.TURN_PASSWORD);
    }

    @Override
    public String getTurnRealm() {
        return string(SettingsEntry.TURN_REALM);
    }

    @Override
    public boolean isTurnEnabled() {
        return bool(SettingsEntry.TURN_ENABLED);
    }

    /**
     * The boolean is autoboxed, so the result is never null.
     */
    @Override
    public Boolean isPushNotificationEnabled() {
        return bool(SettingsEntry.PUSH_NOTIFICATION);
    }

    @Override
    public void setRegistrationNumber(String number) {
        set(SettingsEntry.REGISTRATION_NUMBER, number);
    }

    @Override
    public void setRegisterIconShow(boolean ifRegisterIconShow) {
        set(SettingsEntry.REGISTER_ICON_SHOW, ifRegisterIconShow);
    }

    @Override
    public String getRegistrationNumber() {
        return string(SettingsEntry.REGISTRATION_NUMBER);
    }

    @Override
    public boolean getRegisterIconShow() {
        return bool(SettingsEntry.REGISTER_ICON_SHOW);
    }

    @Override
    public int getSecurityTransport() {
        return integer(SettingsEntry.SECURITY_TRANSPORT);
    }

    @Override
    public int getMessageType() {
        return integer(SettingsEntry.MESSAGE_TYPE);
    }

    /**
     * The stored int is taken as an ordinal of AutoDownloadPreference.Type. Values such as -1, or
     * any index past the last constant, fall back to AUTODOWNLOAD_WIFI, and reordering that enum
     * changes what stored values mean.
     */
    private AutoDownloadPreference.Type downloadType(SettingsEntry entry) {
        int index = integer(entry);
        AutoDownloadPreference.Type[] types = AutoDownloadPreference.Type.values();
        return (index >= 0 && index < types.length) ? types[index] : AutoDownloadPreference.Type.AUTODOWNLOAD_WIFI;
    }

    @Override
    public AutoDownloadPreference.Type hasDownloadImageAutomatically() {
        return downloadType(SettingsEntry.DOWNLOAD_IMAGE);
    }

    @Override
    public AutoDownloadPreference.Type hasDownloadVideoAutomatically() {
        return downloadType(SettingsEntry.DOWNLOAD_VIDEO);
    }

    @Override
    public AutoDownloadPreference.Type hasDownloadAudioAutomatically() {
        return downloadType(SettingsEntry.DOWNLOAD_AUDIO);
    }

    @Override
    public AutoDownloadPreference.Type hasDownloadFileAutomatically() {
        return downloadType(SettingsEntry.DOWNLOAD_FILE);
    }

    @Override
    public boolean enableConversationTones() {
        return bool(SettingsEntry.CONVERSATION_TONES);
    }

    @Override
    public int getTransport() {
        return integer(SettingsEntry.TRANSPORT);
    }

    @Override
    public Boolean isPopUpNotificationEnabled() {
        return bool(SettingsEntry.POPUP_NOTIFICATION);
    }

    /**
     * Stores the ordinal, so a null type throws NullPointerException before anything is written,
     * and reordering TypePhoto changes the meaning of saved values.
     */
    @Override
    public void setTypePhoto(AppImageLoader.TypePhoto type) {
        set(SettingsEntry.TYPE_PHOTO, type.ordinal());
    }

    @Override
    public AppImageLoader.TypePhoto getTypePhoto() {
        int index = integer(SettingsEntry.TYPE_PHOTO);
        AppImageLoader.TypePhoto[] types = AppImageLoader.TypePhoto.values();
        // Reverses setTypePhoto's ordinal. An index outside the constants, e.g. -1, gives
        // INITIALS_CIRCLE.
        return (index >= 0 && index < types.length) ? types[index] : AppImageLoader.TypePhoto.INITIALS_CIRCLE;
    }

    @Override
    public int getStunMode() {
        return integer(SettingsEntry.STUN_MODE);
    }

    @Override
    public String getCoutryCode() {
        return string(SettingsEntry.COUNTRY_CODE);
    }

    @Override
    public String getCoutryIso() {
        return string(SettingsEntry.COUNTRY_ISO);
    }

    @Override
    public void setSipServer(String sipServer) {
        set(SettingsEntry.SIP_SERVER, sipServer);
    }

    @Override
    public boolean isTurnForced() {
        return bool(SettingsEntry.TURN_FORCED);
    }

    @Override
    public String getWebApiUrl() {
        return string(SettingsEntry.WEB_API_URL);
    }

    @Override
    public String getLogSenderEmail() {
        return string(SettingsEntry.LOG_SENDER_EMAIL);
    }

    @Override
    public String getVoiceMailNumber() {
        return string(SettingsEntry.VOICEMAIL_NUMBER);
    }

    @Override
    public void saveLogSenderEmail(String text) {
        set(SettingsEntry.LOG_SENDER_EMAIL, text);
    }

    @Override
    public String getTunnelLocalIp() {
        return string(SettingsEntry.TUNNEL_LOCAL_IP);
    }

    @Override
    public String getTunnelRemoteIp() {
        return string(SettingsEntry.TUNNEL_REMOTE_IP);
    }

    @Override
    public boolean isForceCallServerEnabled() {
        return bool(SettingsEntry.FORCE_CALL_SERVER);
    }

    @Override
    public boolean isForcingRegServerEnabled() {
        return bool(SettingsEntry.FORCE_REG_SERVER);
    }

    @Override
    public int getTunnelRemotePort() {
        return integer(SettingsEntry.TUNNEL_REMOTE_PORT);
    }

    @Override
    public int getTunnelLocalPort() {
        return integer(SettingsEntry.TUNNEL_LOCAL_PORT);
    }

    @Override
    public boolean getAllowContactRewrite() {
        return bool(SettingsEntry.ALLOW_CONTACT_REWRITE);
    }

    @Override
    public boolean isLowDataUsageEnabled() {
        return bool(SettingsEntry.LOW_DATA_USAGE);
    }

    @Override
    public boolean useNativeCallLog() {
        return bool(SettingsEntry.NATIVE_CALL_LOG);
    }

    @Override
    public int getNativeCallMode() {
        return integer(SettingsEntry.NATIVE_CALL_MODE);
    }

    @Override
    public String getRegionIso() {
        return string(SettingsEntry.REGION_ISO);
    }

    @Override
    public boolean isSaveIncomingMediaEnabled() {
        return bool(SettingsEntry.SAVE_INCOMING_MEDIA);
    }

    @Override
    public boolean wasVoceimilMailChecked() {
        return bool(SettingsEntry.VOICEMAIL_CHECKED);
    }

    @Override
    public int getDtmfMode() {
        return integer(SettingsEntry.DTMF_MODE);
    }

    /**
     * Autoboxed from the stored boolean, so never null.
     */
    @Override
    public Boolean getWasSmsSent() {
        return bool(SettingsEntry.WAS_SMS_SENT);
    }

    @Override
    public boolean isDialpadButtonsToneEnabled() {
        return bool(SettingsEntry.DIALPAD_TONES);
    }

    @Override
    public boolean isButtonsVibrationEnabled() {
        return bool(SettingsEntry.BUTTONS_VIBRATION);
    }

    @Override
    public int getAudioBPS() {
        return integer(SettingsEntry.AUDIO_BITRATE);
    }

    /**
     * null is saved as false.
     */
    @Override
    public void setWasSmsSent(Boolean wasSent) {
        set(SettingsEntry.WAS_SMS_SENT, wasSent != null && wasSent);
    }

    @Override
    public boolean isSipPresencePublishEnabled() {
        return bool(SettingsEntry.SIP_PRESENCE_PUBLISH);
    }

    @Override
    public boolean isCallThruEnabled() {
        return bool(SettingsEntry.CALL_THRU);
    }

    @Override
    public void setCallThruEnabled(boolean isCallthruEnabled) {
        set(SettingsEntry.CALL_THRU, isCallthruEnabled);
    }

    @Override
    public void setVoceimilmailChecked(boolean wasChecked) {
        set(SettingsEntry.VOICEMAIL_CHECKED, wasChecked);
    }

    @Override
    public int getEchoCancellationTail() {
        return integer(SettingsEntry.ECHO_CANCELLATION_TAIL);
    }

    @Override
    public int getCallMode() {
        return integer(SettingsEntry.CALL_MODE);
    }

    @Override
    public boolean isPreviewHorizontalFixEnabled() {
        return bool(SettingsEntry.PREVIEW_HORIZONTAL_FIX);
    }

    @Override
    public boolean isVideoTabletFixEnabled() {
        return bool(SettingsEntry.VIDEO_TABLET_FIX);
    }

    @Override
    public void setVoicemailEnabled(boolean isVoiceMailEnabled) {
        set(SettingsEntry.VOICEMAIL_ENABLED, isVoiceMailEnabled);
    }

    @Override
    public boolean getVoicemailEnabled() {
        return bool(SettingsEntry.VOICEMAIL_ENABLED);
    }

    @Override
    public void setVoicemailSendEmail(String voicemailSendEmail) {
        set(SettingsEntry.VOICEMAIL_EMAIL, voicemailSendEmail);
    }

    @Override
    public String getVoicemailSendEmail() {
        return string(SettingsEntry.VOICEMAIL_EMAIL);
    }

    @Override
    public boolean isVippieRingtoneOn() {
        return bool(SettingsEntry.APP_RINGTONE_ON);
    }

    @Override
    public boolean isVippieSmsRingtoneOn() {
        return bool(SettingsEntry.APP_SMS_RINGTONE_ON);
    }

    @Override
    public boolean isFirstAvatarCheck() {
        return bool(SettingsEntry.FIRST_AVATAR_CHECK);
    }

    @Override
    public boolean isReadReceiptsEnabled() {
        return bool(SettingsEntry.READ_RECEIPTS);
    }

    @Override
    public boolean wasIntroShowed() {
        return bool(SettingsEntry.INTRO_SHOWED);
    }

    @Override
    public boolean isVideoEnabled() {
        return bool(SettingsEntry.VIDEO_ENABLED);
    }

    /**
     * Only ever sets true; apart from clearToDefaultValues, nothing here puts it back to false.
     */
    @Override
    public void setReferred() {
        set(SettingsEntry.REFERRED, true);
    }

    @Override
    public boolean hasReferred() {
        return bool(SettingsEntry.REFERRED);
    }

    @Override
    public int getSettingsVersion() {
        return integer(SettingsEntry.SETTINGS_VERSION);
    }

    /**
     * Each part is read from storage by a separate call, and the display name goes in as the
     * fourth argument with empty text as the last.
     */
    @Override
    public SipUri getRegisterUri() {
        return new SipUri(getUserName(), getSipServer(), getSipPort(), getDisplayName(), "");
    }
}
