/*
 * Settings screen for callthrough whose shown behaviour is only its title from getName. It also
 * defines public constants for callthrough defaults, spinner indices and a result extra key, and
 * holds fields for its spinners, ID input, enable checkbox and country and number lists.
 */
package unique.packagename.settings;

import android.content.Context;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

public class CallthroughActivity extends VippieActionBarActivity {

    public static final String DEFAULT_COUNTRY = "Oman";

    public static final String DEFAULT_NUMBER = "-1";

    public static final boolean SHOW_CALL_OPTIONS = true;

    public static final boolean SHOW_COUNTRIES = true;

    public static final boolean SHOW_ACCESS_NUMBER = true;

    // indices to spinner values.
    public static final int PREFERENCE_VOIP = 0;

    /**
     * Default indices reuse the spinner values: Wi-Fi 0 matches PREFERENCE_VOIP, while GSM and
     * offline 1 match PREFERENCE_CALLTHROUGH.
     */
    public static final int DEFAULT_PREFERENCE_WIFI = 0;

    public static final int PREFERENCE_CALLTHROUGH = 1;

    public static final int DEFAULT_PREFERENCE_GSM = 1;

    public static final int DEFAULT_PREFERENCE_OFFLINE = 1;

    public static final String RESULT_EXTRA_ENABLE_CALL_THRU = "enable_callthru";

    @SuppressWarnings("unused")
    private Spinner mSpinner, mPrefWifi, mPrefGsm, mPrefOffline, mNumberPause;

    private EditText mID;

    private CheckBox mEnable;

    @SuppressWarnings("unused")
    private Context mContext;

    private ArrayList<String> mCountries = new ArrayList<>();

    private ArrayList<String> mNumbers = new ArrayList<>();

    /**
     * Handler() binds to the Looper of the thread that constructs the activity, normally the main
     * thread.
     */
    private Handler mHandler = new Handler();

    public static void makeCallChosenTypeFromSettings(Context context, SipUri sipUri, Contact contact) {
    }

    @Override
    public String getName() {
        return getString(R.string.callthrough_title);
    }
}
