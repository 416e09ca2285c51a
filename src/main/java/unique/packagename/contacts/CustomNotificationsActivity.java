/*
 * A preference screen for editing custom notification settings (call and message ringtones,
 * message light, vibration and popup type) that live in a Policy object. onCreate loads the XML
 * and reads the policy fetch values from the launching intent. It then looks up the preferences,
 * attaches listeners, fetches the Policy and copies its values into shared preferences and
 * widgets. After that, user edits arrive through the ringtone change listeners, the checkbox click
 * listener or onSharedPreferenceChanged, and each one goes to a handle method that refreshes a
 * summary and copies the value into mPolicy. The policy is written back only in finish.
 */
package unique.packagename.contacts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import unique.packagename.R;
import unique.packagename.VippiePreferenceActivity;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

public class CustomNotificationsActivity extends VippiePreferenceActivity implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
 
    protected RingtonePreference mRingtoneCall;
    protected RingtonePreference mRingtoneMessages;
    protected CheckBoxPreference mUseCustomNotifications;

    protected Preference mCallCategory;
    protected Preference mMessagesCategory;
    
    // Messages
    protected ListPreference 				mLightMessages;
    protected VibrationPreference 			mVibrationMessages;
    protected PopupNotificationPreference	mPopupNotificationMessages;
    
    // Call
    protected VibrationPreference 			mVibrationCall;
    
    protected Policy mPolicy;
	protected Policy.FetchValues mPolicyFetchValues;
	
    protected SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getXMLResource());
		// handleExtraPolicyFV must run before setupPolicy because the policy fetch uses
		// mPolicyFetchValues, and mSharedPreferences must be set first because setupPolicy writes
		// to it.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);handleExtraPolicyFV();
		
		// The order matters: setupListeners and setupPolicy dereference the fields that init
		// assigns.
		init();
		setupListeners();
		setupPolicy();
	}
	
	/**
	 * Subclasses can point the screen at another XML resource, but it must still define the keys
	 * looked up in init.
	 */
	protected int getXMLResource() {
		return R.xml.contact_info_custom_notifications;
	}
	
	/**
	 * The change listener is active only between onStart and onStop, so preference writes made
	 * while the screen is stopped do not reach the handlers.
	 */
	@Override
    protected void onStart() {
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }
    
    protected void init() {
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
    	// Only mUseCustomNotifications is null-checked later, so the loaded XML must contain every
    	// other key listed here.
    	mRingtoneMessages = (RingtonePreference) preferenceScreen.findPreference("custom_notifications_message_tone");
    	mRingtoneCall = (RingtonePreference) preferenceScreen.findPreference("custom_notifications_call_tone");
    	mUseCustomNotifications = (CheckBoxPreference) preferenceScreen.findPreference("use_custom_notifications");
    	mCallCategory = preferenceScreen.findPreference("custom_notifications_call_category");
    	mMessagesCategory = preferenceScreen.findPreference("custom_notifications_message_category");
        mLightMessages = (ListPreference) preferenceScreen.findPreference("custom_notifications_message_light");
    	mVibrationMessages = (VibrationPreference) preferenceScreen.findPreference("custom_notifications_message_vibration");
    	mPopupNotificationMessages = (PopupNotificationPreference) preferenceScreen.findPreference("custom_notifications_message_popup_notification");
    	mVibrationCall = (VibrationPreference) preferenceScreen.findPreference("custom_notifications_call_vibration");
	}
    
    /**
     * Returning false stops the RingtonePreference from persisting the value itself. The path is
     * written explicitly instead, and that write can also reach onSharedPreferenceChanged, which
     * runs handleMessagesRingtone a second time.
     */
    private Preference.OnPreferenceChangeListener getRingtoneMessagesOnPreferenceChangeListener() {
    	return new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newVaule) {
				CustomNotificationsActivity.this.setMessagesRingtonePathToShardePreference(String.valueOf(newVaule));
				CustomNotificationsActivity.this.handleMessagesRingtone();
				return false;
			}
		};
    }
    
    /**
     * Same scheme as the message tone: write the path by hand, refresh the summary and policy, and
     * return false so the preference does not store it again.
     */
    private Preference.OnPreferenceChangeListener getRingtoneCallOnPreferenceChangeListener() {
    	return new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newVaule) {
				CustomNotificationsActivity.this.setCallRingtonePathToShardePreference(String.valueOf(newVaule));
				CustomNotificationsActivity.this.handleCallRingtone();
				return false;
			}
		};
    }
    
    protected void setupListeners() {
    	mRingtoneMessages.setOnPreferenceChangeListener(getRingtoneMessagesOnPreferenceChangeListener());
    	mRingtoneCall.setOnPreferenceChangeListener(getRingtoneCallOnPreferenceChangeListener());
    	// The checkbox is the only preference given a click listener; the light, vibration and
    	// popup widgets are tracked through onSharedPreferenceChanged.
    	if (mUseCustomNotifications != null) {
        	mUseCustomNotifications.setOnPreferenceClickListener(this);
    	}
	}

	protected void setupPolicy() {
		// Get policies
		PoliciesRepository policies = new PoliciesRepository();

		// Fetch
		mPolicy = policies.fetch(mPolicyFetchValues);
				
    	// The policy values are batched into one editor and applied together, so updateSummary
    	// below already reads the new ringtone paths from the in-memory preferences.
    	SharedPreferences.Editor speditor = mSharedPreferences.edit();
    	setupParametersFromPolicy(speditor);
    	speditor.apply();
    	setupCallCattegory();
    	updateSummary();
	}
    
    /**
     * Ringtones go into shared preferences because their summaries and getters read them from
     * there. The other values are set directly on their widgets.
     */
    protected void setupParametersFromPolicy(SharedPreferences.Editor speditor) {
    	if (mUseCustomNotifications != null) {
        	speditor.putBoolean(mUseCustomNotifications.getKey(), mPolicy.enableCustomNotification());
        	mUseCustomNotifications.setChecked(mPolicy.enableCustomNotification());
        	setEnableAll(mPolicy.enableCustomNotification());
		}

		speditor.putString(mRingtoneCall.getKey(), mPolicy.getCallRingtone());
		speditor.putString(mRingtoneMessages.getKey(), mPolicy.getMessageRingtone());
		mLightMessages.setValue(mPolicy.getMessageLightColorHexString());
		mVibrationMessages.setType(mPolicy.getMessageVibrateType());
		mPopupNotificationMessages.setType(mPolicy.getMessagePopupNotificationType());
		mVibrationCall.setType(mPolicy.getCallVibrateType());
	}
    
    protected void updateSummary() {
    	updateCallRingtoneSummary();
    	updateMessageRingtoneSummary();
    	updateMessageLightSummary();
    	updateMessageVibrationtSummary();
    	updatePopupNotificationMessagesSummary();
    	updateCallVibrationtSummary();
	}

	/**
	 * For a checkbox the framework toggles the state before calling this, so
	 * handleUseCutomNotification reads the new checked value. Returning false leaves the default
	 * click handling in place.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String preferenceKey = preference.getKey();
		
		if (mRingtoneMessages.getKey().equals(preferenceKey)) {
			handleMessagesRingtone();

		} else if (mRingtoneCall.getKey().equals(preferenceKey)){
			handleCallRingtone();

		} else if (mUseCustomNotifications.getKey().equals(preferenceKey)) {
			handleUseCutomNotification();

		}
		
		return false;
	}

	/**
	 * Each handle method refreshes the visible summary first and then copies the current value
	 * into mPolicy. Nothing is persisted until finish.
	 */
	private void handleCallRingtone() {
		updateCallRingtoneSummary();
		mPolicy.setCallRingtone(getCallRingtonePath());
	}
	
	private void handleLightMessages() {
		updateMessageLightSummary();
		mPolicy.setMessageLightColorHexString(mLightMessages.getValue());
	}
	
	private void handleMessagesRingtone() {
		updateMessageRingtoneSummary();
		mPolicy.setMessageRingtone(getMessageRingtonePath());
	}
	
	private void handleMessagesVibration() {
		updateMessageVibrationtSummary();
		mPolicy.setMessageVibrateType(mVibrationMessages.getType());
	}
	
	private void handlePopupNotificationMessages() {
		updatePopupNotificationMessagesSummary();
		mPolicy.setMessagePopupNotificationType(mPopupNotificationMessages.getType());
	}
	
	private void handleCallVibration() {
		updateCallVibrationtSummary();
		mPolicy.setCallVibrateType(mVibrationCall.getType());
	}

	private void handleUseCutomNotification() {
    	if (mUseCustomNotifications != null) {
        	setEnableAll(mUseCustomNotifications.isChecked());
    		mPolicy.setEnableCustomNotification(mUseCustomNotifications.isChecked());
		}
	}

	/**
	 * Toggles the two category preferences as a whole, which greys out the settings inside them
	 * when custom notifications are off.
	 */
	private void setEnableAll(boolean state) {
		mMessagesCategory.setEnabled(state);
		mCallCategory.setEnabled(state);
	}
	
	private void updateCallRingtoneSummary() {
		String ringtoneString = getCallRingtonePath();
    	mRingtoneCall.setSummary(getSummaryRingtone(ringtoneString));		
	}
	
	/**
	 * When no path is stored, this falls back to the system default ringtone URI; the message
	 * variant below uses the default notification sound instead.
	 */
	private String getCallRingtonePath() {
    	return mSharedPreferences.getString(mRingtoneCall.getKey(),
    										RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
	}
	
	private void setCallRingtonePathToShardePreference(String path) {
    	SharedPreferences.Editor speditor = mSharedPreferences.edit();
    	speditor.putString(mRingtoneCall.getKey(), path);
    	speditor.apply();
	}
	
	private void setMessagesRingtonePathToShardePreference(String path) {
    	SharedPreferences.Editor speditor = mSharedPreferences.edit();
    	speditor.putString(mRingtoneMessages.getKey(), path);
    	speditor.apply();
	}
	
	private void updateMessageRingtoneSummary() {
		String ringtoneString = getMessageRingtonePath();
    	mRingtoneMessages.setSummary(getSummaryRingtone(ringtoneString));
	}
    
	private void updateMessageLightSummary() {
	    CharSequence summary = mLightMessages.getEntry();
	    if (TextUtils.isEmpty(summary)) {
	    	summary = getString(R.string.messages_light_string_none);
	    }
	    mLightMessages.setSummary(summary);
	}
	
	private void updateMessageVibrationtSummary() {
	    CharSequence summary = mVibrationMessages.getEntry();
	    mVibrationMessages.setSummary(summary);
	}
	
	private void updatePopupNotificationMessagesSummary() {
	    CharSequence summary = mPopupNotificationMessages.getEntry();
	    mPopupNotificationMessages.setSummary(summary);
	}
	
	private void updateCallVibrationtSummary() {
	    CharSequence summary = mVibrationCall.getEntry();
	    mVibrationCall.setSummary(summary);
	}
    
	private String getMessageRingtonePath() {
		return mSharedPreferences.getString(mRingtoneMessages.getKey(),
											RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
	}
	
	/**
	 * This runs after setupParametersFromPolicy, so the call widgets are still filled in even
	 * though their category is then removed from the screen for group policies.
	 */
	private void setupCallCattegory() {
        // Group policies have no call settings
        if (mPolicy.getType() == Policy.TYPE_GROUP_ID) {
            getPreferenceScreen().removePreference(mCallCategory);
        }
	}

	/**
	 * An empty string is shown as the silent label. A URI for which RingtoneManager finds no
	 * ringtone gets an empty summary. Any other URI shows the ringtone's title.
	 */
	protected String getSummaryRingtone(String ringtoneString) {
        String summary;

        if (ringtoneString.equals("")) {
            summary = getString(R.string.contact_info_custom_notifications_silent);
        } else {
            final Uri ringtoneUri = Uri.parse(ringtoneString);
            final Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
            if (ringtone == null) {
            	summary = "";
			} else {
				summary = ringtone.getTitle(this);
			}
        }
        return summary;
	}

    protected void handleExtraPolicyFV() {
		Intent intent = getIntent();
		mPolicyFetchValues = Policy.FetchValues.getPolicyFetchValues(intent);		
    }

	/**
	 * Dispatch is by key. Keys not matched here, including the custom-notifications checkbox, are
	 * ignored, and the checkbox is handled by onPreferenceClick instead.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (mRingtoneMessages.getKey().equals(key)) {
        	handleMessagesRingtone();
        	
        } else if (mRingtoneCall.getKey().equals(key)) {
        	handleCallRingtone();
        	
        } else if (mLightMessages.getKey().equals(key)){
        	handleLightMessages();
        	
        } else if (mVibrationMessages.getKey().equals(key)){
        	handleMessagesVibration();
        	
        } else if (mVibrationCall.getKey().equals(key)){
        	handleCallVibration();
        	
        } else if (mPopupNotificationMessages.getKey().equals(key)){
        	handlePopupNotificationMessages();
        }
	}

	@Override
	protected String getStringTitle() {
		return getString(R.string.contact_info_custom_notifications_title);
	}
	
	/**
	 * The policy is saved only on this path, so edits stay in memory until the activity finishes.
	 */
	@Override
	public void finish() {
		mPolicy.save();
		super.finish();
	}
}
