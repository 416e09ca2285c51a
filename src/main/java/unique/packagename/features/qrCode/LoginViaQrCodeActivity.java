/*
 * Hosts the QR-code login screen by supplying a new LoginViaQrCodeFragment as its content.
 */
package unique.packagename.features.qrCode;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

public class LoginViaQrCodeActivity extends InnerActivity
{

    @Override
    public Fragment getFragment()
    {
        return new LoginViaQrCodeFragment();
    }
}
