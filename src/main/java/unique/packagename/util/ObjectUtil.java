/*
 * Converts objects to and from JSON with Gson, making a new Gson per call; malformed JSON yields
 * null instead of throwing.
 */
package unique.packagename.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class ObjectUtil {

    private final static String TAG = ObjectUtil.class.getSimpleName();

    public static String objectToString(Object obj){

        Gson gson = new Gson();
        String myJson = gson.toJson(obj);
        return myJson;
    }

    /**
     * Only JsonSyntaxException is caught, and the caller must cast the result to classOfT.
     */
    public static Object stringToObject(String string, Class classOfT){

        Object o;
        try {
            Gson gson = new GsonBuilder().create();
            o = gson.fromJson(string, classOfT);

        } catch (JsonSyntaxException e) {

            Log.d(TAG, "error parse stringToObject ", e);
            o = null;
        }

        return o;
    }
}
