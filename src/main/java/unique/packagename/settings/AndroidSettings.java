/*
 * Extends the shared Settings interface with Android-only values: an editor for writing settings,
 * the SIP instance and registration id, MSISDN and its prefix, ringtone URIs, a ZRTP config file,
 * the tunnel choice, and activation, TURN and was-registered flags.
 */
package unique.packagename.settings;

import android.content.Context;
import android.net.Uri;

import com.jalvatra.settings.Settings;

import java.io.File;

public interface AndroidSettings extends Settings {

    public SettingsEditor getEditor();

    public String getSipInstance();

    public void setSipInstance(String sipInstance);

    public String getMSISDN();

    public String getMSISDNPrefix();

    public boolean isBluetoothEnable();

    public int getRegId();

    public void setRegId(int id);

    public File getZrtpConfigFile(Context context);

    public Uri getRingtoneUri();

    public Uri getSmsRingtoneUri();

    public void useOtherTunnelNextTime();

    public int getCurrentTunnelNr();

    public String getTunnelID();

    /**
     * Returns true if account was activated
     */
    public boolean isActivated();

    /**
     * Returns true if TURN from the API is disabled
     */
    public boolean isTurnFromApiDisabled();

    public boolean getWasRegistered();

    public void setWasRegistered(boolean state);
}
