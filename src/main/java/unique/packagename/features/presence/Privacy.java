package unique.packagename.features.presence;

import com.google.gson.annotations.SerializedName;

import unique.packagename.settings.preference.PreferencePrivacy;

/**
 * Privacy settings of the presence web service, read and written as JSON with Gson: who may see
 * the user's last-seen time and status ("everyone", "contacts" or "nobody"; PreferencePrivacy
 * names them).
 */
public class Privacy {

    @SerializedName("ls")
    public PreferencePrivacy.Type lastSeen;

    @SerializedName("s")
    public PreferencePrivacy.Type status;
}
