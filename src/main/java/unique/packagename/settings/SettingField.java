/*
 * Keeps preference keys for settings categories and screens, and an enum of advanced SIP fields.
 * The enum pairs each preference key with its own power-of-two bit, so several fields fit in one
 * int mask. removeField takes a field's preference out of the advanced SIP category.
 */
package unique.packagename.settings;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class SettingField {

    public static final String KEY_CATEGORY_SIP_NAT_TRAVERSAL = "settings_key_category_sip_nat_traversal";

    public static final String KEY_CATEGORY_SIP_ADVANCED = "settings_key_category_sip_advanced";

    public static final String KEY_SCREEN_SIP = "settings_screen_sip";

    public static final String KEY_SCREEN_AUDIO = "settings_screen_audio";

    public static final String KEY_SCREEN_VIDEO = "settings_screen_video";

    public static final String KEY_SCREEN_XMPP = "settings_screen_xmpp";

    public static final String KEY_SCREEN_AUDIO_CODEC = "settings_key_audio_codecs";

    public static final String KEY_SCREEN_VIDEO_CODEC = "settings_key_video_codecs";

    /**
     * Bits run from 1 through 64, one per field; e.g. TRANSPORT|DTMF_MODE is 5, and (mask &
     * getBitMask()) != 0 tests a single field.
     */
    public enum SipAdvancedField {
        TRANSPORT(1, "settings_key_transport"),
        SECURE_TRANSPORT(2, "settings_key_call_security_mode"),
        DTMF_MODE(4, "settings_key_dtmf_mode"),
        MESSAGE_TYPE(8, "settings_key_message_type"),
        AUTH_USER_NAME(16, "settings_key_auth_user_name"),
        OUTBOUND_PROXY(32, "settings_key_outbound_proxy"),
        ALLOW_CONTACT_REWRITE(64, "settings_key_allow_contact_rewrite");

        private String key;

        private int bitMask;

        SipAdvancedField(int bitMask, String key) {
            this.key = key;
            this.bitMask = bitMask;
        }

        public String getKey() {
            return key;
        }

        public int getBitMask() {
            return bitMask;
        }

        /**
         * Removes the SipAdvancedField from preference category
         */
        public void removeField(PreferenceScreen root) {
            // If the advanced category is not on this screen, nothing is removed. The field itself
            // is looked up by its key across the whole screen.
            PreferenceCategory _pc = (PreferenceCategory) root.findPreference(KEY_CATEGORY_SIP_ADVANCED);
            if (_pc != null) {
                Preference p = root.findPreference(getKey());
                _pc.removePreference(p);
            }
        }
    }
}
