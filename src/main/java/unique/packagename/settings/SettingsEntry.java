/*
 * Lists every app setting as an enum constant carrying the preference key it is stored under, its
 * EntryType and its default as text. The key ties a constant to its stored value, so renaming a
 * key leaves values saved under the old key unread. forKey maps a key back to its constant.
 * SettingsEditor and SettingsManagerImpl pick the typed read or write for each setting from the
 * type given here.
 */
package unique.packagename.settings;

/**
 * Every app setting with its preference key, type and default. SettingsStorage writes the defaults
 * into a new settings file, and SettingsEditor accepts only these keys.
 */
public enum SettingsEntry implements ISettingDefault {

    // account and SIP
    USER_NAME("settings_key_user_name", EntryType.STRING, ""),
    PASSWORD("settings_key_password", EntryType.STRING, ""),
    DISPLAY_NAME("settings_key_display_name", EntryType.STRING, ""),
    AUTH_USER_NAME("settings_key_auth_user_name", EntryType.STRING, ""),
    USER_DID("settings_key_user_did", EntryType.STRING, ""),
    REGISTRATION_NUMBER("settings_key_registration_username", EntryType.STRING, ""),
    COUNTRY_CODE("settings_key_country_code", EntryType.STRING, ""),
    COUNTRY_ISO("settings_key_country_iso", EntryType.STRING, ""),
    /**
     * Most keys share the "settings_key_" prefix, but this one and several others
     * (PROVISIONING_URL, WEB_API_URL, FIRST_AVATAR_CHECK, the currency and launch entries) do not;
     * forKey compares the whole key text exactly, so each key must stay as written.
     */
    REGION_ISO("region_iso", EntryType.STRING, ""),
    SIP_SERVER("settings_key_sip_server", EntryType.STRING, ""),
    /**
     * An INT default must be integer text: SettingsEditor.setValue and put run Integer.parseInt on
     * trimmed INT values, so "5060" passes but "" would throw NumberFormatException.
     */
    SIP_PORT("settings_key_sip_port", EntryType.INT, "5060"),
    OUTBOUND_PROXY("settings_key_outbound_proxy", EntryType.STRING, ""),
    TRANSPORT("settings_key_transport", EntryType.INT, "0"),
    SECURITY_TRANSPORT("settings_key_call_security_mode", EntryType.INT, "0"),
    DTMF_MODE("settings_key_dtmf_mode", EntryType.INT, "0"),
    MESSAGE_TYPE("settings_key_message_type", EntryType.INT, "0"),
    ALLOW_CONTACT_REWRITE("settings_key_allow_contact_rewrite", EntryType.BOOLEAN, "true"),
    SIP_INSTANCE("settings_key_sip_instance", EntryType.STRING, ""),
    REG_ID("settings_key_reg_id", EntryType.INT, "-1"),
    AUTO_START_SIP_MANAGER("settings_key_auto_start", EntryType.BOOLEAN, "true"),
    REGISTER_ICON_SHOW("settings_key_register_icon_show", EntryType.BOOLEAN, "true"),
    WAS_REGISTERED("settings_key_was_registered", EntryType.BOOLEAN, "false"),
    ACTIVATED("settings_key_activated", EntryType.BOOLEAN, "false"),
    SIP_PRESENCE_PUBLISH("settings_key_sip_presence_publish", EntryType.BOOLEAN, "false"),
    FORCE_CALL_SERVER("settings_key_force_call_server", EntryType.BOOLEAN, "false"),
    FORCE_REG_SERVER("settings_key_force_reg_server", EntryType.BOOLEAN, "false"),
    PROVISIONING_URL("provisioning_server_url", EntryType.STRING, ""),
    WEB_API_URL("web_server_url", EntryType.STRING, ""),
    BALANCE_URL("settings_key_balance_url", EntryType.STRING, ""),

    // NAT traversal
    STUN_MODE("settings_key_stun_mode", EntryType.INT, "1"),
    STUN_SERVER("settings_key_stun_server", EntryType.STRING, ""),
    ICE_ENABLED("settings_key_ice_enabled", EntryType.BOOLEAN, "true"),
    TURN_ENABLED("settings_key_enabled_turn", EntryType.BOOLEAN, "false"),
    TURN_FORCED("settings_key_forced_turn", EntryType.BOOLEAN, "false"),
    TURN_SERVER("settings_key_turn_server", EntryType.STRING, ""),
    TURN_USERNAME("settings_key_turn_username", EntryType.STRING, ""),
    TURN_PASSWORD("settings_key_turn_password", EntryType.STRING, ""),
    TURN_REALM("settings_key_turn_realm", EntryType.STRING, ""),
    TURN_FROM_API_DISABLED("settings_key_turn_from_api_disabled", EntryType.BOOLEAN, "false"),
    /**
     * useOtherTunnelNextTime steps this with (n + 1) % 2, so from the default 0 it alternates 0,
     * 1, 0.
     */
    TUNNEL_NR("settings_key_tunnel_nr", EntryType.INT, "0"),
    TUNNEL_LOCAL_IP("settings_key_tunnel_local_ip", EntryType.STRING, ""),
    TUNNEL_LOCAL_PORT("settings_key_tunnel_local_port", EntryType.INT, "0"),
    TUNNEL_REMOTE_IP("settings_key_tunnel_remote_ip", EntryType.STRING, ""),
    TUNNEL_REMOTE_PORT("settings_key_tunnel_remote_port", EntryType.INT, "0"),

    // media
    AUDIO_BITRATE("settings_key_audio_bitrate", EntryType.INT, "0"),
    ECHO_CANCELLATION_TAIL("settings_key_echo_cancellation_tail", EntryType.INT, "200"),
    BLUETOOTH("settings_key_bluetooth", EntryType.BOOLEAN, "true"),
    VIDEO_ENABLED("settings_key_video_enabled", EntryType.BOOLEAN, "true"),
    VIDEO_CAMERA("settings_key_video_camera", EntryType.INT, "2"),
    /**
     * Must keep the "WIDTHxHEIGHT" form: getVideoSize falls back to parsing this default when the
     * stored text does not parse, giving 640 by 480; a default in another form would make that
     * fallback null too.
     */
    VIDEO_RESOLUTION("settings_key_video_resolution", EntryType.STRING, "640x480"),
    VIDEO_FRAME_RATE("settings_key_video_frame_rate", EntryType.INT, "15"),
    VIDEO_BITRATE_ENABLED("settings_key_video_bitrate_enabled", EntryType.BOOLEAN, "false"),
    /**
     * Read only while VIDEO_BITRATE_ENABLED is true; otherwise getVideoBPS returns 0 and this
     * value is ignored.
     */
    VIDEO_BITRATE("settings_key_video_bitrate", EntryType.INT, "512"),
    CALL_MODE("settings_key_call_mode", EntryType.INT, "0"),
    PREVIEW_HORIZONTAL_FIX("settings_key_preview_horizontal_fix", EntryType.BOOLEAN, "false"),
    VIDEO_TABLET_FIX("settings_key_video_tablet_fix", EntryType.BOOLEAN, "false"),

    // calls and messages
    CALL_THRU("settings_key_call_thru", EntryType.BOOLEAN, "false"),
    NATIVE_CALL_LOG("settings_key_native_call_log", EntryType.BOOLEAN, "false"),
    NATIVE_CALL_MODE("settings_key_native_call_mode", EntryType.INT, "0"),
    LOW_DATA_USAGE("settings_key_low_data_usage", EntryType.BOOLEAN, "false"),
    PUSH_NOTIFICATION("settings_key_push_notification", EntryType.BOOLEAN, "true"),
    PUSH_REG_ID("settings_key_push_reg_id", EntryType.STRING, ""),
    POPUP_NOTIFICATION("settings_key_popup_notification", EntryType.BOOLEAN, "true"),
    CONVERSATION_TONES("settings_key_conversation_tones", EntryType.BOOLEAN, "true"),
    DIALPAD_TONES("settings_key_dialpad_tones", EntryType.BOOLEAN, "true"),
    BUTTONS_VIBRATION("settings_key_buttons_vibration", EntryType.BOOLEAN, "false"),
    APP_RINGTONE_ON("settings_key_app_ringtone_on", EntryType.BOOLEAN, "true"),
    APP_SMS_RINGTONE_ON("settings_key_app_sms_ringtone_on", EntryType.BOOLEAN, "true"),
    /**
     * Empty text makes getRingtoneUri return the system default ringtone; the SMS entry below
     * falls back to the default notification sound the same way.
     */
    RINGTONE("settings_key_ringtone", EntryType.STRING, ""),
    SMS_RINGTONE("settings_key_sms_ringtone", EntryType.STRING, ""),
    READ_RECEIPTS("settings_key_read_receipts", EntryType.BOOLEAN, "true"),
    SAVE_INCOMING_MEDIA("settings_key_save_incoming_media", EntryType.BOOLEAN, "false"),
    /**
     * The four DOWNLOAD_* values are indexes into the AutoDownloadPreference.Type constants; an
     * index outside that range reads back as AUTODOWNLOAD_WIFI.
     */
    DOWNLOAD_IMAGE("settings_key_autodownload_image", EntryType.INT, "0"),
    DOWNLOAD_VIDEO("settings_key_autodownload_video", EntryType.INT, "0"),
    DOWNLOAD_AUDIO("settings_key_autodownload_audio", EntryType.INT, "0"),
    DOWNLOAD_FILE("settings_key_autodownload_file", EntryType.INT, "0"),
    /**
     * Holds an ordinal of AppImageLoader.TypePhoto, written by setTypePhoto; "2" selects the third
     * constant, and an out-of-range index reads as INITIALS_CIRCLE.
     */
    TYPE_PHOTO("settings_key_type_photo", EntryType.INT, "2"),
    FIRST_AVATAR_CHECK("first_avatar_check", EntryType.BOOLEAN, "true"),
    CONTACT_SYNC_UPLOAD("settings_key_contact_sync_upload_enable", EntryType.BOOLEAN, "true"),

    // voicemail
    VOICEMAIL_NUMBER("settings_key_voicemail_number", EntryType.STRING, ""),
    VOICEMAIL_ENABLED("settings_key_voicemail_enable", EntryType.BOOLEAN, "false"),
    VOICEMAIL_EMAIL("settings_key_voicemail_email", EntryType.STRING, ""),
    VOICEMAIL_CHECKED("settings_key_voicemail_checked", EntryType.BOOLEAN, "false"),

    // activation
    ACTIVATION_CODE("settings_key_activation_code", EntryType.STRING, ""),
    ACTIVATION_CODE_MD5("settings_key_activation_code_md5", EntryType.STRING, ""),
    ACTIVATION_CODE_MODE("settings_key_activation_code_mode", EntryType.INT, "0"),
    WAS_SMS_SENT("settings_key_was_sms_sent", EntryType.BOOLEAN, "false"),

    // app state
    SETTINGS_VERSION("settings_key_version", EntryType.INT, "1"),
    LOG_SENDER_EMAIL("settings_key_log_sender_email", EntryType.STRING, ""),
    INTRO_SHOWED("settings_key_intro_showed", EntryType.BOOLEAN, "false"),
    REFERRED("settings_key_referred", EntryType.BOOLEAN, "false"),
    FACEBOOK_TOKEN("settings_key_facebook_token", EntryType.STRING, ""),
    FACEBOOK_EXPIRES("settings_key_facebook_expires", EntryType.INT, "0"),
    CURRENCY_SYMBOL("currency_symbol", EntryType.STRING, ""),
    CURRENCY_ON_LEFT("currency_on_left", EntryType.BOOLEAN, "true"),
    CURRENCY_FRACTION_DIGITS("currency_fraction_digits", EntryType.INT, "2"),
    LAUNCH_COUNTER("launch_counter", EntryType.INT, "0"),
    /**
     * The one LONG entry. SettingsEditor reads and writes LONG like STRING, through getString and
     * putString, and only checks that non-empty text parses as a long; empty text is accepted
     * here, but getValueLong then throws NumberFormatException.
     */
    FIRST_LAUNCH_DATE("key_first_launch_date", EntryType.LONG, "0"),
    FEEDBACK_REQUEST_SHOWN("feedback_request_shown", EntryType.BOOLEAN, "false"),
    /**
     * Ends the constant list with the semicolon; a new constant is added before this line with a
     * comma.
     */
    APPLICATION_RUNNING("settings_key_application_running", EntryType.BOOLEAN, "false");

    private final String mKey;
    private final EntryType mType;
    /**
     * Kept as text for every type. BOOLEAN values go through Boolean.parseBoolean, so any text
     * other than "true" (in any case) reads as false.
     */
    private final String mDefaultValue;

    /**
     * Does not check that the default fits the type; a mismatch shows up only when the editor
     * parses it.
     */
    SettingsEntry(String key, EntryType type, String defaultValue) {
        mKey = key;
        mType = type;
        mDefaultValue = defaultValue;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public String getDefaultValue() {
        return mDefaultValue;
    }

    @Override
    public EntryType getType() {
        return mType;
    }

    /**
     * @return the entry stored under key, or null when no setting has that key
     */
    public static SettingsEntry forKey(String key) {
        // Linear scan over values(), which returns a fresh copy of the constants array on each
        // call. A null key matches nothing, because String.equals(null) is false, so the method
        // returns null. If two constants shared a key, the first declared would win.
        for (SettingsEntry entry : values()) {
            if (entry.mKey.equals(key)) {
                return entry;
            }
        }
        return null;
    }
}
