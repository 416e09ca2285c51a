package unique.packagename.features.recharge;

import android.os.Bundle;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.features.balance.bonus.BonusGetActivity;

/**
 * The web top-up page in the same pop-up as the bonus page (BonusGetActivity): the page opens
 * with the top-up address and title instead, and leaving it refreshes the balance the same way.
 */
public class TopUpPopUp extends BonusGetActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.dialog_title)).setText(R.string.top_up_title);
        mWebview.stopLoading();
        mWebview.postUrl(getString(R.string.top_up_url), null);
    }
}
