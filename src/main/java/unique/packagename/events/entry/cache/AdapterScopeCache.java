/*
 * Caches display names for numbers that are not contacts, keyed by login. On a miss, a
 * NonContactNameManager is built and its result is stored at once. The manager's callback can
 * later overwrite that entry with a newer name.
 */
package unique.packagename.events.entry.cache;

import android.content.Context;

import java.util.HashMap;

import unique.packagename.events.NonContactNameManager;

public class AdapterScopeCache implements IEntryCache {

    private HashMap<String, String> mNonContactNumbersMap = new HashMap<>();

    @Override
    public void destroy() {
        // After destroy, the map is null, so loadAdditionalName would throw NullPointerException;
        // a late callback is ignored. The cache must not be used afterwards.
        mNonContactNumbersMap = null;
    }

    public String loadAdditionalName(String number, String login, Context context) {
        String name;
        // containsKey is used rather than a null check on get, so a stored null still counts as a
        // hit and is not looked up again.
        if (mNonContactNumbersMap.containsKey(login)) {
            name = mNonContactNumbersMap.get(login);
        } else {
            NonContactNameManager manager = new NonContactNameManager(context, mUnknownNamesLoadCallback);
            name = manager.loadName(number, login);
            mNonContactNumbersMap.put(login, name);
        }
        return name;
    }

    private NonContactNameManager.IUnknownNumbers mUnknownNamesLoadCallback = new NonContactNameManager.IUnknownNumbers() {
        @Override
        public void onName(String login, String name) {
            // The field is read once into a local so the null check and the put use the same
            // reference.
            HashMap<String, String> map = mNonContactNumbersMap;
            if (map == null) {
                return;
            }
            map.put(login, name);
        }
    };
}
