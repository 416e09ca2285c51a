/*
 * Keeps profile names in the "profiles" preferences file as boolean entries, where true marks the
 * active profile, and maps each profile to a settings file named "settings_" plus its name.
 * getCurrentProfileName returns the first entry set to true and falls back to "default";
 * getAllProfiles stores that fallback when the file is empty. changeProfileTo rewrites every flag,
 * then points the shared settings editor at the new file and reloads codecs.
 */
package unique.packagename.settings.profile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.codec.CodecStorage;
import unique.packagename.settings.SettingsEditor;

public class SettingsProfileStorage {
	private static final String FILENAME = "profiles";
	private static final String PREFIX = "settings_";
	/**
	 * Returned when no entry is true, including when the file is empty.
	 */
	private static final String DEFAULT = "default";

	public Map<String, ?> getAllProfiles(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		if(prefs.getAll().isEmpty()){
			SharedPreferences.Editor edit = prefs.edit();
			// The file is empty here, so this stores "default" as the first profile, marked
			// active.
			edit.putBoolean(getCurrentProfileName(context), true);
			edit.commit();
		}
		// Read again after the commit so the seeded entry is included.
		return prefs.getAll();
	}

    public String getCurrentProfileFilename(Context context) {
    	// E.g. an active profile "work" gives "settings_work".
    	return PREFIX+getCurrentProfileName(context);
    }
    
    public String getCurrentProfileName(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
    	Map<String, ?> allEntries = prefs.getAll();
    	if(!allEntries.isEmpty()){
    		for (String profileName : allEntries.keySet()) {
    			// If more than one flag were true, the first in key-set order would win.
    			boolean currentSelected = prefs.getBoolean(profileName, false);
    			if(currentSelected){
    				return profileName;
    			}
    		}
    	}
    	return DEFAULT;
	}
    
	public void addNewProfile(Context context, String profileName) {
		SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		// Stored as false, so adding never changes the active profile; adding a name that already
		// exists would reset its flag to false.
		prefsEdit.putBoolean(profileName,false);
		prefsEdit.commit();
	}
	
	public void removeProfile(Context context, String profile) {
		SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.remove(profile);
		prefsEdit.commit();
	}

	public void changeProfileTo(Context context, String newProfileName) {
    	SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
    	// Only stored keys are touched: every flag except the one equal to newProfileName becomes
    	// false, and a name not yet stored gets no entry.
    	for (String oldProfileName : prefs.getAll().keySet()){
			if(newProfileName.equals(oldProfileName)){
				edit.putBoolean(oldProfileName, true);
			}else{
				edit.putBoolean(oldProfileName, false);
			}
		}
    	edit.commit();
    	// The editor switches to the new profile's file before codecs are reloaded, so the reload
    	// runs only after the switch.
    	SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.changeFilenameTo(PREFIX+newProfileName);
		new CodecStorage().loadSortedCodecs(context);
	}
}
