/*
 * Debug menu entry whose action passes a fixed package name string to DbExporter.dump. It has a
 * bug icon and a literal, unlocalized "debug" title.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.util.DbExporter;

/**
 * Dummy fragment to indicate about the "Debug" slice
 * 
 */
public class MenuDebug implements IMenuFragment {


	@Override
	public void performAction(FragmentActivity activity) {
		DbExporter.dump("com.norvilia.yungo");
	}

	@Override
	public int getIconId() {
		return R.drawable.ic_bug;
	}

	@Override
	public String getTitle(Resources resources) {
		return "debug";
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
}
