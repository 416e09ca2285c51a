/*
 * Editor for the user profile. Its setters return the editor so calls can be chained, as in
 * edit().setSex("f").commit(). Changes are finished by commit alone, by commitAndNotify, or by
 * commitAndUpload with an optional listener. DetailsActivity uses commit for sex and birthday and
 * commitAndUpload once in finish.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Date;

public interface IMyProfileEditor {

    void commit();

    /**
     * Returns the concrete MyProfileEditor type, unlike the setters, which return the interface.
     */
    MyProfileEditor anyFetchFromServerDone(boolean v);

    void commitAndNotify(Context ctx);

    void commitAndUpload(Context ctx);

    void commitAndUpload(Context ctx, MyProfileProvider.OnProfileListener listener);

    IMyProfileEditor setBirthDay(Date birthday);

    IMyProfileEditor setSharePhone(boolean sharePhoneNumber);

    IMyProfileEditor setAvatar(Context ctx, Bitmap image);

    IMyProfileEditor setUserName(String userName);

    IMyProfileEditor setPhone(String phone);

    IMyProfileEditor setEmail(String email);

    IMyProfileEditor setCity(String city);

    IMyProfileEditor setCountryIso(String countryIso);

    IMyProfileEditor setSex(String sex);

    IMyProfileEditor setFirstName(String first);

    IMyProfileEditor setPresenceStatus(int state);

    IMyProfileEditor setPresenceText(String text);

    IMyProfileEditor setLastName(String last);

    /**
     * The avatar time can be given either as a date string or, in the overload below, directly in
     * milliseconds.
     */
    IMyProfileEditor setAvatarTimestamp(String date);

    IMyProfileEditor setAvatarTimestamp(long timestamp);

    IMyProfileEditor setProfileVideoTimestamp(long timestamp);

    IMyProfileEditor setTimeZone(int timezoneOffset);

    IMyProfileEditor setLogin(String login);

    IMyProfileEditor setPrefixNr(String prefixNr);

    IMyProfileEditor setVideoFileID(String videoPath);
}
