/*
 * Posts runnables to a Handler bound to the constructing thread; the named overload posts only if
 * the fragment allows that action, otherwise it returns false.
 */
package unique.packagename.util;

import android.os.Handler;

import unique.packagename.VippieFragment;

public class FragmentHandler{

	Handler handler = new Handler();
	VippieFragment fragment;

	public FragmentHandler(VippieFragment fragment){
		this.fragment = fragment;
	}

	@Deprecated
	public boolean post(Runnable r){
		return handler.post(r);
	};
	
	public boolean post(Runnable r, String actionName){
		if (fragment.canPerformCallbackAction(actionName)){
			return handler.post(r);
		}
		return false;
	};

}
