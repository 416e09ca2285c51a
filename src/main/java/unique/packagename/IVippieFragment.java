package unique.packagename;

import android.content.Context;

/**
 * Implemented by fragments that provide a name; InnerActivity puts it in the action bar title.
 */
public interface IVippieFragment
{
	String getName(Context context);
}
