/*
 * Hosts the DTLS key editing screen by supplying a new DtlsKeyStoreFragment as its content.
 */
package unique.packagename.settings.cert;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

public class DtlsKeyStoreActivity extends InnerActivity {

	@Override
	public Fragment getFragment() {
		return new DtlsKeyStoreFragment();
	}

}
