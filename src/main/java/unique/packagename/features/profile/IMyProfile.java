/*
 * Read access to the signed-in user's stored profile: personal fields, presence, media URIs and
 * timestamps, and state flags. Changes go through the editor returned by edit(), and subscribe()
 * supplies IntentFilter objects, such as one for presence text.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.IntentFilter;

import java.util.Date;

public interface IMyProfile {

    void clear();

    String getUserName();

    String getFirstName();

    String getLastName();

    String getSex();

    Date getBirthday();

    /**
     * Needs a Context to build the display text; DetailsActivity shows this string directly in its
     * birthday field.
     */
    String getBirthdayString(Context context);


    int getTimeZone();

    String getPhone();

    String getEmail();

    String getCity();

    String getCountryIso();

    String getPresenceText();

    int getPresenceStatus();

    boolean getSharePhone();

    String getVideoUri();

    String getVideoThumbUri();

    long getAvatarTimestamp();

    long getVideoTimestamp();

    String getLogin();

    String getPrefixNr();

    IMyProfileEditor edit();

    IMyProfileSubscribers subscribe();

    boolean hasPerformUpload();

    boolean isAnyFetchFromServerDone();

    boolean haveProfileVideo();

    /**
     * Each method returns a filter that callers can register a receiver with.
     */
    public static interface IMyProfileSubscribers {
        IntentFilter onPresenceText();
    }

}
