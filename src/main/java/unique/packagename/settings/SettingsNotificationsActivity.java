/*
 * Notification settings screen built on the custom notifications screen, adding group chat tone,
 * light, vibration and popup entries next to the message and call ones. init looks up the
 * preferences, and setupPolicy loads the global SIP-login and group policies into them. Each later
 * change refreshes the matching summary and copies the value into the group chat policy, which
 * finish saves. mPolicyGroupChat is set only in setupPolicy, so the change handlers and finish
 * depend on it having run first. Keys this class does not handle go to the superclass.
 */
package unique.packagename.settings;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import unique.packagename.R;
import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

public class SettingsNotificationsActivity extends CustomNotificationsActivity {

    @Override
    protected int getXMLResource() {
        return R.xml.settings_notifications;
    }

    /**
     * Holds edits to group chat settings in memory until finish calls save.
     */
    protected Policy mPolicyGroupChat;

    protected RingtonePreference mRingtoneGroupChat;

    protected ListPreference mLightGroupChat;

    protected VibrationPreference mVibrationGroupChat;

    protected PopupNotificationPreference mPopupNotificationGroupChat;

    @Override
    protected void init() {
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        mRingtoneMessages = (RingtonePreference) preferenceScreen.findPreference("custom_notifications_message_tone");
        mRingtoneCall = (RingtonePreference) preferenceScreen.findPreference("custom_notifications_call_tone");
        // No use-custom-notifications preference is looked up on this screen.
        mUseCustomNotifications = null;

        mCallCategory = preferenceScreen.findPreference("custom_notifications_call_category");
        mMessagesCategory = preferenceScreen.findPreference("custom_notifications_message_category");

        mLightMessages = (ListPreference) preferenceScreen.findPreference("custom_notifications_message_light");
        mVibrationMessages = (VibrationPreference) preferenceScreen.findPreference("custom_notifications_message_vibration");
        mPopupNotificationMessages = (PopupNotificationPreference) preferenceScreen.findPreference("custom_notifications_message_popup_notification");
        mVibrationCall = (VibrationPreference) preferenceScreen.findPreference("custom_notifications_call_vibration");


        // Group chat preferences; findPreference returns null for any key missing from the XML.
        mRingtoneGroupChat = (RingtonePreference) preferenceScreen.findPreference("custom_notifications_group_chat_tone");
        mLightGroupChat = (ListPreference) preferenceScreen.findPreference("custom_notifications_group_chat_light");
        mVibrationGroupChat = (VibrationPreference) preferenceScreen.findPreference("custom_notifications_group_chat_vibration");
        mPopupNotificationGroupChat = (PopupNotificationPreference) preferenceScreen.findPreference("custom_notifications_group_chat_popup_notification");
    }

    @Override
    protected void setupListeners() {
        // The group chat ringtone listener is set first, then the superclass wires its own
        // preferences.
        mRingtoneGroupChat.setOnPreferenceChangeListener(getRingtoneGroupChatOnPreferenceChangeListener());

        super.setupListeners();
    }

    @Override
    protected void setupPolicy() {
        PoliciesRepository policiesRepository = new PoliciesRepository();
        mPolicy = policiesRepository.fetch("settings_global", Policy.TYPE_SIP_LOGIN);
        // One editor is shared by the base policy setup and the group chat ringtone, and it is
        // applied once below.
        final SharedPreferences.Editor editor = mSharedPreferences.edit();

        setupParametersFromPolicy(editor);

        mPolicyGroupChat = policiesRepository.fetch("settings_global", Policy.TYPE_GROUP_ID);
        // The ringtone goes through the editor, while light, vibration and popup are set on the
        // preferences directly.
        editor.putString(mRingtoneGroupChat.getKey(), mPolicyGroupChat.getMessageRingtone());
        mLightGroupChat.setValue(mPolicyGroupChat.getMessageLightColorHexString());
        mVibrationGroupChat.setType(mPolicyGroupChat.getMessageVibrateType());
        mPopupNotificationGroupChat.setType(mPolicyGroupChat.getMessagePopupNotificationType());

        editor.apply();
        // Runs after apply, which updates the in-memory preferences at once, so the ringtone
        // summary reads the new value.
        updateSummary();
    }

    @Override
    protected void updateSummary() {
        // Group chat summaries are refreshed first, then the superclass refreshes the rest.
        updateGroupChatRingtoneSummary();
        updateGroupChatLightSummary();
        updateGroupChatVibrationtSummary();
        updatePopupNotificationGroupChatSummary();

        super.updateSummary();
    }

    private void updateGroupChatRingtoneSummary() {
        String ringtoneString = getGroupChatRingtonePath();

        mRingtoneGroupChat.setSummary(getSummaryRingtone(ringtoneString));
    }

    /**
     * With no light chosen, getEntry is empty and the "none" string is shown instead.
     */
    private void updateGroupChatLightSummary() {
        CharSequence summary = mLightGroupChat.getEntry();
        if (TextUtils.isEmpty(summary)) {
            summary = getContext().getString(R.string.messages_light_string_none);
        }
        mLightGroupChat.setSummary(summary);
    }

    private void updateGroupChatVibrationtSummary() {
        mVibrationGroupChat.setSummary(mVibrationGroupChat.getEntry());
    }

    private void updatePopupNotificationGroupChatSummary() {
        mPopupNotificationGroupChat.setSummary(mPopupNotificationGroupChat.getEntry());
    }

    private String getGroupChatRingtonePath() {
        // Without a stored value, the system default notification sound URI is returned.
        String ringtoneString = mSharedPreferences.getString(mRingtoneGroupChat.getKey(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        return ringtoneString;
    }


    /**
     * Each handle method refreshes its summary and copies the new value into mPolicyGroupChat;
     * nothing is saved until finish.
     */
    private void handleLightGroupChat() {
        updateGroupChatLightSummary();
        mPolicyGroupChat.setMessageLightColorHexString(mLightGroupChat.getValue());
    }

    private void handleGroupChatRingtone() {
        updateGroupChatRingtoneSummary();
        mPolicyGroupChat.setMessageRingtone(getGroupChatRingtonePath());
    }

    private void handleGroupChatVibration() {
        updateGroupChatVibrationtSummary();
        mPolicyGroupChat.setMessageVibrateType(mVibrationGroupChat.getType());
    }

    private void handlePopupNotificationGroupChat() {
        updatePopupNotificationGroupChatSummary();
        mPolicyGroupChat.setMessagePopupNotificationType(mPopupNotificationGroupChat.getType());
    }

    /**
     * Writes the new ringtone itself and returns false, so the preference does not store it a
     * second time. The summary and policy are updated right away.
     */
    private Preference.OnPreferenceChangeListener getRingtoneGroupChatOnPreferenceChangeListener() {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setGroupChatRingtonePathToShardePreference(String.valueOf(newValue));
                handleGroupChatRingtone();
                return false; // value is already stored in shared preferences above
            }
        };
    }

    private void setGroupChatRingtonePathToShardePreference(String ringtoneString) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(mRingtoneGroupChat.getKey(), ringtoneString);
        editor.apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Keys are checked against the group chat preferences in turn; any other key is passed to
        // the superclass.
        if (mRingtoneGroupChat.getKey().equals(key)) {
            handleGroupChatRingtone();
        } else if (mLightGroupChat.getKey().equals(key)) {
            handleLightGroupChat();
        } else if (mVibrationGroupChat.getKey().equals(key)) {
            handleGroupChatVibration();
        } else if (mPopupNotificationGroupChat.getKey().equals(key)) {
            handlePopupNotificationGroupChat();
        } else {
            super.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    @Override
    protected void handleExtraPolicyFV() {
        // no extra policies here
    }

    @Override
    public void finish() {
        // Saves group chat changes before the activity closes.
        mPolicyGroupChat.save();

        super.finish();
    }

    @Override
    protected String getStringTitle() {
        return getString(R.string.settings_notifications);
    }
}
