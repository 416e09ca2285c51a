/*
 * Hosts a WallpaperGalleryFragment in the content frame of the base_frame layout, and getName
 * supplies its title from a string resource.
 */
package unique.packagename.features.wallpaper;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

public class WallpaperGalleryActivity extends VippieActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_frame);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace removes whatever fragment is in the frame, so each onCreate leaves exactly one
		// gallery fragment there.
		ft.replace(R.id.content_frame, new WallpaperGalleryFragment());
		ft.commit();
	}

	@Override
	public String getName() {
		return getString(R.string.wallpaper_chooser_wallpaper_galery);
	}
}
