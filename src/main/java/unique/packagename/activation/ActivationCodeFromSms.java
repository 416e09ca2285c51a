/*
 * Pulls a numeric activation code out of SMS text that contains a fixed phrase, and keeps the
 * code, a digest of the last message used and the code input mode in application settings.
 * getActivationCode parses a message body, then compares an MD5 of the whole body with the digest
 * saved in settings, so a given message yields its code only once. readActivationCodeFromInbox
 * takes the newest matching inbox message and parses it without that digest check.
 * setInputActivationCodeMode clears any stored code before it saves the new mode.
 */
package unique.packagename.activation;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.jalvatra.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StringUtils;

public class ActivationCodeFromSms {

    /**
     * Matches the phrase, one space, then one or more digits, which become group 1. With find(), a
     * body such as "Hi. <phrase> 4821 bye" yields "4821".
     */
    private static final Pattern ACTIVATION_CODE_PATTERN = Pattern.compile(String.format(".*%s ([0-9]+).*", "Your Examplo code is:"));

    public static String INPUT_ACTIVATION_CODE_MODE ="sourceOfActiviationCode";
    /**
     * Mode values 1 and 2, which can be written under the mode setting through
     * setInputActivationCodeMode.
     */
    public static int SMS_ACTIVATION_CODE = 1;
    public static int MANUAL_ACTIVATION_CODE = 2;

    /**
     * Returns null when the body has no code, or when the same body was already handled. The
     * digest covers the whole body, so the same digits in a differently worded message count as
     * new.
     */
    public static String getActivationCode(String sms) {
        String activationCode = parseActivationCode(sms);

        if (null != activationCode && !activationCode.equals("")) {
            String newMd5 = StringUtils.md5(sms);
            String oldMd5 = loadOldMd5FromSetting();

            // only a message that has not been handled before yields a code
            if (!newMd5.equals(oldMd5)) {
                Log.d(String.format("Activation code is new. Store MD5 to settings: %s", newMd5));
                // The digest is stored before the code is returned, so a second delivery of the
                // identical message returns null.
                storeMd5ToSetting(newMd5);
                return activationCode;
            }

            Log.d(String.format("Activation code is old. Current MD5 from settings: %s", oldMd5));
        }

        return null;
    }

    /**
     * groupCount() depends only on the pattern and is always 1 here, so in effect only find()
     * decides. Returns null when there is no match.
     */
    private static String parseActivationCode(String text) {
        String activationCode = null;
        Matcher m = ACTIVATION_CODE_PATTERN.matcher(text);
        if (m.find() && m.groupCount() == 1) {
            activationCode = m.group(1);
            Log.d("Found the pattern in SMS");

        } else {
            Log.d(String.format("Not found the pattern in SMS, whole body: %s, groups: %s", text, m.groupCount()));
        }

        return activationCode;
    }

    /**
     * Sorting by date descending makes the first row the newest message that contains the phrase.
     * Only that row is parsed, so this returns null if the row does not fit the digit pattern,
     * even when an older row would.
     */
    public String readActivationCodeFromInbox(Activity activity) {
        Log.d("readActivationCodeFromInbox");

        String[] projection = new String[]{"body"};
        // Each doubled percent sign prints as one literal %, giving the SQL filter body like
        // '%<phrase>%'.
        String selection = String.format("body like '%%%s%%'", "Your Examplo code is:");
        String sortOrder = "date desc";

        Cursor curSms = activity.getContentResolver().query(Uri.parse("content://sms/inbox"), projection, selection, null, sortOrder);

        String activationCode = null;

        if (null != curSms && curSms.moveToFirst()) {
            activationCode = parseActivationCode(curSms.getString(0));
        } else {
            Log.w(String.format("Not found SMS with activation code for contact: %s", "Examplo"));
        }

        if (null != curSms) {
            curSms.close();
        }

        return activationCode;
    }

    public static void storeActivationCode(String activationCode) {
        SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
        settingsEditor.get("settings_key_activation_code").setValue(activationCode);
        settingsEditor.commit();
    }

    private static String loadOldMd5FromSetting() {
        SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
        return settingsEditor.get("settings_key_activation_code_md5").getValue();
    }

    private static void storeMd5ToSetting(String md5) {
        SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
        settingsEditor.get("settings_key_activation_code_md5").setValue(md5);
        settingsEditor.commit();
    }

    public static int getInputActivationCodeMode() {
        SettingsEditor se = VippieApplication.getSettings().getEditor();
        return se.get("settings_key_activation_code_mode").getValueInt();
    }

    /**
     * Clearing the stored code first means a code captured under the old mode is not kept. The
     * code and the mode are saved in two separate commits.
     */
    public static void setInputActivationCodeMode(int inputActivationCodeMode) {
        storeActivationCode("");
        SettingsEditor se = VippieApplication.getSettings().getEditor();
        se.get("settings_key_activation_code_mode").setValue(inputActivationCodeMode);
        se.commit();
    }
}
